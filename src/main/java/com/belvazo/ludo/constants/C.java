/*
 * Holds three string constants whose values are exactly their own names.
 */
package com.belvazo.ludo.constants;

public class C {
	public static final String SELECTED_IMG = "SELECTED_IMG";
	public static final String CHIPS_AVAILABLE = "CHIPS_AVAILABLE";
	public static final String IS_PURCHASED = "IS_PURCHASED";
}
