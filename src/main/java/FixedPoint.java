/** 16.16 fixed point numbers: 65536 is one. */
public final class FixedPoint {

	public static final int toInt(int v) {
		// The arithmetic shift floors: -1.5 (-98304) gives -2, not -1.
		return v >> 16;
	}

	public static final int fromInt(int v) {
		return v << 16;
	}
}
