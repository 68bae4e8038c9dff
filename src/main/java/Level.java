import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A level of lev.pak. Format: short startX, startY (the hero's start, pixels); short object count,
 * per object short type, x, y (pixels); then the map: int backgroundColor; short columns, rows,
 * tileW, tileH, miniTileW, miniTileH; the tile colours (Game.readInts); a byte a tile, row by row:
 * 0 floor, 1 wall (blocks), 2 roof (drawn over the hero).
 */
public final class Level {

	public int width, height, miniWidth, miniHeight, miniTileW, miniTileH, tileW, tileH;

	public int columns, rows, backgroundColor, startX, startY;

	public int scrollCol, scrollRow, scrollX, scrollY; // first minimap tile drawn, and its place

	public int[] colors;

	public byte[] tiles;

	/** Reads the objects, and the map when full. */
	public final void load(int id, boolean full) throws Exception {
		DataInputStream dis = Game.openEntry("lev.pak", id);
		startX = dis.readShort();
		startY = dis.readShort();
		// The objects replace Entity.all even when the map is not read.
		Entity.count = dis.readShort();
		Entity.all = new Entity[Entity.count];
		for (int i = 0; i < Entity.count; i++)
			Entity.all[i] = new Entity(dis.readShort(), dis.readShort(), dis.readShort());
		// Without full, the map fields keep the values of the level read before.
		if (full) {
			backgroundColor = dis.readInt();
			columns = dis.readShort();
			rows = dis.readShort();
			tileW = dis.readShort();
			tileH = dis.readShort();
			miniTileW = dis.readShort();
			miniTileH = dis.readShort();
			colors = Game.readInts(dis);
			// One byte a tile, at index r * columns + c.
			tiles = new byte[columns * rows];
			dis.readFully(tiles);
			width = columns * tileW;
			height = rows * tileH;
			miniWidth = columns * miniTileW;
			miniHeight = rows * miniTileH;
		}
		dis.close();
	}

	/** Whether a wall or the map's edge lies in the box. */
	public final boolean blocks(int x, int y, int w, int h) {
		// The box must lie wholly in the map; any part past an edge counts as a wall.
		if (x < 0 || y < 0 || x + w > width || y + h > height)
			return true;
		// Checks every tile from the box's first pixel to its last: x 14 and w 4 with tileW 8 span
		// columns 1 and 2.
		for (int r = y / tileH; r <= (y + h - 1) / tileH; r++)
			for (int c = x / tileW; c <= (x + w - 1) / tileW; c++)
				if (tiles[r * columns + c] == 1)
					return true;
		return false;
	}

	static int clamp(int v, int max) {
		return Math.max(0, Math.min(v, max));
	}

	/** Scrolls the main view and the minimap so that the point (level pixels) is in the middle. */
	public final void centerOn(int x, int y) {
		// When the map is smaller than the view, the max goes negative and clamp gives 0.
		GameScreen.clipScreenX = clamp(x - (GameScreen.viewW >> 1), width - GameScreen.viewW);
		GameScreen.clipScreenY = clamp(y - (GameScreen.viewH >> 1), height - GameScreen.viewH);
		// The minimap is centred on the same point, scaled to mini tiles.
		GameScreen.clipViewX = clamp(x * miniTileW / tileW - (GameScreen.clipW >> 1), miniWidth
				- GameScreen.clipW);
		GameScreen.clipViewY = clamp(y * miniTileH / tileH - (GameScreen.clipH >> 1), miniHeight
				- GameScreen.clipH);
		// scrollX and scrollY round down to whole tiles, so drawing starts at a tile edge.
		scrollCol = GameScreen.clipViewX / miniTileW;
		scrollX = scrollCol * miniTileW;
		scrollRow = GameScreen.clipViewY / miniTileH;
		scrollY = scrollRow * miniTileH;
	}

	/** Draws the walls, or the roofs (top), in the view; the minimap draws both. */
	public final void draw(Graphics g, boolean mini, boolean top) {
		int w = mini ? miniTileW : tileW, h = mini ? miniTileH : tileH;
		int c0 = mini ? scrollCol : GameScreen.clipScreenX / w;
		int r0 = mini ? scrollRow : GameScreen.clipScreenY / h;
		int x0 = mini ? scrollX : c0 * w, y0 = mini ? scrollY : r0 * h;
		// Two extra tiles cover the part tiles at both edges; the map's size caps the count.
		int c1 = Math.min(columns, c0 + (mini ? GameScreen.clipW : GameScreen.viewW) / w + 2);
		int r1 = Math.min(rows, r0 + (mini ? GameScreen.clipH : GameScreen.viewH) / h + 2);
		for (int r = r0; r < r1; r++)
			for (int c = c0; c < c1; c++) {
				int t = tiles[r * columns + c];
				// Tile 0 is floor and is never drawn; the view draws walls or roofs per call, the
				// minimap both.
				if (t != 0 && (mini || (t == 2) == top)) {
					g.setColor(colors[t]);
					g.fillRect(x0 + (c - c0) * w, y0 + (r - r0) * h, w, h);
				}
			}
	}
}
