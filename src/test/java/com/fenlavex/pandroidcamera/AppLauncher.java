package com.fenlavex.pandroidcamera;

import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in Robolectric, its Android host here. It opens MainActivity, binds the
 * tile as System UI does and prints what both show. Not a test: run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Screen: " + screen.getTitle());
        for (int id : new int[] {R.id.whisper, R.id.cameraStatus, R.id.cameraButton, R.id.button, R.id.info_text}) {
            View view = screen.findViewById(id);
            String shown = view.getVisibility() != View.VISIBLE ? "(gone)"
                    : view instanceof TextView ? ((TextView) view).getText().toString() : "(shown)";
            System.out.println("  " + screen.getResources().getResourceEntryName(id) + ": " + shown);
        }
        CameraTileService tileService = Robolectric.buildService(CameraTileService.class).create().get();
        tileService.onStartListening();
        Tile tile = tileService.getQsTile();
        System.out.println("Tile: " + tile.getLabel() + " (" + (tile.getState() == Tile.STATE_ACTIVE ? "active" : "inactive") + ")");
        tileService.onStopListening();
    }
}
