/*
 * A fixed set of three modes. Each holds a number, two minute counts, string and menu resource
 * ids, and a flag for waking on significant movement. getMode turns a stored number back into a
 * mode.
 */
package com.fenvalix.dozzzer.domain;

import com.fenvalix.dozzzer.R;

public enum Mode {

	LAZY(0, 5, 10, R.string.lazy, R.id.menu_lazy, true),
	NORMAL(1, 15, 5, R.string.normal, R.id.menu_normal, true),
	EAGER(2, 30, 0, R.string.eager, R.id.menu_eager, false);

	/**
	 * This looks the mode up by its position in values(). It works only because each number equals
	 * its declaration index (LAZY 0, NORMAL 1, EAGER 2). A number outside 0..2 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Mode getMode(int number) {
		return Mode.values()[number];
	}

	private int number;
	private int sleepMin;
	private int wakeMin;
	private int textRes;
	private int menuRes;
	private boolean wakeOnSignificantMovement;

	Mode(int number, int sleepMin, int wakeMin, int textRes, int menuRes, boolean wakeOnSignificantMovement) {
		this.number = number;
		this.sleepMin = sleepMin;
		this.wakeMin = wakeMin;
		this.textRes = textRes;
		this.menuRes = menuRes;
		this.wakeOnSignificantMovement = wakeOnSignificantMovement;
	}

	public int getNumber() {
		return number;
	}

	public int getSleepMin() {
		return sleepMin;
	}

	public int getWakeMin() {
		return wakeMin;
	}

	public int getTextRes() {
		return textRes;
	}

	public int getMenuRes() {
		return menuRes;
	}

	public boolean isWakeOnSignificantMovement() {
		return wakeOnSignificantMovement;
	}
}
