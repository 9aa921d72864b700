package app.game;

/**
 * A 2-D vector in FixedMath fixed point. Angles follow the screen: y grows downward, so 90 degrees
 * points up.
 */
public class FixedVector {
	public long x;
	public long y;

	public FixedVector() {
	}

	public FixedVector(long x, long y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Builds a vector from a fixed-point length and a fixed-point angle in degrees.
	 */
	public static FixedVector fromPolar(long magnitude, long angle) {
		// FixedMath's sine and cosine take radians.
		long rad = FixedMath.multiply(angle, FixedMath.pi) / 180;
		// Sine is subtracted because screen y grows downward.
		return new FixedVector(FixedMath.multiply(magnitude, FixedMath.cos(rad)),
				-FixedMath.multiply(magnitude, FixedMath.sin(rad)));
	}

	/**
	 * Copies the components, so later changes to v do not reach this vector.
	 */
	public void set(FixedVector v) {
		x = v.x;
		y = v.y;
	}

	public void add(FixedVector v) {
		x += v.x;
		y += v.y;
	}

	public void subtract(FixedVector v) {
		x -= v.x;
		y -= v.y;
	}

	/**
	 * The factor is in fixed point, so FixedMath's value for one leaves the vector unchanged.
	 */
	public void scale(long factor) {
		x = FixedMath.multiply(x, factor);
		y = FixedMath.multiply(y, factor);
	}

	/**
	 * Scales the vector to length 1. A zero vector has no direction and stays zero.
	 */
	public void normalize() {
		long length = FixedMath.sqrt(FixedMath.multiply(x, x) + FixedMath.multiply(y, y));
		if (length == 0) {
			return;
		}
		// Afterwards the length is one in fixed point, up to rounding.
		x = FixedMath.divide(x, length);
		y = FixedMath.divide(y, length);
	}
}
