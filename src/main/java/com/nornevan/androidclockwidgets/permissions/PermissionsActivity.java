/*
 * Shows the permissions the view model reports as a list and a status card colored by the first
 * one still missing. A tap on the card requests that permission, or opens the main screen once
 * every item is granted. Each result path (the settings launcher, the location callback and the
 * battery callback) calls refreshPermissions, whose new list reaches the observer and updates both
 * the adapter and the card.
 */
package com.nornevan.androidclockwidgets.permissions;

import com.nornevan.androidclockwidgets.R;

import util.Navigation;
import util.PermissionRequests;

import adapter.PermissionsAdapter;

import permissionrequest.PermissionRequester;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class PermissionsActivity extends AppCompatActivity {

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started. Both settings-based requests share it.
     */
    private final ActivityResultLauncher<Intent> settingsLauncher =
            registerForActivityResult(
                    new StartActivityForResult(),
                    this::onPermissionResult);

    private PermissionsViewModel viewModel;
    private PermissionsAdapter adapter;
    private PermissionRequester permissionRequester;

    private CardView statusCard;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        permissionRequester = new PermissionRequester(this, PermissionRequests.requesterOptions());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        // Initialize ViewModel and observe permissions
        viewModel = new ViewModelProvider(this).get(PermissionsViewModel.class);
        // With this activity as lifecycle owner, LiveData only delivers once the activity is at
        // least started, so adapter and status views assigned further down are set before
        // updateStatus first runs.
        viewModel.getPermissions().observe(this, permissions -> {
            updateStatus(permissions);
        });

        // Runs after the observer is attached so the first list drives the initial card state.
        viewModel.refreshPermissions(this);

        // Initialize adapter
        RecyclerView recyclerView = findViewById(R.id.permissionList);
        adapter = new PermissionsAdapter();
        recyclerView.setAdapter(adapter);

        // Setup status card and text
        statusCard = findViewById(R.id.statusCard);
        statusText = findViewById(R.id.statusText);

        // Setup status card click listener
        statusCard.setOnClickListener(this::onCardClick);
    }

    private void showPermissionItem(PermissionItem item) {
        String buttonTitle = getString(R.string.permissionMissing, item.getName());
        // Battery optimization shows its bare name, while every other type is wrapped in the
        // permissionMissing text.
        String message = item.getType() == PermissionType.BATTERY_OPTIMIZATION ? item.getName() : buttonTitle;
        setStatus(R.color.statusMissing, message);
    }

    private void showAllPermissionsGranted() {
        setStatus(R.color.statusGranted,
                getString(R.string.allPermissionsGranted));
    }

    private void requestNextPermission() {
        List<PermissionItem> permissions = viewModel.getPermissions().getValue();

        // Before the view model publishes its first list, a tap does nothing.
        if (permissions == null) {
            return;
        }

        // Find the first missing permission
        try {
            // Requests the first item not granted, in list order; if there is none, goes to the
            // main screen.
            permissions.stream()
                    .filter(item -> !item.isGranted())
                    .findFirst()
                    .ifPresentOrElse(
                            this::requestPermission,
                            this::openMainScreen);
        } catch (NoSuchMethodError e) {
            // Fallback for runtimes whose Optional lacks ifPresentOrElse; it repeats the stream
            // logic with a plain loop.
            for (PermissionItem item : permissions) {
                if (!item.isGranted()) {
                    requestPermission(item);
                    return;
                }
            }
            Navigation.showMain(this);
        }
    }

    private void submitPermissions(List<PermissionItem> permissions) {
        adapter.setItems(permissions);
    }

    private void requestPermission(PermissionItem item) {
        // There is no default branch, so any other type makes a tap do nothing.
        switch (item.getType()) {
            case LOCATION:
                PermissionRequests.requestLocationPermission(
                        this,
                        permissionRequester,
                        this::onLocationResult,
                        item.getPermissionsToRequest(),
                        item.getRequestOptions());
                break;
            case EXACT_ALARM:
                // The outcome comes back through settingsLauncher to onPermissionResult.
                PermissionRequests.requestExactAlarmPermission(settingsLauncher, this);
                break;
            case BATTERY_OPTIMIZATION:
                PermissionRequests.requestBatteryOptimizationExemption(settingsLauncher, this, this::onBatteryOptimizationResult);
                break;
        }
    }

    private void setStatus(int colorResId, String message) {
        statusCard.setCardBackgroundColor(ContextCompat.getColor(this, colorResId));
        statusText.setText(message);
    }

    private void updateStatus(List<PermissionItem> permissions) {
        submitPermissions(permissions);

        try {
            // The first missing item decides the card: for [LOCATION granted, EXACT_ALARM missing,
            // BATTERY_OPTIMIZATION missing] it shows the exact alarm message in statusMissing.
            permissions.stream()
                    .filter(item -> !item.isGranted())
                    .findFirst()
                    .ifPresentOrElse(this::showPermissionItem, this::showAllPermissionsGranted);
        } catch (NoSuchMethodError e) {
            // Same NoSuchMethodError fallback, with showPermissionItem and
            // showAllPermissionsGranted written out inline.
            for (PermissionItem item : permissions) {
                if (!item.isGranted()) {
                    String buttonTitle = getString(R.string.permissionMissing, item.getName());
                    String message = item.getType() == PermissionType.BATTERY_OPTIMIZATION ? item.getName()
                            : buttonTitle;
                    setStatus(R.color.statusMissing, message);
                    return;
                }
            }
            setStatus(R.color.statusGranted,
                    getString(R.string.allPermissionsGranted));
        }
    }

    private void onPermissionResult(ActivityResult result) {
        // The result code is ignored. Permission state is reread instead, because leaving the
        // settings screen says nothing about whether the user granted anything.
        viewModel.refreshPermissions(this);
    }

    private void onCardClick(View v) {
        requestNextPermission();
    }

    private void openMainScreen() {
        Navigation.showMain(this);
    }

    private void onLocationResult() {
        viewModel.refreshPermissions(this);
    }

    private void onBatteryOptimizationResult() {
        viewModel.refreshPermissions(this);
    }
}
