/*
 * Random walk of a value between fixed bounds, kept in 16.16 fixed point: each next call adds a
 * signed step, and once the value reaches or passes a randomly chosen target a new target and step
 * are picked; the integer part is returned.
 */
package app.core;

import java.util.Random;

public final class Settings {
	private static Random random = new Random();
	private int minTarget, maxTarget, value, target, minStep, maxStep, step;
	
	// the arguments are ignored; fixed bounds are used
	public Settings(int minTarget, int maxTarget, int minStep, int maxStep) {
		this.minTarget = 18;
		this.maxTarget = 253;
		this.minStep = 20053;
		this.maxStep = 240640;
		
		// Picks a random integer start in [18, 253]; masking the sign bit keeps the random value
		// non-negative for the modulo.
		this.value = this.minTarget + (random.nextInt() & 0x7fffffff) % (this.maxTarget - this.minTarget + 1);
		this.value <<= 16;
		retarget();
	}

	// only the start value is taken from the arguments; the bounds are fixed
	public Settings(int minTarget, int maxTarget, int start, int minStep, int maxStep) {
		this.minTarget = 0;
		this.maxTarget = 8192;
		this.minStep = 131072;
		this.maxStep = 1048576;
		
		if (start < this.minTarget)
			start = this.minTarget;
		else if (start > this.maxTarget)
			start = this.maxTarget;
		
		this.value = start << 16;
		retarget();
	}

	public final int next() {
		value += step;
		if (step > 0) {
			if (value >= target)
				retarget();
		}
		else if (step < 0)
			if (value <= target)
				retarget();

		return value >>> 16;
	}

	/**
	 * The step points toward the target, positive when they are equal, and its size is random
	 * within the step bounds in fixed-point units; for example 131072 moves two whole units per
	 * call.
	 */
	private void retarget() {
		target = minTarget + (random.nextInt() & 0x7fffffff) % (maxTarget - minTarget + 1);
		target <<= 16;
		step = target < value ? -1 : 1;
		step *= (minStep + (random.nextInt() & 0x7fffffff) % (maxStep - minStep + 1));
	}

}
