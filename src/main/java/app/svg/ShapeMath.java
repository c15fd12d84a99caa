package app.svg;

/**
 * Static arithmetic of the vector model: keyframe interpolation, sampling of PathPoints into
 * value arrays, shape geometry, and the angle and colour helpers of the editors.
 *
 * A PathPoint read as a series of values over t = 0..1 gives, by kind:
 * 0: x to y, linear; 1: rx to ry, linear;
 * 2: (x to y) + (x2 to y2) * cos(rx + ry * t degrees), i.e. an arc starting at angle rx and
 *    sweeping ry degrees around a centre with a radius, both of which may move;
 * 3: (x to y) + (x2 to y2) * cos((x3 to y3) degrees), the same with the angle as a double range.
 * Angles count counter-clockwise with y pointing up, as the editors measure them.
 */
public final class ShapeMath
{
	private ShapeMath()
	{
	}

	/** Value of the series p at t (0..1). */
	private static double sample(PathPoint p, double t)
	{
		// Any kind other than 1, 2 or 3 is read as kind 0.
		switch (p.kind)
		{
			case 1:
				return p.rx + (p.ry - p.rx) * t;
			case 2:
				return p.x + (p.y - p.x) * t
					+ (p.x2 + (p.y2 - p.x2) * t) * Math.cos(Math.toRadians(p.rx + p.ry * t));
			case 3:
				return p.x + (p.y - p.x) * t
					+ (p.x2 + (p.y2 - p.x2) * t) * Math.cos(Math.toRadians(p.x3 + (p.y3 - p.x3) * t));
			default:
				return p.x + (p.y - p.x) * t;
		}
	}

	private static int round(double v)
	{
		// floor(v + 0.5) rounds halves upwards, so -2.5 becomes -2 and 2.5 becomes 3. A plain
		// (int) cast would truncate toward zero instead.
		return (int)Math.floor(v + 0.5);
	}

	/** Keyframe value of a double property at the given progress. */
	public static double lerp(PathPoint value, double progress)
	{
		return sample(value, progress);
	}

	/** Keyframe value of an int property (angle, count, point kind) at the given progress. */
	public static int lerpRound(PathPoint value, double progress)
	{
		return round(sample(value, progress));
	}

	/** Keyframe value of a colour: each ARGB channel runs from rx to ry on its own. */
	public static int lerpColor(PathPoint value, double progress)
	{
		return blend(value.rx, value.ry, progress);
	}

	/**
	 * Each channel is rounded and then clamped, so a t outside 0..1 cannot carry into the next
	 * byte. For example, 0xFF000000 to 0xFFFFFFFF at t = 0.5 gives 0xFF808080.
	 */
	private static int blend(int from, int to, double t)
	{
		int result = 0;

		for (int shift = 0; shift < 32; shift += 8)
		{
			int a = (from >>> shift) & 0xFF;
			int b = (to >>> shift) & 0xFF;
			int c = round(a + (b - a) * t);
			if (c < 0)
				c = 0;
			else if (c > 255)
				c = 255;
			result |= c << shift;
		}
		return result;
	}

	private static double step(int i, int n)
	{
		// With n = 1 the only sample is at t = 0. With n = 0 the callers return empty arrays.
		return n > 1 ? (double)i / (double)(n - 1) : 0;
	}

	/** n samples of the series p, the first at t = 0 and the last at t = 1. */
	public static double[] values(PathPoint p, int n)
	{
		double[] result = new double[n];

		for (int i = 0; i < n; i++)
			result[i] = sample(p, step(i, n));
		return result;
	}

	/** n samples of the series p rounded to ints. */
	public static int[] ints(PathPoint p, int n)
	{
		int[] result = new int[n];

		for (int i = 0; i < n; i++)
			result[i] = round(sample(p, step(i, n)));
		return result;
	}

	/** n colours ramped channel by channel from rx to ry. */
	public static int[] colors(PathPoint p, int n)
	{
		int[] result = new int[n];

		for (int i = 0; i < n; i++)
			result[i] = blend(p.rx, p.ry, step(i, n));
		return result;
	}

	/** Turns the offset (dx, dy), y pointing up, by deg degrees and returns it as screen x, y. */
	private static void turn(double cx, double cy, double dx, double dy, int deg, double[] out, int at)
	{
		double a = Math.toRadians(deg);
		double c = Math.cos(a);
		double s = Math.sin(a);

		out[at] = cx + dx * c - dy * s;
		// Screen y points down, so the turned y is subtracted. For example, deg = 90 and (dx, dy)
		// = (1, 0) land at (cx, cy - 1), above the centre.
		out[at + 1] = cy - (dx * s + dy * c);
	}

