// Stand-in for the handset's Nokia UI API (com.nokia.mid.ui.DeviceControl), which no registry
// serves: the emulated device has no lights or vibration motor, so the calls are accepted and
// change nothing.
package com.nokia.mid.ui;

public class DeviceControl {

	public static void setLights(int num, int level) {
	}

	public static void startVibra(int freq, long duration) {
	}
}
