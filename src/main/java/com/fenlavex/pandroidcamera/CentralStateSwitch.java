/*
 * Acts as a process-wide event bus that links the tile service, the main activity and the admin
 * receiver. Listeners add themselves to one static list. dispatchEvent maps each integer event to
 * one interface method and calls it on every listener, synchronously on the caller's thread and in
 * registration order. An event code outside the four constants matches no case and does nothing.
 */
package com.fenlavex.pandroidcamera;

import java.util.ArrayList;
import java.util.List;

public class CentralStateSwitch {

    public static final int EVENT_ADMIN_ENABLED = 0;
    public static final int EVENT_ADMIN_DISABLED = 1;

    public static final int EVENT_CAMERA_ENABLED = 2;
    public static final int EVENT_CAMERA_DISABLED = 3;

    /**
     * Implemented by each screen that mirrors camera-policy or admin state.
     */
    public interface CentralStateChangeCallback {
        public void onCamerasEnabled();
        public void onCamerasDisabled();
        public void onDeviceAdminEnabled();
        public void onDeviceAdminDisabled();
    }
    /**
     * Static and shared by every caller. A listener registered twice is called twice per event.
     */
    private static List<CentralStateChangeCallback> callbacks = new ArrayList<>();

    public static void registerStateCallback(CentralStateChangeCallback callback) {
        callbacks.add(callback);
    }
    public static void unregisterStateCallback (CentralStateChangeCallback callback) {
        // Removes one occurrence of the listener; removing one that was never added leaves the
        // list unchanged.
        callbacks.remove(callback);
    }

    /**
     * For example, EVENT_CAMERA_DISABLED (3) calls onCamerasDisabled on each listener in turn.
     */
    public static void dispatchEvent(int event) {
        switch (event) {
            case EVENT_ADMIN_ENABLED:
                for (CentralStateChangeCallback c : callbacks) {
                    c.onDeviceAdminEnabled();
                }
                break;
            case EVENT_ADMIN_DISABLED:
                for (CentralStateChangeCallback c : callbacks) {
                    c.onDeviceAdminDisabled();
                }
            break;
            case EVENT_CAMERA_ENABLED:
                for (CentralStateChangeCallback c : callbacks) {
                    c.onCamerasEnabled();
                }
                break;
            case EVENT_CAMERA_DISABLED:
                for (CentralStateChangeCallback c : callbacks) {
                    c.onCamerasDisabled();
                }
                break;

        }
    }
}
