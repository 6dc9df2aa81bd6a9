package org.cocos2dx.lib;

import java.util.HashMap;

/**
 * Stand-in for the cocos2d-x engine's helper (the engine is not rebuilt here): it keeps the integer
 * values set under their keys, in memory.
 */
public class Cocos2dxHelper {
	private static final HashMap<String, Integer> integers = new HashMap<String, Integer>();

	public static synchronized int getIntegerForKey(String key, int defaultValue) {
		Integer value = integers.get(key);
		return value == null ? defaultValue : value;
	}

	public static synchronized void setIntegerForKey(String key, int value) {
		integers.put(key, value);
	}
}
