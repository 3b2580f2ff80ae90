/*
 * Serves as the MIDlet entry point, storing itself in the static instance so other classes can
 * load resources through it, and creating the MainCanvas. pauseApp and destroyApp act only through
 * MainCanvas statics and the canvas's running field. It also loads a table of strings from a
 * resource and fills "%U" placeholders in them.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

	public static Main instance;
	private MainCanvas screen;
	public static String[] strings;

	public Main()
	{
		instance = this;
		this.screen = new MainCanvas(this);
	}

	public final void startApp() {
	}

	public final void pauseApp() {
		if (this.screen != null) {
			MainCanvas.busy = true;
		}
	}

	public final void destroyApp(boolean unconditional) {
		// Settings are saved before the canvas loop is told to stop.
		MainCanvas.saveSettings(0);
		this.screen.running = false;
	}
	
	public static void loadStrings(String fileName)
	{
		try
		{
			DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(fileName));
			// The expected format is a 4-byte count followed by that many strings in DataInput UTF
			// form; on an error the table may be left partly filled.
			Main.strings = new String[in.readInt()];
			
			for (int i = 0; i < Main.strings.length; i++)
			{
				Main.strings[i] = in.readUTF();
			}
			in.close();
		}
		catch (Exception e)
		{
		}
	}
	
	public static String getString(int number)
	{
		return Main.strings[number];
	}
	
	/**
	 * Each replacement fills the next remaining "%U" in order: "%U of %U" with {"3","5"} becomes
	 * "3 of 5", and extra values with no placeholder left are dropped.
	 */
	public static String formatString(int number, String[] replace)
	{
		String text = new String(Main.getString(number));
		
		if (replace.length == 1)
		{
			text = Main.replaceFirstOccurrence(text, "%U", replace[0]);
		}
		else
		{
			for (int i = 0; i < replace.length; i++)
			{
				text = Main.replaceFirstOccurrence(text, "%U", replace[i]);
			}
		}
		
		return text;
	}
	
	public static String replaceFirstOccurrence(String input, String replace, String with)
	{
		int start = 0;

		// Only the first match is replaced; with no match the input is returned unchanged.
		if ((start = input.indexOf(replace)) != -1)
		{   
			return (new StringBuffer()).append(input.substring(0, start)).append(with).append(input.substring(start + replace.length())).toString();
		}

		return input;
	}
}
