// Stand-in for the handset's Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves:
// the emulated device has no tone player, so the tune is taken and nothing sounds.
package com.nokia.mid.sound;

public class Sound {

	public Sound(byte[] data, int type) {
	}

	public void setGain(int gain) {
	}

	public void play(int loop) {
	}

	public void stop() {
	}
}
