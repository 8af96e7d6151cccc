// Stand-in for the Nokia UI API's DeviceControl, on MIDP 2.0: the calls
// are accepted and ignored.
package com.nokia.mid.ui;

public class DeviceControl {

    // The emulator has no backlight or vibra motor, so these do nothing.
    public static void setLights(int num, int level) {
    }

    public static void startVibra(int freq, long duration) {
    }

    public static void stopVibra() {
    }
}
