/*
 * The main screen shows whether premium is active and offers the purchase. The status text starts
 * from DialogHelper.isPurchased().
 */
package com.nornevan.androidclockwidgets;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zipoapps.premiumhelper.PremiumHelper;

import util.DialogHelper;

/** The main screen: whether premium is active, and the purchase. */
public class PurchaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        TextView statusText = findViewById(R.id.premiumStatus);
        statusText.setText(DialogHelper.isPurchased() ? R.string.premium_active : R.string.premium_inactive);
        Button purchaseButton = findViewById(R.id.btPurchase);
        // The status is replaced by the boolean that PremiumHelper.purchase() returns: active on
        // true, the unpaid message on false.
        purchaseButton.setOnClickListener(view ->
                statusText.setText(PremiumHelper.purchase() ? R.string.premium_active : R.string.purchase_unpaid));
    }
}
