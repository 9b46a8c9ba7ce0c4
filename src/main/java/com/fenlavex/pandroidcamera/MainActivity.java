/*
 * Main screen that lets the user grant or revoke device-admin rights and, once granted, toggle the
 * camera-disable policy. The activity registers with CentralStateSwitch from onCreate to
 * onDestroy. Its own toggles, the tile's toggles and admin changes all redraw it through the
 * callbacks. The nested receiver turns the system's admin enable and disable broadcasts into
 * CentralStateSwitch events. That is how the screen and the tile switch between their enable and
 * toggle layouts.
 */
package com.fenlavex.pandroidcamera;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity implements CentralStateSwitch.CentralStateChangeCallback {
    private ImageButton cameraButton;
    private TextView cameraStatus;
    private TextView instructionText;
    private TextView whisper;
    private Button enableButton;
    DevicePolicyManager mDPM;
    ComponentName mDeviceAdmin;
    /**
     * Request code passed with the add-admin screen request.
     */
    int REQUEST_CODE_ENABLE_ADMIN = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        CentralStateSwitch.registerStateCallback(this);
        mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDeviceAdmin = new ComponentName(this, MyDeviceAdminReceiver.class);
        setupWhisperAndStatus();
        setupCameraButton();
        // Must run after both setup calls, since showDisableButton and showEnableButton touch
        // cameraButton, whisper and cameraStatus.
        refreshEnableButton();
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {

        return super.onCreateView(name, context, attrs);

    }

    @Override
    protected void onResume() {
        // Admin state can change while the activity is in the background, for example on the
        // system add-admin screen, so the layout is rebuilt on each resume.
        refreshEnableButton();
        super.onResume();
    }

    private void setupWhisperAndStatus() {
        whisper = (TextView) findViewById(R.id.whisper);
        cameraStatus = (TextView) findViewById(R.id.cameraStatus);
    }

    private void setupCameraButton() {
        cameraButton = (ImageButton) findViewById(R.id.cameraButton);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The policy is read twice, and both reads see the old value. The button shows the
                // toggled state at once, then setCamerasDisabled applies it, and its dispatched
                // event redraws the button through onCamerasEnabled or onCamerasDisabled.
                setCameraButton(!getCamerasDisabled());
                setCamerasDisabled(!getCamerasDisabled());
            }
        });
    }

    /**
     * A true argument means cameras are off, drawn by dimming the button to 40% opacity.
     */
    private void setCameraButton(boolean disabled) {
        if (disabled) {
            cameraButton.setAlpha(0.4f);
            cameraStatus.setText(R.string.cameras_are_off);
            whisper.setText(R.string.whisper_live);
        } else {
            cameraButton.setAlpha(1f);
            cameraStatus.setText(R.string.cameras_are_on);
            whisper.setText(R.string.whisper_watching_you);
        }
    }

    private void refreshCameraButton() {
        setCameraButton(getCamerasDisabled());
    }

    private void refreshEnableButton() {
        // The views are looked up again on each call. A non-null mDPM and an active admin select
        // the toggle layout; otherwise the enable layout is shown.
        enableButton = (Button) findViewById(R.id.button);
        instructionText = (TextView) findViewById(R.id.info_text);

        if (mDPM != null && mDPM.isAdminActive(mDeviceAdmin)) {
            showDisableButton();
        } else {
            showEnableButton();
        }


    }

    private void showDisableButton() {
        cameraButton.setVisibility(View.VISIBLE);
        whisper.setVisibility(View.VISIBLE);
        cameraStatus.setVisibility(View.VISIBLE);

        refreshCameraButton();

        enableButton.setText(R.string.disable_device_admin);
        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The layout is not switched here. It changes when the receiver's onDisabled
                // dispatches EVENT_ADMIN_DISABLED, which calls showEnableButton.
                mDPM.removeActiveAdmin(mDeviceAdmin);
            }
        });
        instructionText.setText(R.string.main_screen_use_instruction);
    }

    private void showEnableButton() {
        cameraButton.setVisibility(View.GONE);
        whisper.setVisibility(View.GONE);
        cameraStatus.setVisibility(View.GONE);

        enableButton.setText(R.string.enable_device_administrator_button_text);
        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("M", "click");
                // Opens the system screen that asks the user to activate this admin component,
                // with an explanation text shown to the user.
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdmin);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.add_admin_extra_app_text));
                startActivityForResult(intent, REQUEST_CODE_ENABLE_ADMIN);
            }
        });
        instructionText.setText(R.string.main_screen_enable_instruction);
    }

    @Override
    protected void onDestroy() {
        CentralStateSwitch.unregisterStateCallback(this);
        super.onDestroy();
    }

    private void setCamerasDisabled (boolean disabled) {
        try{
            // If setCameraDisabled throws SecurityException, the dispatch below is skipped, so no
            // listener hears of a change. When mDPM is null, the event is still sent.
            if (mDPM != null) mDPM.setCameraDisabled(mDeviceAdmin, disabled);
            CentralStateSwitch.dispatchEvent(disabled ? CentralStateSwitch.EVENT_CAMERA_DISABLED : CentralStateSwitch.EVENT_CAMERA_ENABLED);
        }
        catch (SecurityException e) {
            Toast.makeText(this, R.string.failed_silently, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Returns false, meaning cameras allowed, on failure: a SecurityException or a null mDPM shows
     * the toast instead of the policy.
     */
    private boolean getCamerasDisabled () {
        boolean result = false;
        try {
            result = mDPM.getCameraDisabled(mDeviceAdmin);
        }
        catch (SecurityException | NullPointerException e) {
            Toast.makeText(this, R.string.failed_silently, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        return  result;
    }

    @Override
    public void onCamerasEnabled() {
        setCameraButton(false);
    }

    @Override
    public void onCamerasDisabled() {
        setCameraButton(true);
    }

    @Override
    public void onDeviceAdminEnabled() {
        // Rebuilds the layout for an active admin, which also rereads the camera state.
        showDisableButton();
    }

    @Override
    public void onDeviceAdminDisabled() {
        showEnableButton();
    }


    public static class MyDeviceAdminReceiver extends DeviceAdminReceiver {

        @Override
        public void onEnabled(Context context, Intent intent) {
            // Dispatched before super, so the activity and tile switch layouts as soon as the
            // system reports the change.
            CentralStateSwitch.dispatchEvent(CentralStateSwitch.EVENT_ADMIN_ENABLED);
            super.onEnabled(context, intent);
        }

        @Override
        public void onDisabled(Context context, Intent intent) {
            CentralStateSwitch.dispatchEvent(CentralStateSwitch.EVENT_ADMIN_DISABLED);
            super.onDisabled(context, intent);
        }
    }
}
