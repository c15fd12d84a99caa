package app.core;

import java.util.EmptyStackException;

/**
 * A growable stack of ints.
 */
public final class IntStack {
	private int[] items = new int[16];
	private int size;

	public void push(int value) {
		if (size == items.length) {
			// Capacity doubles from 16 to 32, 64 and so on.
			int[] grown = new int[size * 2];
			System.arraycopy(items, 0, grown, 0, size);
			items = grown;
		}
		items[size++] = value;
	}

	/**
	 * @throws EmptyStackException if the stack is empty
	 */
	public int pop() {
		if (size == 0)
			throw new EmptyStackException();
		return items[--size];
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public void clear() {
		// Keeps the array. Old values stay until they are overwritten.
		size = 0;
	}
}
