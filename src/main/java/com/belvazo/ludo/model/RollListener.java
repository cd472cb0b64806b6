/*
 * Callback that receives the number a dice roll produced.
 */
package com.belvazo.ludo.model;

public interface RollListener {
	public void onRolled(int rolledNumber);
}
