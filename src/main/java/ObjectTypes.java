import java.io.DataInputStream;

/**
 * What each object type looks like and what touching it does. Format: short count, then per type
 * short bitmap id, int minimap colour, byte action, byte sound (the id in GameScreen.songs).
 */
public final class ObjectTypes {

	public static final int NONE = 0, PICKUP = 1, DEADLY = 2, EXIT = 3; // actions

	public static Bitmap[] bitmaps;

	public static int[] colors, actions, sounds;

	public static final void load(DataInputStream dis) throws Exception {
		int n = dis.readShort();
		bitmaps = new Bitmap[n];
		colors = new int[n];
		actions = new int[n];
		sounds = new int[n];
		for (int i = 0; i < n; i++) {
			// Bitmaps must be loaded first; an id that is not loaded yet gives null here.
			bitmaps[i] = Bitmap.get(dis.readShort());
			colors[i] = dis.readInt();
			// Hero treats any action other than NONE, PICKUP or DEADLY as an exit.
			actions[i] = dis.readByte();
			sounds[i] = dis.readByte();
		}
	}
}
