/*
 * Drives a Quick Settings tile that shows whether the device-admin camera policy is on and flips
 * it when tapped. While the tile is visible, between onStartListening and onStopListening, the
 * service is registered with CentralStateSwitch. Its own toggles and those made in MainActivity or
 * by the admin receiver therefore reach the tile through the same callbacks. If the admin is not
 * active, the tile shows a warning state, and a tap sends the user to MainActivity instead.
 */
package com.fenlavex.pandroidcamera;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.support.annotation.RequiresApi;
import android.util.Log;

@RequiresApi(api = Build.VERSION_CODES.N)
public class CameraTileService extends TileService implements CentralStateSwitch.CentralStateChangeCallback {

    public static String TAG = "CameraTileService";
    /**
     * Both fields stay null until the first onStartListening, which is why onClick and reCheck
     * test mDPM before use.
     */
    DevicePolicyManager mDPM;
    ComponentName mDeviceAdmin;

    public CameraTileService() {
        super();
    }

    @Override
    public void onTileAdded() {
        Log.d(TAG, "onTileAdded()");
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate()");
    }

    @Override
    public void onStartListening() {
        Log.d(TAG, "onStartListening()");
        // Fetched again each time listening starts, so the admin check always uses the service's
        // current context.
        mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDeviceAdmin = new ComponentName(this, MainActivity.MyDeviceAdminReceiver.class);
        // Registering before reCheck lets events dispatched while the tile is showing keep the
        // tile in step.
        CentralStateSwitch.registerStateCallback(this);
        reCheck();
    }

    @Override
    public void onClick() {
        // The current policy is read and inverted. Dispatching the matching event then updates
        // this tile and any open MainActivity through their callbacks, rather than calling
        // setState here.
        if (mDPM != null && mDPM.isAdminActive(mDeviceAdmin)) {
            if (mDPM.getCameraDisabled(mDeviceAdmin)) {
                mDPM.setCameraDisabled(mDeviceAdmin, false);
                CentralStateSwitch.dispatchEvent(CentralStateSwitch.EVENT_CAMERA_ENABLED);
            } else {
                mDPM.setCameraDisabled(mDeviceAdmin, true);
                CentralStateSwitch.dispatchEvent(CentralStateSwitch.EVENT_CAMERA_DISABLED);
            }
        } else {
            // Device admin not enabled, so open the main activity
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            // NEW_TASK is required when starting an activity from a service context;
            // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking
            // another.
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
    }

    @Override
    public void onStopListening() {
        Log.d(TAG, "onStopListening()");
        // Without this, the static callback list would keep calling into a tile that is no longer
        // listening.
        CentralStateSwitch.unregisterStateCallback(this);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
    }

    private void reCheck() {
        Log.d(TAG, "reCheck()");
        if (mDPM != null && mDPM.isAdminActive(mDeviceAdmin)) {
            // Active means cameras allowed, so the disabled flag is inverted: getCameraDisabled
            // true gives STATE_INACTIVE and the off label.
            setState(!mDPM.getCameraDisabled(mDeviceAdmin));
        } else {
            disableQuickTile();
        }
    }

    private void setState(boolean cameraON) {
        Log.d(TAG, "setState() {" + cameraON + "}");
        // getQsTile can return null when the tile is not bound, so nothing is drawn then.
        if (getQsTile() != null) {
            getQsTile().setIcon(Icon.createWithResource(this, R.drawable.ic_camera_white_24dp));
            getQsTile().setState(cameraON ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            getQsTile().setLabel(cameraON ? getString(R.string.camera_on_tile) : getString(R.string.camera_off_tile));
            getQsTile().updateTile();
        }
    }

    /**
     * Shows an inactive tile with a warning icon and a fixed label, used whenever the admin is not
     * active.
     */
    public void disableQuickTile() {
        Log.d(TAG, "disableQuickTile()");
        getQsTile().setState(Tile.STATE_INACTIVE);
        getQsTile().setLabel("Device Admin disabled!");
        getQsTile().setIcon(Icon.createWithResource(this, R.drawable.ic_warning_white_24dp));
        getQsTile().updateTile();
    }

    @Override
    public void onCamerasEnabled() {
        setState(true);
    }

    @Override
    public void onCamerasDisabled() {
        setState(false);
    }

    @Override
    public void onDeviceAdminEnabled() {
        // Admin activation alone does not tell the camera state, so the policy is read again.
        reCheck();
    }

    @Override
    public void onDeviceAdminDisabled() {
        disableQuickTile();
    }
}
