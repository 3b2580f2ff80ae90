/*
 * Holds the shared canvas behaviour for MIDI music and key input, using static state kept in
 * MainCanvas. playMidi records the looping track in MainCanvas.musicId, and restartMidiIfNeeded
 * reads it back to start the track again once it has stopped. hideNotify sets
 * MainCanvas.suspended, which stops playMidi from starting anything, and showNotify clears it.
 * mapKeyCode turns raw key codes into bit values, and the per-direction bits are distinct powers
 * of two.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameScreen extends GameCanvas {

	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static final String[] labels = new String[] { "5 / 0" };
	public static final String[] keyNumbers = new String[] { "2", "8", "4", "6", "1", "3", "7", "9" };
	public static final String[] arrowKeys = new String[] { "2", "8", "4", "6" };
	public static int keyRepeatDelay = 6;
	public static int keyRepeatRate = 4;
	/**
	 * The one current player; playMidi stops and replaces it, and stopMidi releases it and sets it
	 * back to null.
	 */
	private static Player midiPlayer;

	public GameScreen()
	{
		super(false);
		this.setFullScreenMode(true);
	}

	/**
	 * Returns true when no restart is needed; otherwise it replays MainCanvas.musicId and returns
	 * whether the new player reached STARTED.
	 */
	public final boolean restartMidiIfNeeded()
	{
		if (MainCanvas.musicOn && MainCanvas.musicId != -1 && !isMidiPlaying())
		{
			playMidi(MainCanvas.musicId, true);
			return isMidiPlaying();
		}
		return true;
	}

	public static void playMidi(int id, boolean loop)
	{
		// Only a looping track is remembered, so a one-shot sound sets -1 and restartMidiIfNeeded
		// will not replay it.
		MainCanvas.musicId = loop ? id : -1;

		if (MainCanvas.musicOn && !MainCanvas.suspended)
		{
			stopMidi();
			InputStream in = null;

			try
			{
				in = Main.instance.getClass().getResourceAsStream("/" + id + ".mid");
				midiPlayer = Manager.createPlayer(in, "audio/midi");
				// In MMAPI a loop count of -1 repeats without end.
				midiPlayer.setLoopCount(loop ? -1 : 1);
				midiPlayer.start();
			}
			catch (Exception e)
			{
				try
				{
					in.close();
				}
				catch (Exception e2)
				{
				}
			}

		}
	}

	private static boolean isMidiPlaying()
	{
		return midiPlayer != null && midiPlayer.getState() == Player.STARTED;
	}

	public static void stopMidi()
	{
		try
		{
			if (midiPlayer != null)
			{
				midiPlayer.stop();
				midiPlayer.deallocate();
				midiPlayer.close();
				midiPlayer = null;
			}
		}
		catch (Exception e)
		{
		}
	}

	public void paint(Graphics g)
	{
	}

	public final void hideNotify()
	{
		MainCanvas.clearKeys();
		MainCanvas.suspended = true;
		// Busy is set and music stopped only when this canvas is the one being shown.
		if (MainCanvas.display.getCurrent() == this)
		{
			MainCanvas.busy = true;
			stopMidi();
		}
	}

	public final void showNotify()
	{
		MainCanvas.clearKeys();
		MainCanvas.waiting = true;
		MainCanvas.suspended = false;
	}

	public final int mapKeyCode(int keyCode)
	{
		if (keyCode == KEY_NUM5)
		{
			return 32;
		}
		else if (MainCanvas.screenState != 0 && MainCanvas.screenState != 1 || keyCode != KEY_NUM0)
		{
			if (keyCode == -6)
			{
				// Key codes -6 and -7 give 64 and 128, swapped when leftHanded is set.
				return MainCanvas.leftHanded ? 128 : 64;
			}
			else if (keyCode == -7)
			{
				return MainCanvas.leftHanded ? 64 : 128;
			}
			else if (keyCode == KEY_NUM2)
			{
				return 1;
			}
			else if (keyCode == KEY_NUM8)
			{
				return 2;
			}
			else if (keyCode == KEY_NUM4)
			{
				return 4;
			}
			else if (keyCode == KEY_NUM6)
			{
				return 8;
			}
			else if (keyCode == KEY_NUM1)
			{
				return 256;
			}
			else if (keyCode == KEY_NUM3)
			{
				return 512;
			}
			else if (keyCode == KEY_NUM7)
			{
				return 1024;
			}
			else if (keyCode == KEY_NUM9)
			{
				return 2048;
			}
			else
			{
				// Keys with no number mapping fall back to game actions, using the same bits as
				// the number keys (UP 1, DOWN 2, LEFT 4, RIGHT 8); anything unmapped gives 16.
				switch (this.getGameAction(keyCode))
				{
					case UP:
						return 1;
					case LEFT:
						return 4;
					case RIGHT:
						return 8;
					case DOWN:
						return 2;
					case FIRE:
						return 32;
					default:
						return 16;
				}
			}
		}
		else
		{
			return 32;
		}
	}

}
