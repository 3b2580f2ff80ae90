/*
 * MIDlet entry point that loads localized strings, then builds MainCanvas, and routes lifecycle
 * events into MainCanvas static flags. The strings come from a resource holding an int count
 * followed by that many UTF strings. formatText fills "%U" placeholders in order.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

	public static MainMidlet instance;
	private MainCanvas game;
	public static String[] texts;

	/**
	 * instance must be set before loadTexts, which reads the resource through instance.getClass().
	 */
	public MainMidlet() {
		instance = this;
		loadTexts("/lang.dat");
		game = new MainCanvas(this);
	}

	public final void startApp() {
	}

	public final void pauseApp() {
		if (game != null) {
			MainCanvas.busy = true;
		}
	}

	/**
	 * Saves settings, then ends the game loop by clearing running.
	 */
	public final void destroyApp(final boolean unconditional) {
		MainCanvas.saveSettings(0);
		game.running = false;
	}

	/**
	 * Any read error is ignored, which can leave texts null or with trailing entries null.
	 */
	public static final void loadTexts(final String filename) {
		try {
			InputStream in = instance.getClass().getResourceAsStream(filename);
			DataInputStream data = new DataInputStream(in);
			int numTexts = data.readInt();
			texts = new String[numTexts];
			for (int i = 0; i < texts.length; i++) {
				texts[i] = data.readUTF();
			}
			data.close();
			data = null;
		} catch (Exception e) {
		} 
	}

	public static final String getText(final int i) {
		return texts[i];
	}

	/**
	 * Each value replaces the first remaining "%U", so "%U of %U" with {"3","5"} gives "3 of 5".
	 */
	public static final String formatText(final int id, final String[] vars) {
		String s = new String(getText(id));
		if (vars.length == 1) {
			s = replaceToken(s, "%U", vars[0]);
		} else {
			for (int i = 0; i < vars.length; i++) {
				s = replaceToken(s, "%U", vars[i]);
			}
		}
		return s;
	}

	/**
	 * Replaces only the first occurrence of token and returns s unchanged when the token is
	 * absent.
	 */
	public static final String replaceToken(final String s, final String token,
			final String value) {
		String temp = null;
		StringBuffer sb = null;
		int index = 0;
		if ((index = s.indexOf(token)) != -1) {
			sb = new StringBuffer();
			sb.append(s.substring(0, index));
			sb.append(value);
			sb.append(s.substring(index + token.length()));
			temp = sb.toString();
			sb = null;
		} else {
			temp = s;
		}
		return temp;
	}
}
