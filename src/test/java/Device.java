import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts MainMidlet once per test JVM on MicroEmulator's headless device, as the emulator starts it
 * from the JAD, and drives MainCanvas through its own key handlers while its loop runs.
 */
final class Device {
	static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static MainCanvas canvas;

	interface Condition {
		boolean holds() throws Exception;
	}

	static synchronized MainCanvas start() throws Exception {
		if (canvas == null) {
			File jad = File.createTempFile("ballsport", ".jad");
			jad.deleteOnExit();
			FileWriter out = new FileWriter(jad);
			out.write("MIDlet-Name: Ball Sport\nMIDlet-Version: 1.0.0\nMIDlet-1: Ball Sport, , MainMidlet\n");
			out.close();
			Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jad.getPath(),
					"MainMidlet" });
			waitFor(() -> MainCanvas.display != null && MainCanvas.display.getCurrent() instanceof MainCanvas, 10000);
			canvas = (MainCanvas) MainCanvas.display.getCurrent();
		}
		return canvas;
	}

	static void waitFor(Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out on screen " + MainCanvas.screenState);
			Thread.sleep(20);
		}
	}

	/** On a menu or message, waits until no panel is opening or closing; then taps the key. */
	static void press(int keyCode) throws Exception {
		switch (MainCanvas.screenState) {
		case 10: case 12: case 20: case 30: case 50: case 130:
			waitFor(() -> (Integer) get(canvas, "transitionState") == 0, 5000);
		}
		canvas.keyPressed(keyCode);
		Thread.sleep(150);
		canvas.keyReleased(keyCode);
		Thread.sleep(90);
	}

	static Object get(Object target, String name) throws Exception {
		Field f = field(target, name);
		return f.get(target instanceof Class ? null : target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target instanceof Class ? null : target, value);
	}

	private static Field field(Object target, String name) throws Exception {
		Field f = (target instanceof Class ? (Class) target : target.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
