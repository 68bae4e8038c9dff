/*
 * The MIDlet and the static helpers the screen leans on. startApp builds the single GameScreen
 * once, shows it, makes it its own command listener and starts its thread; destroyApp stops the
 * song and clears runThread. loadPack reads a whole resource pack into the shared packs table, and
 * openEntry then hands out a stream over one entry, so a pack must be loaded before any of its
 * entries is opened. The key mappers turn device key codes into the game's own codes, and the
 * record, progress and text helpers are used by the screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: starts the screen, maps keys, reads packs, records and draws the progress bar and
 * bitmap text.
 */
public final class Game extends MIDlet {

	public static GameScreen screen;

	public static Game instance;

	public static Hashtable packs = new Hashtable(); // pack name -> (Integer id -> byte[])

	protected final void startApp() {
		// A second startApp, as after a pause, keeps the running screen and its thread instead of
		// building new ones.
		if (screen != null)
			return;
		instance = this;
		try {
			screen = new GameScreen();
		} catch (Exception e) {
			notifyDestroyed();
			return;
		}
		Display.getDisplay(this).setCurrent(screen);
		screen.setCommandListener(screen);
		screen.startThread();
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		GameScreen.stopSong();
		screen.runThread = null;
	}

	public static final void exit() {
		// destroyApp is called here because notifyDestroyed does not call it.
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	/** Game keys: 1-4 up, down, left, right; 10-13 diagonals; 14, 15 triggers; 17 pause; 35 map; 36 zoom. */
	public static final int toGameKey(int key) {
		// Digit keys and negative device codes can share a code: '2' and -1 both give 1 (up). Any
		// key not listed gives 0.
		switch (key) {
		case -1:
		case '2':
			return 1;
		case -2:
		case '8':
			return 2;
		case -3:
		case '4':
			return 3;
		case -4:
		case '6':
			return 4;
		case '1':
			return 10;
		case '3':
			return 11;
		case '7':
			return 12;
		case '9':
			return 13;
		case -5:
		case '5':
			return 14;
		case '0':
			return 15;
		case -6:
		case -7:
			return 17;
		case '#':
			return 35;
		case '*':
			return 36;
		}
		return 0;
	}

	/** Menu keys: 20 ok, 21 cancel. */
	public static final int toMenuKey(int key) {
		// The same key can mean different things in the two maps: -5 and '5' are 14 as game keys
		// but 20 here, and -6 and -7 are both 17 there but split into ok and cancel here.
		switch (key) {
		case -5:
		case '5':
		case -6:
		case -1000:
			return 20;
		case -7:
		case -8:
		case -1001:
		case -1002:
			return 21;
		}
		return 0;
	}

	public static final int toKeyChar(int key) {
		// '*' and '#' also give 0, like every key other than a digit.
		return key >= '0' && key <= '9' ? key : 0;
	}

	/** A pack: short count, then per entry short id, int length and the bytes. */
	public static final boolean loadPack(String name) throws Exception {
		InputStream in = Game.class.getResourceAsStream("/" + name);
		// A missing resource returns false, while a truncated pack throws from the reads.
		if (in == null)
			return false;
		DataInputStream dis = new DataInputStream(in);
		Hashtable entries = new Hashtable();
		// A count of zero or below stores an empty table; a repeated id keeps the later bytes.
		for (int n = dis.readShort(); n > 0; n--) {
			Integer id = new Integer(dis.readShort());
			byte[] b = new byte[dis.readInt()];
			dis.readFully(b);
			entries.put(id, b);
		}
		dis.close();
		packs.put(name, entries);
		return true;
	}

	public static final DataInputStream openEntry(String pack, int id) {
		// An id missing from the pack gives a null array, which makes the ByteArrayInputStream
		// constructor throw NullPointerException.
		return new DataInputStream(new ByteArrayInputStream(
				(byte[]) ((Hashtable) packs.get(pack)).get(new Integer(id))));
	}

	/** short count, then the ints */
	public static final int[] readInts(DataInputStream dis) throws Exception {
		int[] a = new int[dis.readShort()];
		for (int i = 0; i < a.length; i++)
			a[i] = dis.readInt();
		return a;
	}

	/** short count, then the UTF strings */
	public static final String[] readStrings(DataInputStream dis) throws Exception {
		String[] a = new String[dis.readShort()];
		for (int i = 0; i < a.length; i++)
			a[i] = dis.readUTF();
		return a;
	}

	public static final DataInputStream openRecord(String name) throws Exception {
		// Opening without create throws RecordStoreNotFoundException when nothing was saved yet;
		// only record 1 is read.
		RecordStore rs = RecordStore.openRecordStore(name, false);
		byte[] b = rs.getRecord(1);
		rs.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(b));
	}

	public static final void saveRecord(String name, ByteArrayOutputStream baos) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(name, true);
		byte[] b = baos.toByteArray();
		// Each store holds one record: the first save adds it, which in a new store gets id 1, and
		// later saves overwrite record 1.
		if (rs.getNumRecords() == 0)
			rs.addRecord(b, 0, b.length);
		else
			rs.setRecord(1, b, 0, b.length);
		rs.closeRecordStore();
	}

	/** A progress bar: min, max, width in pixels, value. */
	public static final int[] createProgress(int min, int max, int width) {
		return new int[] { min, max, width, min };
	}

	public static final void setProgress(int[] bar, int percent) {
		// Example: min 10, max 50 and 25 percent give 10 + 40 * 25 / 100 = 20.
		bar[3] = bar[0] + (bar[1] - bar[0]) * percent / 100;
	}

	public static final void drawProgress(Graphics g, int[] bar) {
		// The bar is centred on a 128-pixel screen: width 100 gives x 14. Value 20 on 10..50 fills
		// 100 * 10 / 40 = 25 pixels; min equal to max divides by zero.
		int x = (128 - bar[2]) >> 1;
		g.setColor(0xFFFFFF);
		g.drawRect(x - 2, 112, bar[2] + 3, 7);
		g.fillRect(x, 114, bar[2] * (bar[3] - bar[0]) / (bar[1] - bar[0]), 4);
	}

	public static final String formatTime(int seconds) {
		// Seconds below 10 get a zero: 75 gives "1:15" and 65 gives "1:05".
		return seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;
	}

	/** Glyphs of equal width stand in the font bitmap in the order of chars; others are blank. */
	public static final void drawText(Graphics g, String text, int x, int y, int anchor,
			Bitmap font, String chars) {
		// A font 200 pixels wide with 40 chars gives 5-pixel glyphs; "AB" centred at x 64 starts
		// at 64 - (2 * 5 >> 1) = 59.
		int w = font.width / chars.length();
		if ((anchor & Graphics.HCENTER) != 0)
			x -= text.length() * w >> 1;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= text.length() * w;
		// Only BOTTOM and VCENTER move y, so BASELINE is drawn as if it were TOP.
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= font.height;
		else if ((anchor & Graphics.VCENTER) != 0)
			y -= font.height >> 1;
		for (int i = 0; i < text.length(); i++) {
			int c = chars.indexOf(text.charAt(i));
			// A char missing from chars still takes its width, leaving a blank gap.
			if (c >= 0)
				g.drawRegion(font.image, c * w, 0, w, font.height, 0, x + i * w, y,
						Graphics.TOP | Graphics.LEFT);
		}
	}
}
