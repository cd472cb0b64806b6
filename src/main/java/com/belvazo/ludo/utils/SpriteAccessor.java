/*
 * Lets the tween engine animate a Sprite's position, scale or alpha. The engine calls getValues to
 * read the current values for a tween type into its array, then calls setValues on each step with
 * interpolated values. The returned count tells the engine how many array slots that type uses: 2
 * for position and for scale, 1 for alpha. An unknown type trips the assertion and returns -1.
 */
package com.belvazo.ludo.utils;

import aurelienribon.tweenengine.TweenAccessor;

import com.badlogic.gdx.graphics.g2d.Sprite;

public class SpriteAccessor implements TweenAccessor<Sprite> {
    @Override
    public int getValues(Sprite target, int tweenType, float[] returnValues) {
        switch (tweenType) {
            case POS_XY:
                returnValues[0] = target.getX();
                returnValues[1] = target.getY();
                return 2;
            case SCALE_XY:
                returnValues[0] = target.getScaleX();
                returnValues[1] = target.getScaleY();
                return 2;
            case ALPHA:
                returnValues[0] = target.getColor().a;
                return 1;
            default:
                assert false;
                return -1;
        }
    }

    @Override
    public void setValues(Sprite target, int tweenType, float[] newValues) {
        // The sprite's own setters are used, so subclasses such as Token move and scale their glow
        // with them.
        switch (tweenType) {
            case POS_XY:
                target.setPosition(newValues[0], newValues[1]);
                break;
            case SCALE_XY:
                target.setScale(newValues[0], newValues[1]);
                break;
            case ALPHA:
                target.setAlpha(newValues[0]);
                break;
            default:
                assert false;
        }
    }

    /**
     * These are the tween type codes. Both switches handle only these three values, so any other
     * code is rejected.
     */
    public static final int POS_XY = 1;
    public static final int SCALE_XY = 3;
    public static final int ALPHA = 5;

}
