package com.zentefen.ToolBox;

import java.util.Random;

public class GameRandom {
	private static final Random random = new Random();

	/**
	 * A random int from 0 to n - 1.
	 */
	public static int getIntRandomZeroTo(int n) {
		// n must be positive; Random.nextInt throws IllegalArgumentException otherwise.
		return random.nextInt(n);
	}
}
