package com.nokia.mid.ui;

/** The desktop build has no hardware lights, so this does nothing. */
public class DeviceControl {
	/**
	 * Any num and level is accepted and has no effect.
	 */
	public static void setLights(int num, int level) {
	}
}
