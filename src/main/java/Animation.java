import javax.microedition.lcdui.Graphics;

/** Frames of equal size in a bitmap, left to right and top to bottom. */
public final class Animation {

	public Bitmap bitmap;

	public int frameWidth, frameHeight;

	public Animation(Bitmap bitmap, short frameWidth, short frameHeight) {
		this.bitmap = bitmap;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
	}

	/**
	 * Frames wrap after columns of them: a 64 wide bitmap of 16 pixel frames has 4 a row, so frame
	 * 5 sits at column 1, row 1.
	 */
	public final void draw(Graphics g, int frame, int x, int y) {
		int columns = bitmap.width / frameWidth;
		g.drawRegion(bitmap.image, frame % columns * frameWidth, frame / columns * frameHeight,
				frameWidth, frameHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
