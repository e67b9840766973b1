/*
 * Logs each refreshed messaging registration token under the tag MyFirebaseMsgService and then
 * passes it to sendRegistrationToServer.
 */
package com.nornevan.androidclockwidgets;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        Log.d("MyFirebaseMsgService", "Refreshed token: " + token);
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
    }
}
