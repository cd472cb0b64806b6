/*
 * Game modes set on GameScreen and built into logged event names.
 */
package com.belvazo.ludo.screens;

public enum Mode {
	ANDROID, NORMAL, ONLINE, FACEBOOK, ONLINE_SERVER
}
