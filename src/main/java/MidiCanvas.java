/*
 * Provides the canvas base for MIDI playback and key decoding. A static block reads
 * microedition.platform to set a handset id and the level bounds. loadPlayers builds one player
 * per resource 0.mid to 3.mid. playSound and stopSound keep a single current player, gated by
 * MainCanvas's music, suspend and screen-state fields. hideNotify and showNotify react to the
 * canvas losing or regaining the screen, and keyToMask turns key codes into the bitmask values the
 * game reads.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class MidiCanvas extends FullCanvas implements PlayerListener {

	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final int smallFontHeight = smallFont.getHeight();
        public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final int mediumFontHeight = mediumFont.getHeight();
	public static final int lineStep = mediumFontHeight + 1;
	/**
	 * Baseline for text that sits one small-font line above the bottom of a 208-pixel-high screen.
	 */
	public static final int bottomY = 208 - smallFontHeight;
	/**
	 * Space left after two small-font lines and 5 more pixels.
	 */
	public static final int listHeight = 208 - (smallFontHeight << 1) - 5;

        public static final String[] extraLabels = { "5 / 0" };

        public static final String[] keyLabels = { "2", "8", "4", "6", "1", "3", "7", "9" };
        public static final String[] dpadLabels = { "2", "8", "4", "6" };

        static public int maxLevel = 6;
        static public int minLevel = 4;
        static public boolean midiEnabled = false;

    // detect the handset model
    static {
        // Checks run in order, so an N-Gage string wins over any model number; a platform string
        // matching none of them leaves platform at 0, since the field below has no initializer to
        // overwrite it.
        String platformString = System.getProperty("microedition.platform");
        if (platformString != null) {
            platformString = platformString.trim().toLowerCase();

            if (platformString.indexOf("NokiaN-Gage".toLowerCase()) != -1) {
                platform = 2;
                minLevel = 1;
                maxLevel = 3;
            } else if (platformString.indexOf("6630") != -1) {
                platform = 4;
            } else if (platformString.indexOf("6680") != -1) {
                platform = 1;
            } else if (platformString.indexOf("6260") != -1
                    || platformString.indexOf("3230") != -1) {
                platform = 0;
                midiEnabled = false;
            }
        } else {
            platform = 0;
        }
    }

    private static Player[] players;
    private static Player currentPlayer;

    /**
     * An exception stops the loop, so later slots stay null; playSound on such a slot fails inside
     * its own catch and plays nothing.
     */
    public final void loadPlayers() {
        try {
            players = new Player[4];
            for (int i = 0; i < players.length; i++) {
                players[i] = Manager.createPlayer(
                        new ByteArrayInputStream(MainCanvas.loadResourceBytes(i + ".mid")),
                        "audio/midi");
            }
        } catch (Exception e) {
        }
    }

    public final boolean canPlay() {
        return true;
    }

    public static final void playSound(int index, boolean looped) {
        // musicId is recorded before the gating check, so a looped track asked for while muted or
        // suspended is still remembered, and a one-shot sound stores -1.
        MainCanvas.musicId = looped ? index : -1;
        if (!MainCanvas.musicOn
                || MainCanvas.suspended
                || MainCanvas.screenState == 120)
        {
            return;
        }

        VolumeControl vc;

        try {
            stopSound();
            currentPlayer = players[index];
            currentPlayer.realize();
            currentPlayer.prefetch();

            // Repeats setup and start until the player reports STARTED; a loop count of -1 repeats
            // the track indefinitely, and the volume is set to 50 on the 0..100 scale.
            while (currentPlayer.getState() != Player.STARTED)
            {
                currentPlayer.setLoopCount(looped ? -1 : 1);
                currentPlayer.setMediaTime(0L);

                if ((vc = (VolumeControl) currentPlayer.getControl("VolumeControl")) != null) {
                    vc.setLevel(50);
                }
                currentPlayer.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Releases the current player and forgets it; any exception is ignored, so callers can invoke
     * it when nothing is playing.
     */
    public static final void stopSound() {
        try {
            if (currentPlayer != null) {
                currentPlayer.deallocate();
                currentPlayer.stop();
                currentPlayer = null;
            }
        }
        catch (Exception e) {
            }
    }

    public final void playerUpdate(Player player, String event, Object data) {
    }

    /**
     * Losing the screen while this canvas is shown, outside screen states 110 and 120, asks
     * MainCanvas to restart.
     */
    public final void hideNotify() {
        if (MainCanvas.display.getCurrent() == this
                && MainCanvas.screenState != 110
                && MainCanvas.screenState != 120) {
            MainCanvas.restartRequested = true;
        }

    }

    public final void showNotify() {

        // Only on the handsets with id 4 and 1 does regaining the screen stop the current sound.
        if (platform == 4 || platform == 1) {
            stopSound();
        }
    }

    public void paint(Graphics g) {
    }

    /**
     * Bits: 1 up, 2 down, 4 left, 8 right, 32 fire, 64 and 128 the soft keys, 256 to 2048 the
     * corner number keys, 16 for anything unrecognised. Number keys are tested before
     * getGameAction, so they keep these meanings whatever the handset maps them to.
     */
    public final int keyToMask(int keyCode) {
        if (keyCode == KEY_NUM5) {
            return 32;
        }

        // Key 0 also acts as fire, but only on screen states 0 and 1.
        if (((MainCanvas.screenState == 0) || (MainCanvas.screenState == 1)) && keyCode == KEY_NUM0) {
            return 32;
        }

        if (keyCode == KEY_SOFT_LEFT) {
            // leftHanded swaps masks 64 and 128 between the two soft keys.
            if (MainCanvas.leftHanded) {
                return 128;
            } else {
                return 64;
            }
        }

        if (keyCode == KEY_SOFT_RIGHT) {
            if (MainCanvas.leftHanded) {
                return 64;
            } else {
                return 128;
            }
        }

        if (keyCode == KEY_NUM2) {
            return 1;
        }

        if (keyCode == KEY_NUM8) {
            return 2;
        }

        if (keyCode == KEY_NUM4) {
            return 4;
        }

        if (keyCode == KEY_NUM6) {
            return 8;
        }

        if (keyCode == KEY_NUM1) {
            return 256;
        }
        if (keyCode == KEY_NUM3) {
            return 512;
        }

        if (keyCode == KEY_NUM7) {
            return 1024;
        }
        if (keyCode == KEY_NUM9) {
            return 2048;
        }

        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 32;
        }
        return 16;
    }

    // handset id: 0 generic or S60 without 3D, 1 Nokia 6680, 2 N-Gage, 4 Nokia 6630
    static private int platform;
    
}
