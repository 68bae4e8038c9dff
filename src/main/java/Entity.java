import javax.microedition.lcdui.Graphics;

/** An object of the level; its type (ObjectTypes) says how it looks and what touching it does. */
public final class Entity {

	public static Entity[] all;

	public static int count;

	public int type, x, y; // x, y: top left, level pixels

	public boolean taken; // a pickup taken is no longer drawn or touched

	public Entity(int type, int x, int y) {
		this.type = type;
		this.x = x;
		this.y = y;
	}

	public final void draw(Graphics g, boolean mini) {
		if (taken)
			return;
		Level level = GameScreen.level;
		if (mini) {
			g.setColor(ObjectTypes.colors[type]);
			// Level pixels scale by the mini tile size over the tile size: with tiles of 16 and
			// mini tiles of 4, x 48 lands at 12.
			g.fillRect(x * level.miniTileW / level.tileW, y * level.miniTileH / level.tileH,
					level.miniTileW, level.miniTileH);
		} else
			ObjectTypes.bitmaps[type].draw(g, 0, x, y);
	}
}
