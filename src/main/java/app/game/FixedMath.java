package app.game;

import java.util.Random;

/**
 * Fixed-point math helper built around long values with configurable precision.
 */
public abstract class FixedMath {
	/** Number of fractional bits in fixed-point values. */
	private static int fracBits = 24;

	/**
	 * Number of decimal digits that {@link #parse} preserves. This value is
	 * recomputed by {@link #setPrecision}.
	 */
	private static int decimalDigits = 8;

	/** Fixed-point value equal to 1.0. */
	private static long one = 1L << fracBits;

	/** Mask covering the fractional bits of a fixed-point value. */
	private static long fracMask = one - 1L;

	/** Decimal scale corresponding to the active fixed-point resolution. */
	private static long decimalScale = 100000000L;

	/** Number of bits to shift the 24-bit constants to the current precision. */
	private static long constantShift = 0;

	/** Pi with 24 fractional bits. */
	private static long piRaw = 52707178L;

	/** Constants with 24 fractional bits; the second one is e. */
	private static long[] constants = {
			one, 45605201L, 123967790L, 336979391L, 916004956L};

	/** Pi at the current precision. */
	public static long pi = piRaw;
	
	/** e at the current precision. */
	public static long e = constants[1];

	private static Random random;
	static {
		// Field initializers hold 24-bit raw constants, but this call switches to 16 fractional
		// bits before any use. That makes one 65536 and shifts pi and e down by 8.
		setPrecision(16);
		random = new Random();
	}

	private FixedMath() {
	}

	/**
	 * Changes the fixed point precision and recalculates the internal constants.
	 * Values outside 0 to 24 are ignored.
	 *
	 * @param nbrFracBits The new number of fractional bits used.
	 * @return The number of decimal places used.
	 */
	public static int setPrecision(int nbrFracBits) {
		// Out-of-range input changes nothing and returns the current digit count.
		if (nbrFracBits > 24 || nbrFracBits < 0)
			return decimalDigits;

		fracBits = nbrFracBits;
		one = 1L << fracBits;
		// The 24-bit constants are shifted right by this amount. At 16 bits the shift is 8.
		constantShift = (24 - fracBits);
		decimalDigits = 0;
		decimalScale = 1L;
		fracMask = one - 1L;
		pi = piRaw >> (int)constantShift;
		e = constants[1] >> (int)constantShift;

		// This counts the decimal digits of one. For 16 bits, 65536 takes five divisions to reach
		// 0, giving decimalDigits 5 and decimalScale 100000.
		for (long i = one; i != 0; ++decimalDigits, decimalScale *= 10) {
			i /= 10;
		}

		return decimalDigits;
	}

	/**
	 * Converts a fixed point number into a long value.
	 *
	 * @param value fixed point value to convert
	 * @return Rounded long value.
	 */
	public static long toLong(long value) {
		if (value < 0) {
			// Negative values are rounded on their magnitude, so halves round away from zero: 2.5
			// gives 3 and -2.5 gives -3.
			return -(roundTo(-value, 0) >> fracBits);
		}
		return roundTo(value, 0) >> fracBits;
	}

	/**
	 * Converts a long to its fixed point representation.
	 *
	 * @param value long value to convert
	 * @return Fixed point value.
	 */
	public static long fromLong(long value) {
		return value << fracBits;
	}

	/** Squared distance from a to b on one axis, in fixed point, to compare with fromLong(range * range). */
	public static long squaredDistance(long a, long b) {
		return fromLong((a - b) * (a - b));
	}

	/**
	 * Parses the decimal value into a fixed point representation.
	 *
	 * @param numStr Decimal value to parse
	 * @return Fixed point value.
	 */
	public static long parse(String numStr) {
		long longVal = 0;
		// With no decimal point the fraction is 0.
		String decimalStr = "0";

		int start = 0;
		// numStr must be non-empty, or charAt throws.
		if (numStr.charAt(0) == '-') {
			start = 1;
		}

		int decPoint = numStr.indexOf('.');
		if (decPoint >= 0) {
			decimalStr = numStr.substring(decPoint + 1, numStr.length());

			// The fraction is padded or cut to decimalDigits so it counts units of 1 /
			// decimalScale. With 5 digits, "1.5" gives "50000".
			while (decimalStr.length() < decimalDigits) {
				decimalStr += "0";
			}

			if (decimalStr.length() > decimalDigits) {
				decimalStr = decimalStr.substring(0, decimalDigits);
			}
		} else {
			decPoint = numStr.length();
		}

		// An empty integer part such as ".5" or "-.5" leaves longVal at 0.
		if (start != decPoint) {
			longVal = Long.parseLong(numStr.substring(start, decPoint));
		}

		long decimalVal = Long.parseLong(decimalStr);
		longVal = (longVal << fracBits) + (decimalVal << fracBits) / decimalScale;

		// The sign is applied after the parts are combined, so the fraction of "-1.5" is negated
		// too.
		if (start == 1) {
			longVal = -longVal;
		}

		return longVal;
	}

