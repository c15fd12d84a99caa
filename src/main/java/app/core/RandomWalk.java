package app.core;

import java.util.Random;

public final class RandomWalk {
	private static Random random = new Random();
	
	private int minValue, maxValue;
	private int current, target, pivot;
	private int riseStep, fallStep;
	
	private boolean rising;
	
	private int maxStepDivisor, minStepDivisor;
	
	// Limits, values and steps are kept multiplied by 65536 (2^16) because
	// we use fixed point arithmetic
	
	/**
	* Only the limits are used; the other arguments are ignored.
	*
	* @param bottomLimit lower limit on value
	* @param topLimit upper limit on value
	*/
	
	public RandomWalk(int bottomLimit, int topLimit, int current, int maxStepDivisor,
		int minStepDivisor, int speedControl)
	{
		// Limits are shifted into 16.16 fixed point.
		minValue = (bottomLimit) << 16;
		maxValue = (topLimit) << 16;
		
		this.maxStepDivisor = 2; // min rising speed
		this.minStepDivisor = 3; // max falling speed 
		
		// Steps are fractions of the range; for 0..100, riseStep is 819200 (12.5 units) and
		// fallStep is 187245 (about 2.86 units).
		this.riseStep = ((topLimit - bottomLimit) << 16) / 8;
		this.fallStep = ((topLimit - bottomLimit) << 16) / 35;
		
		setTarget(0);
	}
	
	public final void setTarget(int target) {
		this.target = (target << 16);
		if (this.target < minValue)
			this.target = minValue;
		else if (this.target > maxValue)
			this.target = maxValue;
		pivot = this.target;
		rising = this.target >= current;
	}
	
	public final void setCurrent(int current) {
		this.current = (current << 16);
		if (this.current < minValue)
			this.current = minValue;
		else if (this.current > maxValue)
			this.current = maxValue;
		
		// Setting the target to the new value makes the walk rest there until a random change.
		setTarget(current);
	}
	
	/**
	* Returns next value.
	* @param allowRandomChange if <code>true</code> and the pivot has been
	* reached, a new random target is selected; otherwise moves to the
	* current target
	*/
	
	public final int nextValue(boolean allowRandomChange) {
		if (allowRandomChange) {
			if (rising ? current >= pivot : current <= pivot) {
				// The new target is uniform in [minValue, maxValue]. The pivot is a random point
				// at most half the way up, or a third of the way down, after which another target
				// may be picked.
				target = minValue + (random.nextInt() & 0x7fffffff) % (maxValue - minValue +1);
				rising = target >= current;
				if (rising)
					pivot = current + ((random.nextInt() & 0x7fffffff) % ((((target - current) / maxStepDivisor) +1)));
				else
					pivot = current - ((random.nextInt() & 0x7fffffff) % ((((current - target) / minStepDivisor) +1)));
			}
		}

		if (current < target) {
			current += riseStep;
			if (current > target)
				current = target;
		} else {
			if (current > target) {
				current -= fallStep;
				if (current < target)
					current = target;
			}
		}
		
		// Drops the 16 fractional bits and returns the integer part.
		return current>>>16;
	}
}
