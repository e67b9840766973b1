/*
 * Checks that the messaging service logs a refreshed token: a Robolectric-built service gets a
 * NEW_TOKEN intent carrying "token-1", and the test searches the log entries under the service's
 * tag for that token.
 */
package com.nornevan.androidclockwidgets;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    @Test
    public void newTokenIsLogged() {
        // Firebase hands the service each event through handleIntent; a new token comes as NEW_TOKEN.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1"));
        // Passes only if one entry equals the whole message exactly, so a change to the wording,
        // the tag or the extra name fails it.
        assertTrue(ShadowLog.getLogsForTag("MyFirebaseMsgService").stream()
                .anyMatch(log -> log.msg.equals("Refreshed token: token-1")));
    }
}
