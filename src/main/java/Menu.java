import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A menu box: a list (type 0), check boxes (1), a text page (2) or the name entry (3).
 */
public final class Menu {

	public static int statusHeight = 14; // room below the level menu for its status line

	public int type, selected, scroll, itemCount, count, width, height, offsetX, offsetY;

	public int x, y, lineHeight; // text inset, top, row height

	public int backColor = 0x202048, textColor = 0xFFFFFF;

	public boolean ready = true; // takes keys

	public String caption;

	public String[] items, keyLetters;

	public boolean[] checked;

	public Font font;

	public CommandListener listener;

	int lastKey; // multi-tap: the key, when, and how often it was pressed

	long lastKeyTime;

	int taps;

	/** count is the most rows shown at once; the rest scroll. */
	public Menu(int type, int itemCount, String caption, int count, Font font, int x, int w,
			int h, int y) {
		this.type = type;
		this.itemCount = itemCount;
		this.caption = caption;
		this.count = count;
		this.font = font;
		this.x = x;
		this.width = w;
		this.lineHeight = h;
		this.y = y;
		items = new String[itemCount];
		checked = new boolean[itemCount];
	}

	public final void layout() {
		// A caption takes one row and 2 pixels go to the border: a caption and 3 rows of 12 give
		// 50.
		height = ((caption.length() > 0 ? 1 : 0) + Math.min(itemCount, count)) * lineHeight + 2;
	}

	public final void setText(String s) {
		items[0] = s;
		// Text set from outside ends the multi-tap; handleKey sets lastKey again after calling
		// this.
		lastKey = 0;
	}

	public final void handleKey(int key) {
		if (type == 3) {
			String text = items[0];
			int c = Game.toKeyChar(key);
			if (key == -1003) {
				if (text.length() > 0)
					setText(text.substring(0, text.length() - 1));
			} else if (c != 0) {
				// keyLetters is indexed by the digit, 0 to 9.
				String letters = keyLetters[c - '0'];
				long now = System.currentTimeMillis();
				// The same key within a second replaces the last letter with its next one; taps -1
				// makes a first tap give letter 0.
				if (c == lastKey && now - lastKeyTime < 1000 && text.length() > 0)
					text = text.substring(0, text.length() - 1); // next letter of the same key
				else
					taps = -1;
				// Taps wrap around: with "abc", a fourth tap gives a again.
				taps = (taps + 1) % letters.length();
				setText(text + letters.charAt(taps));
				lastKey = c;
				lastKeyTime = now;
			}
			return;
		}
		int k = Game.toGameKey(key);
		int step = k == 1 ? -1 : k == 2 ? 1 : 0;
		if (type == 2) // a text page scrolls
			scroll = Math.max(0, Math.min(scroll + step, itemCount - rows()));
		else
			selected = (selected + step + itemCount) % itemCount;
	}

	final int top() {
		return y + offsetY + (caption.length() > 0 ? lineHeight : 0) + 1;
	}

	final int rows() {
		// For the example in layout, (50 - 13) / 12 gives 3 rows.
		return (y + offsetY + height - top()) / lineHeight;
	}

	public final void draw(Graphics g) {
		// The box is centred on the 128 pixel screen and moved by offsetX.
		int left = ((128 - width) >> 1) + offsetX, line = top(), rows = rows();
		// The menu may draw anywhere on the 128 by 128 screen, whatever clip was set before.
		g.setClip(0, 0, 128, 128);
		g.setFont(font);
		g.setColor(backColor);
		g.fillRect(left, y + offsetY, width, height);
		g.setColor(textColor);
		g.drawString(caption, 64 + offsetX, y + offsetY + 1, Graphics.TOP | Graphics.HCENTER);
		// The scroll is corrected at draw time, so a selection set directly is shown once drawn.
		if (type != 2) { // keep the selection in view
			if (selected < scroll)
				scroll = selected;
			if (selected >= scroll + rows)
				scroll = selected - rows + 1;
		}
		for (int i = scroll; i < itemCount && i < scroll + rows; i++, line += lineHeight) {
			int tx = left + x;
			g.setColor(textColor);
			if (i == selected && type != 2) {
				g.fillRect(left + 1, line, width - 2, lineHeight);
				g.setColor(backColor);
			}
			if (type == 1) {
				// The check box is a square lineHeight - 5 wide, and the text moves right by one
				// row height.
				g.drawRect(tx, line + 2, lineHeight - 5, lineHeight - 5);
				if (checked[i])
					g.fillRect(tx + 2, line + 4, lineHeight - 8, lineHeight - 8);
				tx += lineHeight;
			}
			g.drawString(items[i], tx, line, Graphics.TOP | Graphics.LEFT);
		}
	}
}
