import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * FiMidlet started in MicroEmulator's headless host, as the phone starts it, driven by the
 * device's key codes. The game's classes come from the emulator's own MIDlet class loader, so
 * its state is read by reflection.
 */
class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
			RIGHT_SOFT = -7;

	static final int SPLASH = 1, SPLASH2 = 2, TITLE = 3, SOUND = 4, ABOUT = 5, STORY = 6,
			LOADING = 7, PLAY = 8, BOSS = 9, PASS = 10, WINNER = 11, GAME_OVER = 12, SELECT = 13,
			DYING = 14, RESPAWN = 15, PAUSE = 16, PAUSE_SOUND = 17, HELP = 18, PAUSE_HELP = 19,
			NO_DATA = 87;

	final Object midlet;

	final Object canvas;

	/** The player's fish, once in play. */
	Object player;

	Game() throws Exception {
		Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "--rms",
				"memory", "FiMidlet" });
		midlet = MIDletBridge.getCurrentMIDlet();
		Object c;
		while ((c = get(midlet.getClass(), "mainCanvas")) == null) {
			Thread.sleep(10);
		}
		canvas = c;
	}

	/** Goes from the title through Start and the story to fish select. */
	void select() throws Exception {
		waitFor(TITLE);
		press(FIRE);
		waitFor(STORY);
		press(RIGHT_SOFT);
		waitFor(SELECT);
	}

	/** Goes from the title through fish select into play. */
	Game play() throws Exception {
		select();
		press(FIRE);
		waitFor(PLAY);
		player = get(canvas, "player");
		return this;
	}

	/** Ends the game thread, as the title's Exit does. */
	void stop() throws Exception {
		Thread worker = (Thread) get(midlet.getClass(), "worker");
		set(canvas, "running", 0);
		worker.join(5000);
	}

	static Field field(Object o, String name) {
		for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new AssertionError("no field " + name);
	}

	static Object get(Object o, String name) {
		try {
			return field(o, name).get(o instanceof Class ? null : o);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object o, String name, Object value) {
		try {
			field(o, name).set(o, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	int state() {
		return (Integer) get(canvas, "screenState");
	}

	int of(String name) {
		return (Integer) get(canvas, name);
	}

	/** A field of the player's fish. */
	int p(String name) {
		return (Integer) get(player, name);
	}

	Vector list(String name) {
		return (Vector) get(canvas, name);
	}

	/** Calls a method of FishGame on the test thread; use it while frozen. */
	Object call(String name, Object... args) throws Exception {
		for (Method m : canvas.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(canvas, args);
			}
		}
		throw new AssertionError("no method " + name);
	}

	/** A new sprite of the given kind at x, y facing 0 (right) or 1 (left). */
	Object sprite(int kind, int x, int y, int facing) throws Exception {
		Constructor c = player.getClass().getDeclaredConstructor();
		c.setAccessible(true);
		Object s = c.newInstance();
		set(s, "kind", kind);
		set(s, "x", x);
		set(s, "y", y);
		set(s, "facing", facing);
		set(s, "animation", 1);
		set(s, "timer", 1000);
		return s;
	}

	/** Adds an NPC fish as spawnEnemies does, counted in stageSpawnCounts. */
	Object fish(int kind, int x, int y, int facing) throws Exception {
		Object s = sprite(kind, x, y, facing);
		((int[]) get(canvas, "stageSpawnCounts"))[kind]++;
		list("fishList").addElement(s);
		return s;
	}

	/**
	 * Stops the game loop's updates and repaints (as when the story is hidden), so that the test
	 * thread alone touches the game. With calm, no NPC is left or spawned.
	 */
	void freeze(boolean calm) throws Exception {
		set(canvas, "visible", false);
		frames(2);
		if (calm) {
			list("fishList").removeAllElements();
			java.util.Arrays.fill((int[]) get(canvas, "stageSpawnCounts"), 99);
		}
	}

	void thaw() throws Exception {
		set(canvas, "visible", true);
	}

	/** Waits until the game loop has begun n more frames, or for a second each once it ends. */
	void frames(int n) throws Exception {
		long last = (Long) get(canvas, "frameStart");
		long end = System.currentTimeMillis() + n * 1000;
		for (int seen = 0; seen < n && System.currentTimeMillis() < end; Thread.sleep(2)) {
			long now = (Long) get(canvas, "frameStart");
			if (now != last) {
				last = now;
				seen++;
			}
		}
	}

	void waitFor(int state) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; state() != state; Thread.sleep(5)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("screen " + state() + ", waited for " + state);
			}
		}
	}

	void keyDown(int key) {
		display().keyPressed(key);
	}

	void keyUp(int key) {
		display().keyReleased(key);
	}

	void press(int key) throws Exception {
		keyDown(key);
		frames(2);
		keyUp(key);
		frames(1);
	}

	/** Moves a menu's cursor by the given entries, down when positive, then presses FIRE. */
	void pick(int moves) throws Exception {
		for (int i = 0; i < Math.abs(moves); i++) {
			press(moves > 0 ? DOWN : UP);
		}
		press(FIRE);
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** The colour at x, y of what the game last drew. */
	int pixel(int x, int y) {
		int[] rgb = new int[1];
		((Image) get(canvas, "backBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/** The flat colour of a placeholder image. */
	static int colour(String image) throws Exception {
		return ImageIO.read(Game.class.getResource("/" + image)).getRGB(0, 0) & 0xffffff;
	}

	/** The stage saved in RecordStore "fish", or -1 with no save. */
	static int saved() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("fish", true);
		try {
			RecordEnumeration e = rs.enumerateRecords(null, null, false);
			if (rs.getNumRecords() > 1) {
				throw new AssertionError(rs.getNumRecords() + " records");
			}
			return e.hasNextElement() ? e.nextRecord()[0] : -1;
		} finally {
			rs.closeRecordStore();
		}
	}

	/** The state of the game's music player, STARTED (400) while it plays. */
	int music() {
		return ((javax.microedition.media.Player[]) get(canvas, "players"))[0].getState();
	}
}
