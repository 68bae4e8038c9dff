import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image decoded a few runs at a time. Format: short width, short height, then runs of short
 * length and int ARGB colour, row by row.
 */
public final class Bitmap {

	public static int packCount; // gr0.pak ... gr<packCount-1>.pak, besides gr.pak

	public static int loadBudget = 50; // runs decoded a call

	static Hashtable all = new Hashtable(); // Integer id -> Bitmap of the gr packs

	static Bitmap loading; // being decoded, into pixels
	static int[] pixels;
	static int done;

	static int packIndex = -1; // -1 is gr.pak
	static String packName;
	static Enumeration ids;
	static Integer id;
	static DataInputStream entry;

	public int width, height;

	public Image image;

	/** Decodes up to loadBudget runs; null until the bitmap is whole. */
	public static final Bitmap load(short id, DataInputStream dis) throws Exception {
		// The decoding state is static and shared, so until this returns non-null every call must
		// pass the same stream.
		if (loading == null) {
			Bitmap b = new Bitmap();
			b.width = dis.readShort();
			b.height = dis.readShort();
			pixels = new int[b.width * b.height];
			done = 0;
			loading = b;
		}
		// The budget counts runs, not pixels; each run is written whole within the call.
		for (int n = loadBudget; n > 0 && done < pixels.length; n--) {
			int run = dis.readShort();
			int color = dis.readInt();
			while (run-- > 0)
				pixels[done++] = color;
		}
		if (done < pixels.length)
			return null;
		Bitmap b = loading;
		loading = null;
		b.image = Image.createRGBImage(pixels, b.width, b.height, true);
		return b;
	}

	/** Decodes the next runs of the gr packs; true once every bitmap is in. */
	public static final boolean loadNext() throws Exception {
		// Walks gr.pak first, then gr0.pak up to gr<packCount-1>.pak, one entry at a time; each
		// pack must already be in Game.packs.
		while (entry == null) {
			if (ids != null && ids.hasMoreElements()) {
				id = (Integer) ids.nextElement();
				entry = Game.openEntry(packName, id.intValue());
			} else if (packIndex == packCount)
				return true;
			else {
				// packIndex runs from -1 (gr.pak) up to packCount, so a packCount of 2 reads three
				// packs.
				packName = packIndex < 0 ? "gr.pak" : "gr" + packIndex + ".pak";
				ids = ((Hashtable) Game.packs.get(packName)).keys();
				packIndex++;
			}
		}
		// The entry stays open across calls until its bitmap is whole; only then is the next id
		// taken.
		Bitmap b = load(id.shortValue(), entry);
		if (b != null) {
			// Ids are shared by all gr packs: a later bitmap with the same id replaces the earlier
			// one.
			all.put(id, b);
			entry = null;
		}
		return false;
	}

	/**
	 * Null until loadNext has put that id in.
	 */
	public static final Bitmap get(int id) {
		return (Bitmap) all.get(new Integer(id));
	}

	public final void draw(Graphics g, int transform, int x, int y) {
		g.drawRegion(image, 0, 0, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
