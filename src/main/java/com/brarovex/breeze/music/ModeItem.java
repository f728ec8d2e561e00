package com.brarovex.breeze.music;

/**
 * Holds one mode's display name for ModeAdapter's rows.
 */
public class ModeItem {
	private String name;

	public ModeItem(String name) {

		this.name = name;

	}

	public String getName() {
		return this.name;
	}

}
