/*
 * Full-screen Nokia canvas holding the game's device services: sound playback, vibration,
 * backlight and key-to-bitmask mapping, all gated by static flags shared with MainCanvas.
 * loadSounds must run before playEffect or playMusic, which index the static sounds array. Both
 * playback methods stop the playing sound before starting another, so at most one sound plays at a
 * time.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas {

	private static Sound[] sounds;
	/**
	 * Holds the playing sound so stopSound can halt it; null when nothing is playing.
	 */
	private static Sound current;
	public static final Font smallFont = Font.getFont(0, 0, 8);
	public static final Font mediumFont = Font.getFont(0, 0, 8);
	public static final String[] fireKeys = { "5 / 0" };
	public static final String[] keyDigits = { "2", "8", "4", "6", "1", "3",
			"7", "9" };
	public static final String[] arrowKeys = { "2", "8", "4", "6" };
	public static int soundGain = 4;

	@Override
	public void paint(final Graphics g) {
	}

	/**
	 * Effects never loop, so musicId is cleared first and no track is remembered for later.
	 */
	public static final void playEffect(final int i) {
		MainCanvas.musicId = -1;
		if (MainCanvas.musicOn && !MainCanvas.suspended) {
			stopSound();
			current = sounds[i];
			current.play(1);
		}
	}

	public final void loadSounds() {
		sounds = new Sound[9];
		for (int i = 0; i < sounds.length; i++) {
			// Loads resources "0.ott" to "8.ott" into slots 0 to 8.
			sounds[i] = new Sound(MainCanvas.loadResourceBytes(new StringBuffer()
					.append(i).append(".ott").toString()), 1);
			sounds[i].setGain(255);
		}
	}

	public final boolean isSupported() {
		return true;
	}

	public final void setBacklight(final boolean on) {
		DeviceControl.setLights(0, on ? 100 : 0);
	}

	/**
	 * Marks the game busy and due for restart; sound stops only while this canvas is the displayed
	 * screen.
	 */
	public final void hideNotify() {
		MainCanvas.busy = true;
		MainCanvas.restartRequested = true;
		if (MainCanvas.display.getCurrent() == this) {
			stopSound();
		}
	}

	public final void showNotify() {
		MainCanvas.waiting = true;
	}

	/**
	 * Digit keys compare against ASCII codes, so '2' (50) gives 1 and '5' (53) gives fire 32. '0'
	 * (48) fires only on screen states 0 and 1. Soft keys -6 and -7 swap their masks when
	 * leftHanded is set. Other keys fall back to the game action, and anything unmapped returns
	 * 16.
	 */
	public final int getKeyMask(final int keyCode) {
		if (keyCode == 53) {
			return 32;
		}
		if ((MainCanvas.screenState == 0 || MainCanvas.screenState == 1)
				&& keyCode == 48) {
			return 32;
		}
		if (keyCode == -6) {
			return MainCanvas.leftHanded ? 128 : 64;
		}
		if (keyCode == -7) {
			return MainCanvas.leftHanded ? 64 : 128;
		}
		if (keyCode == 50) {
			return 1;
		}
		if (keyCode == 56) {
			return 2;
		}
		if (keyCode == 52) {
			return 4;
		}
		if (keyCode == 54) {
			return 8;
		}
		if (keyCode == 49) {
			return 256;
		}
		if (keyCode == 51) {
			return 512;
		}
		if (keyCode == 55) {
			return 1024;
		}
		if (keyCode == 57) {
			return 2048;
		}
		switch (getGameAction(keyCode)) {
		case 1:
			return 1;
		case 5:
			return 8;
		case 2:
			return 4;
		case 6:
			return 2;
		case 8:
			return 32;
		}
		return 16;
	}

	/**
	 * Tune 1 is ignored. Tunes 2 and 3 map to slots 1 and 2, and other tunes use their own number
	 * as the slot. musicId is kept only for looped tunes, which play with count 0, while single
	 * plays use count 1.
	 */
	public static final void playMusic(final int tune, final boolean loop) {
		if (tune == 1) {
			return;
		}
		int i = tune;
		if (tune == 2) {
			i = 1;
		} else if (tune == 3) {
			i = 2;
		}
		MainCanvas.musicId = loop ? i : -1;
		if (MainCanvas.musicOn && !MainCanvas.suspended) {
			stopSound();
			current = sounds[i];
			current.play(loop ? 0 : 1);
		}
	}

	public static final void stopSound() {
		if (current != null) {
			current.stop();
			current = null;
		}
	}

	/**
	 * Vibration follows the soundOn setting, and any exception from the device call is ignored.
	 */
	public static final void vibrate(final int duration) {
		if (!MainCanvas.soundOn) {
			return;
		}
		try {
			DeviceControl.startVibra(50, duration);
		} catch (Exception e) {
		}
	}
}
