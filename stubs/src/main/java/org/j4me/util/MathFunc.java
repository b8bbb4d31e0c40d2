/*
 * Stand-in for the J4ME library's org.j4me.util.MathFunc (which fills in what CLDC's Math lacks);
 * only atan, which the map canvas uses. Computed here without Math.atan.
 */
package org.j4me.util;

/** Math functions missing from CLDC. */
public class MathFunc {
	private static final double SQRT3 = 1.7320508075688772935;
	// tan(pi/12) = 2 - sqrt(3)
	private static final double TAN15 = 0.2679491924311227065;

	/** The arc tangent of x in radians, -pi/2..pi/2 (accurate to about 1e-15). */
	public static double atan(double x) {
		if (x < 0)
			return -atan(-x);
		if (x > 1)
			// atan(x) = pi/2 - atan(1/x)
			return Math.PI / 2 - atan(1 / x);
		if (x > TAN15)
			// atan(x) = pi/6 + atan((x*sqrt3 - 1) / (sqrt3 + x)), the argument now below tan(pi/12)
			return Math.PI / 6 + atan((x * SQRT3 - 1) / (SQRT3 + x));
		// Taylor series x - x^3/3 + x^5/5 - ... ; |x| <= 0.268, so 13 terms leave < 1e-16
		double x2 = x * x, power = x * x2, sum = x;
		for (int k = 1; k < 13; k++) {
			sum += (k % 2 == 0 ? power : -power) / (2 * k + 1);
			power *= x2;
		}
		return sum;
	}
}