	/**
	 * Corners of the w x h box centred on (x, y), turned by rot degrees about its centre: top
	 * left, bottom left, top right, bottom right, as x, y pairs.
	 */
	public static double[] computeCorners(double x, double y, double w, double h, int rot)
	{
		double[] result = new double[8];

		// Positive h / 2 is the top in the y-up frame that turn() expects.
		turn(x, y, -w / 2, h / 2, rot, result, 0);
		turn(x, y, -w / 2, -h / 2, rot, result, 2);
		turn(x, y, w / 2, h / 2, rot, result, 4);
		turn(x, y, w / 2, -h / 2, rot, result, 6);
		return result;
	}

	/**
	 * The n corners of a regular polygon inscribed in the ellipse of the w x h box centred on
	 * (x, y). The first corner is at angle degrees; the whole figure is turned by rot degrees.
	 */
	public static double[][] computeVertices(double x, double y, double w, double h, int n, int angle, int rot)
	{
		double[][] result = new double[n][2];
		double[] point = new double[2];

		for (int i = 0; i < n; i++)
		{
			// 360.0 keeps the step fractional; with n = 7 an int division would drift by whole
			// degrees. n = 0 gives an empty array.
			double a = Math.toRadians(angle + 360.0 * i / n);
			turn(x, y, w / 2 * Math.cos(a), h / 2 * Math.sin(a), rot, point, 0);
			result[i][0] = point[0];
			result[i][1] = point[1];
		}
		return result;
	}

	/**
	 * Outline of a line of width w from (x1, y1) to (x2, y2): the four corners of its body (start
	 * left, start right, end left, end right), the two end centres and the cap radius twice (0
	 * when round is false).
	 */
	public static double[] linePoints(double x1, double y1, double x2, double y2, double w, boolean round)
	{
		double[] result = new double[14];
		double dx = x2 - x1;
		double dy = y2 - y1;
		double length = Math.sqrt(dx * dx + dy * dy);
		double nx = 0;
		double ny = 0;

		if (length > 0)
		{
			// The normal is scaled to half the width. A zero-length line leaves nx = ny = 0, so
			// all four corners collapse onto the end point.
			nx = -dy / length * w / 2;
			ny = dx / length * w / 2;
		}
		result[0] = x1 + nx;
		result[1] = y1 + ny;
		result[2] = x1 - nx;
		result[3] = y1 - ny;
		result[4] = x2 + nx;
		result[5] = y2 + ny;
		result[6] = x2 - nx;
		result[7] = y2 - ny;
		result[8] = x1;
		result[9] = y1;
		result[10] = x2;
		result[11] = y2;
		result[12] = round ? w / 2 : 0;
		result[13] = round ? w / 2 : 0;
		return result;
	}

	/**
	 * count points of a Catmull-Rom spline through the given x, y points, the first and the last
	 * one included.
	 */
	public static double[][] resample(double[][] points, int count)
	{
		double[][] result = new double[count][2];
		int last = points.length - 1;

		for (int i = 0; i < count; i++)
		{
			// u runs over 0..last. k is held below last so that the final sample is t = 1 on the
			// last segment.
			double u = step(i, count) * last;
			int k = (int)Math.floor(u);
			if (k >= last)
				k = last > 0 ? last - 1 : 0;
			double t = u - k;
			// Missing neighbours at the ends repeat the end point. A single point therefore yields
			// count copies of itself. points must not be empty when count > 0.
			double[] p0 = points[k > 0 ? k - 1 : k];
			double[] p1 = points[k];
			double[] p2 = points[k < last ? k + 1 : k];
			double[] p3 = points[k + 2 <= last ? k + 2 : (k < last ? k + 1 : k)];
			for (int j = 0; j < 2; j++)
			{
				// The Catmull-Rom basis gives p1 at t = 0 and p2 at t = 1, so the spline passes
				// through every input point.
				result[i][j] = 0.5 * (2 * p1[j] + (p2[j] - p0[j]) * t
					+ (2 * p0[j] - 5 * p1[j] + 4 * p2[j] - p3[j]) * t * t
					+ (3 * p1[j] - p0[j] - 3 * p2[j] + p3[j]) * t * t * t);
			}
		}
		return result;
	}

	/** cos of an angle in degrees. */
	public static double cosDeg(int deg)
	{
		return Math.cos(Math.toRadians(deg));
	}