	/**
	 * Returns the greater of two integers.
	 *
	 * @param n1 The first value to compare.
	 * @param n2 The second value to compare.
	 * @return The maximum of two values.
	 */
	public static long max(long n1, long n2) {
		return (n1 >= n2) ? n1 : n2;
	}

	/**
	 * Rounds a fixed point number to the given precision.
	 *
	 * @param value Fixed point value to round.
	 * @param decPlaces Number of decimal places to round to.
	 * @return A rounded fixed point value.
	 */
	public static long roundTo(long value, int decPlaces) {
		// roundValue becomes 10^(decPlaces + 1), so the offset is 0.5 for 0 places and 0.05 for 1.
		// Only the offset is added, and the caller truncates, as toLong does with its shift.
		long roundValue = 10L;
		for (int ix = 0; ix < decPlaces; ++ix) {
			roundValue *= 10L;
		}

		// half of the last kept decimal place
		roundValue = divide(fromLong(5), fromLong(roundValue));

		// add the rounded value *after* adjusting sign
		return  (value < 0) ? value - roundValue : value + roundValue;
	}

	/**
	 * Multiplies two fixed point numbers.
	 * <p>
	 * The product of two fixed point numbers has 2n bits of fractional
	 * precision, the bottom n of which are thrown away to get an n bit result.
	 * </p>
	 *
	 * @param a First fixed point number.
	 * @param b Second fixed point number.
	 * @return Result of the multiplication.
	 */
	public static long multiply(long a, long b) {
		boolean negative = false;
		int fracBits = FixedMath.fracBits;
		long fracMask = FixedMath.fracMask;

		// When one operand is integral, its integer part times the other raw value is exact. For
		// example, 3.0 * 1.25 is 3 times the raw value of 1.25.
		if ((a & fracMask) == 0) {
			return ((a >> fracBits) * b);
		} else if ((b & fracMask) == 0) {
			return (a * (b >> fracBits));
		} else if ((a < 0 && b > 0) || (a > 0 && b < 0)) {
			negative = true;
		}

		if (a < 0) {
			a = -a;
		}
		if (b < 0) {
			b = -b;
		}

		// Both operands are shifted down until they are below 2^(63 - fracBits), giving up low
		// bits so the partial products fit in a long. The local fracBits counts the bits dropped.
		while (max(a, b) >= (1L << (63 - fracBits))) {
      a >>= 1;
      b >>= 1;
      --fracBits;
      fracMask >>= 1;
		}

		// Each operand is split into integer and fraction bits, and partial products are summed.
		// The final shift restores any precision dropped above.
		long result = ((((a >> fracBits) *
		(b >> fracBits)) << fracBits)
		+ (((a & fracMask) *
		(b & fracMask)) >> fracBits)
		+ (((a & ~fracMask) *
		(b & fracMask)) >> fracBits)
		+ (((a & fracMask) *
		(b & ~fracMask)) >> fracBits))
		<< (FixedMath.fracBits - fracBits);

		// A product that wrapped past Long.MAX_VALUE is reported as an ArithmeticException.
		if (result < 0) {
			throw new ArithmeticException("Overflow");
		}

		return (negative) ? -result : result;
	}

	/**
	 * Divides two fixed point numbers.
	 *
	 * @param a Numerator.
	 * @param b Divisor.
	 * @return Result of the division.
	 */
	public static long divide(long a, long b) {
		boolean negative = false;
		int fracBits = FixedMath.fracBits;

		if (b == one) {
			return a;
		}

		// An integral divisor is plain integer division of the raw value, truncating toward zero.
		// A zero divisor also takes this path and throws ArithmeticException.
		if ((b & fracMask) == 0) {
			return a / (b >> fracBits);
		}

		if ((a < 0 && b > 0) || (a > 0 && b < 0)) {
			negative = true;
		}

		if (a < 0) {
			a = -a;
		}

		if (b < 0) {
			b = -b;
		}

		// This scaling keeps a << fracBits within a long. The final shift puts dropped bits back
		// as zeros.
		while (max(a, b) >= (1L << (63 - fracBits))) {
			a >>= 1;
			b >>= 1;
			--fracBits;
		}

		long result = ((a << fracBits) / b)
			<< (FixedMath.fracBits - fracBits);
		return (negative) ? -result : result;
	}

