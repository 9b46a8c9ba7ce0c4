/*
 * Runs the app's screen and Quick Settings tile together under Robolectric and checks each
 * user-visible job against the shadowed DevicePolicyManager. Each test sets admin and camera
 * policy on the shadow, then opens MainActivity through an ActivityController and binds
 * CameraTileService the way System UI does. It then drives clicks and admin broadcasts and asserts
 * the screen's texts and visibility, the tile's state, label and icon, and the policy itself. The
 * screens and tiles a test opens are recorded so that closeAll can end them after each test.
 */
package com.fenlavex.pandroidcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Each job of the app, through its own classes as the manifest joins them. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    /**
     * The single admin component: it is the one activated on the shadow, the one passed to every
     * policy call, and the explicit target of the simulated system broadcasts.
     */
    private final ComponentName admin = new ComponentName(app, MainActivity.MyDeviceAdminReceiver.class);
    /**
     * Tests that end a screen or tile themselves also take it out of these lists, so that closeAll
     * never stops anything twice.
     */
    private final List<ActivityController<MainActivity>> screens = new ArrayList<>();
    private final List<CameraTileService> tiles = new ArrayList<>();

    @After
    public void closeAll() {
        // setup() leaves each screen resumed, so it is taken back down through pause, stop and
        // destroy, in lifecycle order.
        for (ActivityController<MainActivity> screen : screens) screen.pause().stop().destroy();
        for (CameraTileService tile : tiles) tile.onStopListening();
    }

    private MainActivity open() {
        // setup() runs create, start, postCreate, resume and visible, so the returned screen has
        // already read the policy once.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(screen);
        return screen.get();
    }

    private CameraTileService listeningTile() {
        // Each call builds a fresh service, so the tile reads the policy as it stands when
        // onStartListening runs.
        CameraTileService tile = Robolectric.buildService(CameraTileService.class).create().get();
        tile.onStartListening();
        tiles.add(tile);
        return tile;
    }

    /** What the system does when admin is granted or revoked: the broadcast to the receiver. */
    private void systemSends(String action) {
        // The explicit component means only MyDeviceAdminReceiver gets the intent. Idling the main
        // looper runs its onReceive and any relayed UI update before the next assertion.
        app.sendBroadcast(new Intent(action).setComponent(admin));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MainActivity screen, int id) {
        // This cast throws ClassCastException if the id does not belong to a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void assertEnableScreen(MainActivity screen) {
        assertEquals(screen.getString(R.string.enable_device_administrator_button_text), text(screen, R.id.button));
        assertEquals(screen.getString(R.string.main_screen_enable_instruction), text(screen, R.id.info_text));
        for (int id : new int[] {R.id.cameraButton, R.id.whisper, R.id.cameraStatus}) {
            assertEquals(View.GONE, screen.findViewById(id).getVisibility());
        }
    }

    private static void assertCameraScreen(MainActivity screen, boolean camerasOff) {
        assertEquals(screen.getString(R.string.disable_device_admin), text(screen, R.id.button));
        assertEquals(screen.getString(R.string.main_screen_use_instruction), text(screen, R.id.info_text));
        View cameraButton = screen.findViewById(R.id.cameraButton);
        assertEquals(View.VISIBLE, cameraButton.getVisibility());
        // A delta of 0 demands an exact alpha: 0.4 when the cameras are off and 1 when they are
        // on.
        assertEquals(camerasOff ? 0.4f : 1f, cameraButton.getAlpha(), 0f);
        assertEquals(screen.getString(camerasOff ? R.string.cameras_are_off : R.string.cameras_are_on), text(screen, R.id.cameraStatus));
        assertEquals(screen.getString(camerasOff ? R.string.whisper_live : R.string.whisper_watching_you), text(screen, R.id.whisper));
    }

    private static void assertTile(CameraTileService tile, int state, String label, int icon) {
        assertEquals(state, tile.getQsTile().getState());
        assertEquals(label, tile.getQsTile().getLabel());
        assertEquals(icon, tile.getQsTile().getIcon().getResId());
    }

    @Test
    public void openWithoutAdminShowsEnableScreen() {
        assertEnableScreen(open());
    }

    @Test
    public void openWithAdminShowsCurrentPolicy() {
        // Activating the admin on the shadow skips the system consent screen, so setCameraDisabled
        // is accepted on the next line.
        shadowOf(dpm).setActiveAdmin(admin);
        dpm.setCameraDisabled(admin, true);
        MainActivity screen = open();
        assertCameraScreen(screen, true);
        dpm.removeActiveAdmin(admin); // revoked in system settings while the screen was away
        // Only a pause and resume happen here, with no broadcast, so the switch to the enable
        // screen has to come from the screen re-reading admin state on resume.
        screens.get(0).pause().resume();
        assertEnableScreen(screen);
    }

    @Test
    public void grantAdminFromEnableButton() {
        MainActivity screen = open();
        screen.findViewById(R.id.button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(app.getString(R.string.add_admin_extra_app_text), request.intent.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
        // The admin request must use request code 5.
        assertEquals(5, request.requestCode);

        // Coming back without a grant leaves admin inactive, so the enable screen remains.
        screens.get(0).pause().resume(); // the user backs out without granting
        assertEnableScreen(screen);

        shadowOf(dpm).setActiveAdmin(admin);
        // Activating the admin on the shadow is not enough on its own. The screen changes only
        // once the ENABLED broadcast reaches the receiver.
        systemSends(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
        assertCameraScreen(screen, false);
    }

    @Test
    public void cameraButtonSwitchesPolicy() {
        shadowOf(dpm).setActiveAdmin(admin);
        MainActivity screen = open();
        screen.findViewById(R.id.cameraButton).performClick();
        // Each click flips the policy, so two clicks return the cameras to on.
        assertTrue(dpm.getCameraDisabled(admin));
        assertCameraScreen(screen, true);
        screen.findViewById(R.id.cameraButton).performClick();
        assertFalse(dpm.getCameraDisabled(admin));
        assertCameraScreen(screen, false);
    }

    @Test
    public void refusedPolicyCallToastsAndDispatchesNothing() {
        shadowOf(dpm).setActiveAdmin(admin);
        MainActivity screen = open();
        CameraTileService tile = listeningTile();
        // No DISABLED broadcast is sent, so the screen still shows the camera button. The click
        // then reaches a policy call that the system refuses.
        dpm.removeActiveAdmin(admin); // revoked behind the open screen, before the broadcast
        screen.findViewById(R.id.cameraButton).performClick();
        assertEquals(app.getString(R.string.failed_silently), ShadowToast.getTextOfLatestToast());
        // The tile still reads active and on, so the refused call sent no update to listeners.
        assertTile(tile, Tile.STATE_ACTIVE, app.getString(R.string.camera_on_tile), R.drawable.ic_camera_white_24dp);
    }

    @Test
    public void revokeAdminFromDisableButton() {
        shadowOf(dpm).setActiveAdmin(admin);
        MainActivity screen = open();
        screen.findViewById(R.id.button).performClick();
        // The click revokes admin at once, but the screen keeps its camera view until the DISABLED
        // broadcast arrives.
        assertFalse(dpm.isAdminActive(admin));
        systemSends(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED);
        assertEnableScreen(screen);
    }

    @Test
    public void tileShowsPolicy() {
        // Without admin the tile is inactive, with this literal label and the warning icon.
        assertTile(listeningTile(), Tile.STATE_INACTIVE, "Device Admin disabled!", R.drawable.ic_warning_white_24dp);
        shadowOf(dpm).setActiveAdmin(admin);
        assertTile(listeningTile(), Tile.STATE_ACTIVE, app.getString(R.string.camera_on_tile), R.drawable.ic_camera_white_24dp);
        dpm.setCameraDisabled(admin, true);
        // With cameras off the tile keeps the camera icon and differs from the on state only in
        // its state and label.
        assertTile(listeningTile(), Tile.STATE_INACTIVE, app.getString(R.string.camera_off_tile), R.drawable.ic_camera_white_24dp);
    }

    @Test
    public void tileClickFlipsPolicy() {
        shadowOf(dpm).setActiveAdmin(admin);
        CameraTileService tile = listeningTile();
        tile.onClick();
        assertTrue(dpm.getCameraDisabled(admin));
        assertTile(tile, Tile.STATE_INACTIVE, app.getString(R.string.camera_off_tile), R.drawable.ic_camera_white_24dp);
        tile.onClick();
        assertFalse(dpm.getCameraDisabled(admin));
        assertTile(tile, Tile.STATE_ACTIVE, app.getString(R.string.camera_on_tile), R.drawable.ic_camera_white_24dp);
    }

    @Test
    public void tileClickWithoutAdminOpensScreen() {
        listeningTile().onClick();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The test expects the latest broadcast to be ACTION_CLOSE_SYSTEM_DIALOGS, sent before the
        // screen is launched.
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, broadcasts.get(broadcasts.size() - 1).getAction());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0); // a service has no task of its own
    }

    @Test
    public void relayKeepsOpenListenersInStep() {
        MainActivity screen = open();
        CameraTileService tile = listeningTile();
        shadowOf(dpm).setActiveAdmin(admin);
        // One ENABLED broadcast must update both the open screen and the listening tile.
        systemSends(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
        assertTile(tile, Tile.STATE_ACTIVE, app.getString(R.string.camera_on_tile), R.drawable.ic_camera_white_24dp);

        // A tile click turns the cameras off, and the open screen must follow without being
        // resumed.
        tile.onClick();
        assertCameraScreen(screen, true);
        screen.findViewById(R.id.cameraButton).performClick();
        // The screen's click turned the cameras back on, and the tile follows in the other
        // direction.
        assertTile(tile, Tile.STATE_ACTIVE, app.getString(R.string.camera_on_tile), R.drawable.ic_camera_white_24dp);

        tile.onStopListening();
        // The tile was stopped by hand, so it is dropped from the list that closeAll would stop
        // again.
        tiles.clear();
        screen.findViewById(R.id.cameraButton).performClick();
        // The policy is now cameras off, but the stopped tile gets no update and keeps the
        // camera-on label.
        assertEquals(app.getString(R.string.camera_on_tile), tile.getQsTile().getLabel());

        screens.remove(0).pause().stop().destroy();
        listeningTile().onClick();
        // The new tile's click turns the cameras on, yet the destroyed screen keeps its old off
        // text, because only open listeners are relayed to.
        assertEquals(app.getString(R.string.cameras_are_off), text(screen, R.id.cameraStatus));
    }
}