	/** sin of an angle in degrees. */
	public static double sinDeg(int deg)
	{
		return Math.sin(Math.toRadians(deg));
	}

	/** Angle in radians of the direction (x, y) measured from the x axis: atan2(y, x). */
	public static double angle(double y, double x)
	{
		// A zero x would divide by zero below. The direction (0, 0) gives 0.
		if (x == 0)
		{
			if (y > 0)
				return Math.PI / 2;
			if (y < 0)
				return -Math.PI / 2;
			return 0;
		}
		double a = atan(y / x);
		// atan only covers -pi/2..pi/2. Shifting by pi puts the result in -pi..pi; for example,
		// (x, y) = (-1, 0) gives pi.
		if (x < 0)
			a += y < 0 ? -Math.PI : Math.PI;
		return a;
	}

	/** atan without java.lang.Math.atan, which CLDC lacks. */
	private static double atan(double v)
	{
		boolean negative = v < 0;
		boolean inverse;
		double sum;
		double term;

		if (negative)
			v = -v;
		// Values above 1 use atan(v) = pi/2 - atan(1/v), so the series only ever sees v <= 1.
		inverse = v > 1;
		if (inverse)
			v = 1 / v;
		// Two halvings of the angle bring v under tan(pi/16) for a short series.
		v = v / (1 + Math.sqrt(1 + v * v));
		v = v / (1 + Math.sqrt(1 + v * v));
		sum = 0;
		term = v;
		// This takes twelve terms of v - v^3/3 + v^5/5 - ..., which converge quickly for such
		// small v.
		for (int i = 0; i < 12; i++)
		{
			sum += term / (2 * i + 1) * (i % 2 == 0 ? 1 : -1);
			term *= v * v;
		}
		// Multiplying by 4 undoes the two angle halvings.
		sum *= 4;
		if (inverse)
			sum = Math.PI / 2 - sum;
		return negative ? -sum : sum;
	}

	/** Whole degrees of an angle in radians. */
	public static int toDegrees(double radians)
	{
		return round(Math.toDegrees(radians));
	}

	/** The angle brought into 0..359. */
	public static int normalizeAngle(int deg)
	{
		// Java's % keeps the sign of the dividend: -90 % 360 is -90, and adding 360 then gives
		// 270.
		deg %= 360;
		if (deg < 0)
			deg += 360;
		return deg;
	}

	/** Length of the vector (dx, dy), rounded. */
	public static int distance(int dx, int dy)
	{
		// The operands are widened to double before multiplying, so large ints cannot overflow.
		return round(Math.sqrt((double)dx * dx + (double)dy * dy));
	}

	/** Channel by channel mean of the colours. */
	public static int averageColor(int[] colors)
	{
		// The sums are longs so long arrays cannot overflow a channel total. Each mean is
		// truncated, and an empty array gives 0.
		long[] sums = new long[4];
		int result = 0;

		if (colors.length == 0)
			return 0;
		for (int i = 0; i < colors.length; i++)
		{
			for (int c = 0; c < 4; c++)
				sums[c] += (colors[i] >>> (c * 8)) & 0xFF;
		}
		for (int c = 0; c < 4; c++)
			result |= (int)(sums[c] / colors.length) << (c * 8);
		return result;
	}

	/** The colour found most often; the first one wins a tie. */
	public static int dominantColor(int[] colors)
	{
		int best = 0;
		int bestCount = 0;

		for (int i = 0; i < colors.length; i++)
		{
			int count = 0;
			// Counting starts at i, so only the first occurrence of a colour gets its full count.
			// The strict > keeps the earlier colour on a tie. An empty array gives 0.
			for (int j = i; j < colors.length; j++)
			{
				if (colors[j] == colors[i])
					count++;
			}
			if (count > bestCount)
			{
				best = colors[i];
				bestCount = count;
			}
		}
		return best;
	}

	/**
	 * Longest period that divides both periods (their greatest common divisor), so a loop that
	 * sleeps this long meets both; a zero period leaves the other one.
	 */
	public static int commonPeriod(int a, int b)
	{
		// Signs are dropped first. For example, commonPeriod(40, -100) is 20, commonPeriod(0, 30)
		// is 30 and commonPeriod(0, 0) is 0.
		if (a < 0)
			a = -a;
		if (b < 0)
			b = -b;
		while (b != 0)
		{
			int r = a % b;
			a = b;
			b = r;
		}
		return a;
	}
}