	/**
	 * Computes the absolute value of a fixed point number.
	 *
	 * @param x Number to compute.
	 * @return The absolute value.
	 */
	public static long abs(long x) {
		return (x < 0) ? -x : x;
	}

	/**
	 * Calculates the square root.
	 * This uses the Babylonian method.
	 *
	 * @param x Value to find the square root.
	 * @param numIter Number of times to iterate in search of the result.
	 * @return Closest approximation of x^(1/2).
	 */
	public static long sqrtIter(long x, int numIter) {
		long r;
		if (x < 0) {
			throw new ArithmeticException("Bad Input");
    }
    if (x == 0) {
    	return 0;
    }

    // The first guess is (x + 1) / 2. Each iteration averages r with x / r.
    r = (x + one) >> 1;
    for (int i = 0; i < numIter; i++) {
    	r = (r + divide(x, r)) >> 1;
    }

    if (r < 0) {
    	throw new ArithmeticException("Overflow");
    } else {
			return r;
		}
	}

	/**
	 * Calculates the square root.
	 *
	 * @param x Fixed point number to square root.
	 * @return Sqrt of x.
	 */
	public static long sqrt(long x) {
		return sqrtIter(x, 24);
	}

	/**
	 * Computes the sine with a polynomial approximation.
	 *
	 * @param angle Angle to compute in radians.
	 * @return Fixed point sin(angle).
	 */
	public static long sin(long angle) {
		long coefficient7;
		coefficient7 = -73190;

		long coefficient5;
		coefficient5 = 1333581;

		long coefficient3;
		coefficient3 = 10836755;

		long coefficient1;
		coefficient1 = 26353564;

		// The coefficients are stored at 24 fractional bits and shifted to the active precision,
		// the same way as pi and e.
		coefficient7 >>= constantShift;
		coefficient5 >>= constantShift;
		coefficient3 >>= constantShift;
		coefficient1 >>= constantShift;

		// Radians are converted to degrees and wrapped into 0 to 360. Java % keeps the sign, and
		// the next line corrects negatives.
		long r = multiply(angle, divide(fromLong(180), pi));
		r = r % fromLong(360);
		r = r < 0 ? fromLong(360) + r : r;

		long rad = r;

		// The angle is folded into -90 to 90 degrees using sin(180 - r) = sin(r). For example, 120
		// becomes 60 and 300 becomes -60.
		if (r >= fromLong(270) && r < fromLong(360))
			rad = (r - fromLong(360));
		else if (r >= fromLong(90) && r < fromLong(270))
			rad = (fromLong(180) - r);

		// Dividing the raw value by the integer 90 maps -90 to 90 degrees onto fixed-point -1 to 1
		// for the polynomial.
		rad = rad / 90;

		long rad_squared = multiply(rad, rad);
		long total;

		total = (multiply(coefficient7, rad_squared) + coefficient5);
		total = multiply(total, rad_squared) - coefficient3;
		total = multiply(total, rad_squared) + coefficient1;
		total = multiply(total, rad);
		return total;
	}

	/**
	 * Computes the cosine.
	 *
	 * @param angle Angle to compute in radians.
	 * @return Fixed point cos(angle).
	 */
	public static long cos(long angle) {
		// This uses cos(x) = sin(pi / 2 - x), so the input is in radians.
		return sin((pi / 2) - angle);
	}

	/**
	 * Return a random value between 0.0 and 1.0.
	 * @return Random value between 0 and 1.0.
	 */
	public static long randomUnit() {
		// This maps the range -1 to 1 onto 0 to 1.
		return (randomRaw() + fromLong(1)) / 2;
	}

	/**
	 * Return a random raw value between -1.0 and 1.0.
	 *
	 * @return Random value between -1.0 and 1.0.
	 */
	public static long randomRaw() {
		// Both operands are raw longs. divide's scaling loop shifts them until they fit, giving a
		// fixed-point ratio of about -1 to 1.
		return divide(random.nextLong(), Long.MAX_VALUE);
	}

	/**
	 * Return a random value between two values.
	 *
	 * @param min Minimum value.
	 * @param max Maximum value.
	 * @return Random value between two values.
	 */
	public static long randomBetween(long min, long max) {
		// With min 2.0 and max 4.0, the result is 2.0 + 2.0 * u, where u is a random value in 0 to
		// 1.
		return multiply((max - min), randomUnit()) + min;
	}

	/**
	 * Converts degress to radians.
	 *
	 * @param degree Degree value.
	 * @return Radian equivalent of deg degrees.
	 */
	public static long degToRad(int degree) {
		// Multiplying before dividing keeps precision, so 180 yields exactly pi.
		return (degree * pi) / 180;
	}
}
