package com.galravo.jewelsquest;

/**
 * Easing functions of the form f(t, b, c, d): t the elapsed time, b the start value, c the change
 * and d the duration.
 */
public class Animation {
	private static final int PULSE_STEPS = 64;
	private static final float[] _pulse = new float[PULSE_STEPS + 1];

	/**
	 * Fills the pulse table that easeInOutZoom reads; called once when the game is created.
	 */
	public static void init() {
		for (int i = 0; i <= PULSE_STEPS; i++)
			_pulse[i] = (float) Math.sin(Math.PI * i / PULSE_STEPS);
	}

	public static float easeOutQuad(double t, float b, float c, double d) {
		t /= d;
		return (float) (-c * t * (t - 2) + b);
	}

	public static float easeInQuad(double t, float b, float c, double d) {
		t /= d;
		return (float) (c * t * t + b);
	}

	public static float easeInOutQuad(double t, float b, float c, double d) {
		t /= d / 2;
		if (t < 1)
			return (float) (c / 2 * t * t + b);
		t--;
		return (float) (-c / 2 * (t * (t - 2) - 1) + b);
	}

	public static float easeOutCubic(double t, float b, float c, double d) {
		t = t / d - 1;
		return (float) (c * (t * t * t + 1) + b);
	}

	public static float easeInBack(double t, float b, float c, double d) {
		double s = 1.70158;
		t /= d;
		return (float) (c * t * t * ((s + 1) * t - s) + b);
	}

	public static float easeInBounce(double t, float b, float c, double d) {
		return c - easeOutBounce(d - t, 0, c, d) + b;
	}

	private static float easeOutBounce(double t, float b, float c, double d) {
		t /= d;
		if (t < 1 / 2.75)
			return (float) (c * (7.5625 * t * t) + b);
		if (t < 2 / 2.75) {
			t -= 1.5 / 2.75;
			return (float) (c * (7.5625 * t * t + .75) + b);
		}
		if (t < 2.5 / 2.75) {
			t -= 2.25 / 2.75;
			return (float) (c * (7.5625 * t * t + .9375) + b);
		}
		t -= 2.625 / 2.75;
		return (float) (c * (7.5625 * t * t + .984375) + b);
	}

	/**
	 * An out-and-back pulse: b at t = 0, b + c at half the duration and b again at d.
	 */
	public static float easeInOutZoom(double t, float b, float c, double d) {
		int i = (int) Math.round(Math.min(Math.max(t / d, 0), 1) * PULSE_STEPS);
		return b + c * _pulse[i];
	}
}
