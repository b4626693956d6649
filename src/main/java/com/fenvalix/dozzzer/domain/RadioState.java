/*
 * Holds on/off flags for Wi-Fi, cellular and Bluetooth, and converts them to and from text.
 * toString writes them as "wifi;cellular;bt", and deserialize reads that form back.
 */
package com.fenvalix.dozzzer.domain;

public class RadioState {

	private static final String SEPARATOR = ";";

	private boolean wifi = false;
	private boolean cellular = false;
	private boolean bt = false;

	public RadioState() { }

	/**
	 * The string needs at least three fields, or this throws ArrayIndexOutOfBoundsException. A
	 * field other than "true" (any case) parses as false.
	 */
	private RadioState(String serialized) {
		String[] split = serialized.split(SEPARATOR);
		wifi = Boolean.parseBoolean(split[0]);
		cellular = Boolean.parseBoolean(split[1]);
		bt = Boolean.parseBoolean(split[2]);
	}

	public RadioState(boolean wifi, boolean cellular, boolean bt) {
		this.wifi = wifi;
		this.cellular = cellular;
		this.bt = bt;
	}

	public boolean isWifi() {
		return wifi;
	}

	public boolean isMobileData() {
		return cellular;
	}

	public boolean isBt() {
		return bt;
	}

	public void setWifi(boolean wifi) {
		this.wifi = wifi;
	}

	public void setCellular(boolean cellular) {
		this.cellular = cellular;
	}

	public void setBt(boolean bt) {
		this.bt = bt;
	}

	@Override
	public String toString() {
		return wifi + SEPARATOR + cellular + SEPARATOR + bt;
	}

	/**
	 * A null string yields null, not an all-false state.
	 */
	public static RadioState deserialize(String serialized) {
		return (serialized == null) ? null : new RadioState(serialized);
	}
}
