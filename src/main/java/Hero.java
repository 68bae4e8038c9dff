import javax.microedition.lcdui.Graphics;

/**
 * The player's hero. It moves by the game time passed since its last update, at most a
 * step of 50 ms, so that no gap carries it through a wall.
 */
public final class Hero {

	public int posX, posY; // the middle, fixed point level pixels

	public int stepSize, maxSpeed, acceleration; // pixels; pixels a second; pixels a second a second

	public Animation normalAnimation, altAnimation;

	public int[][] frameSequences; // by heading: up, down, left, right

	public Level level;

	public boolean follow; // the view follows the hero

	int speedX, speedY, dirX, dirY, heading, moved; // speeds and moved in fixed point

	boolean alt;

	long lastUpdate, dieTime;

	public Hero(boolean follow) {
		this.follow = follow;
	}

	public final void reset() {
		speedX = speedY = dirX = dirY = 0;
		dieTime = 0;
	}

	public final void start() {
		posX = FixedPoint.fromInt(level.startX);
		posY = FixedPoint.fromInt(level.startY);
		lastUpdate = GameScreen.gameTime;
		if (follow)
			level.centerOn(level.startX, level.startY);
	}

	public final void setDirection(byte dx, byte dy, boolean pressed) {
		if (pressed) {
			dirX = dx;
			dirY = dy;
			// A diagonal takes the horizontal heading: left or right wins over up or down.
			heading = dx < 0 ? 2 : dx > 0 ? 3 : dy < 0 ? 0 : 1;
		} else if (dirX == dx && dirY == dy)
			dirX = dirY = 0;
	}

	public final void trigger(boolean on) {
		alt = on;
	}

	/** Speed towards target by acceleration over dt ms. */
	final int accelerate(int speed, int target, int dt) {
		// Dividing before multiplying keeps the product in int: an acceleration of 96 gives 6291
		// fixed units a ms, so 20 ms adds 125820.
		int a = FixedPoint.fromInt(acceleration) / 1000 * dt;
		return speed < target ? Math.min(speed + a, target) : Math.max(speed - a, target);
	}

	/** Moves the box by d on one axis unless a wall is in the way; true if it moved. */
	final boolean move(int dx, int dy) {
		int w = normalAnimation.frameWidth, h = normalAnimation.frameHeight;
		// posX and posY are the middle, so the box starts half a frame up and to the left.
		if (level.blocks(FixedPoint.toInt(posX + dx) - (w >> 1), FixedPoint.toInt(posY + dy)
				- (h >> 1), w, h))
			return false;
		posX += dx;
		posY += dy;
		// Only one of dx and dy is nonzero per call, so their sum is the distance on that axis.
		moved += Math.abs(dx + dy);
		return true;
	}

	public final void update() {
		// The cap of 50 ms means a long gap, such as a pause or the map, moves the hero by at most
		// one step.
		int dt = (int) Math.min(GameScreen.gameTime - lastUpdate, 50);
		lastUpdate = GameScreen.gameTime;
		// While dying, the hero neither moves nor touches anything; state 3 follows 1000 ms after
		// the touch.
		if (dieTime != 0) {
			if (GameScreen.gameTime >= dieTime)
				GameScreen.state = 3; // the next try
			return;
		}
		speedX = accelerate(speedX, FixedPoint.fromInt(dirX * maxSpeed), dt);
		speedY = accelerate(speedY, FixedPoint.fromInt(dirY * maxSpeed), dt);
		// Each axis moves separately, so the hero slides along a wall; only the blocked axis loses
		// its speed.
		if (!move(speedX / 1000 * dt, 0))
			speedX = 0;
		if (!move(0, speedY / 1000 * dt))
			speedY = 0;
		int x = FixedPoint.toInt(posX), y = FixedPoint.toInt(posY);
		if (follow)
			level.centerOn(x, y);
		int w = normalAnimation.frameWidth >> 1, h = normalAnimation.frameHeight >> 1;
		for (int i = 0; i < Entity.count; i++) {
			Entity e = Entity.all[i];
			int type = e.type, action = ObjectTypes.actions[type];
			Bitmap b = ObjectTypes.bitmaps[type];
			// Boxes overlap only when their edges cross; edges that merely touch don't count.
			if (e.taken || action == ObjectTypes.NONE || x + w <= e.x || e.x + b.width <= x - w
					|| y + h <= e.y || e.y + b.height <= y - h)
				continue;
			GameScreen.playSong(ObjectTypes.sounds[type]);
			if (action == ObjectTypes.PICKUP)
				e.taken = true;
			else if (action == ObjectTypes.DEADLY) {
				dieTime = GameScreen.gameTime + 1000;
				return;
			} else
				GameScreen.state = 6; // completed
		}
	}

	public final void draw(Graphics g, boolean mini) {
		int x = FixedPoint.toInt(posX), y = FixedPoint.toInt(posY);
		if (mini) {
			g.setColor(0xFFFFFF);
			g.fillRect(x * level.miniTileW / level.tileW - 1, y * level.miniTileH / level.tileH
					- 1, 3, 3);
			return;
		}
		Animation a = alt ? altAnimation : normalAnimation;
		int[] sequence = frameSequences[heading];
		// The frame advances once per stepSize pixels moved: with stepSize 4, every 4 pixels
		// walked shows the next frame of the heading's sequence.
		a.draw(g, sequence[moved / (stepSize << 16) % sequence.length], x
				- (a.frameWidth >> 1), y - (a.frameHeight >> 1));
	}
}
