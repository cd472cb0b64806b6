/*
 * Lets the Universal Tween Engine animate a libGDX Rectangle's position. The tween type decides
 * which values are read and written: the corner coordinates, the centre point, only x or only y.
 */
package com.belvazo.ludo.utils;

import aurelienribon.tweenengine.TweenAccessor;

import com.badlogic.gdx.math.Rectangle;

public class RectangleAccessor implements TweenAccessor<Rectangle> {
	@Override
	public int getValues(Rectangle target, int tweenType, float[] returnValues) {
		// The paired types report two values, and the single-axis cases lower this to 1. An
		// unknown type returns -1.
		int returnSize = 2;
		switch (tweenType) {
		case POS_XY:
			returnValues[0] = target.getX();
			returnValues[1] = target.getY();
			break;
		case CPOS_XY:
			returnValues[0] = target.getX() +  target.getWidth() / 2f;
			returnValues[1] = target.getY() +  target.getHeight() / 2f;
			break;
		case POS_X:
			returnValues[0] = target.getX();
			returnSize = 1;
			break;
		case POS_Y:
			returnValues[0] = target.getY();
			returnSize = 1;
			break;
		default:
			assert false;
			returnSize = -1;
		}
		return returnSize;
	}

	@Override
	public void setValues(Rectangle target, int tweenType, float[] newValues) {
		switch (tweenType) {
		case POS_XY:
			target.setPosition(newValues[0], newValues[1]);
			break;
		case CPOS_XY:
			// Turns the tweened centre back into a corner. For example, a 40-wide rectangle
			// centred at x 100 gets x 80.
			target.setPosition(newValues[0] - target.getWidth() / 2f, newValues[1] - target.getHeight() / 2f);
			break;
		case POS_X:
			target.x = newValues[0];
			break;
		case POS_Y:
			target.y = newValues[0];
			break;
		default:
			assert false;
		}
	}

	public static final int POS_XY = 1;
	public static final int CPOS_XY = 2;
	public static final int POS_X = 3;
	public static final int POS_Y = 4;

}
