/*
 * Extends libGDX's gesture detector. Each raw touch first passes through the detector, which may
 * raise tap and fling through the adapter, and is then also handed straight to the current screen.
 * Screens are reached only when they implement ScreenHandler; any other screen, or none, leaves
 * the event reported as unhandled.
 */
package com.belvazo.ludo.inputprocessor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector2;
import com.belvazo.ludo.LudoGame;
import com.belvazo.ludo.screens.ScreenHandler;

/**
 * Receives what the stage did not handle. Touches are turned into world coordinates of the
 * 720x1280 viewport and handed, with keys, to the current screen. The back key, and escape, go to
 * onBackPress.
 */
public class InputHandler extends GestureDetector {

    private final LudoGame game;

    /**
     * The adapter cannot use the game field, which is still unset while super runs, so it captures
     * the constructor's final parameter instead.
     */
    public InputHandler(final LudoGame game) {
        super(new GestureAdapter() {
            @Override
            public boolean tap(float x, float y, int count, int button) {
                ScreenHandler screen = screen(game);
                Vector2 v = toWorld(game, x, y);
                // Tap positions come in screen pixels and are mapped to world coordinates before
                // the screen sees them.
                return screen != null && screen.tap(v.x, v.y, count);
            }

            @Override
            public boolean fling(float velocityX, float velocityY, int button) {
                ScreenHandler screen = screen(game);
                // Fling velocities pass through unconverted, in screen pixels per second.
                return screen != null && screen.fling(velocityX, velocityY);
            }
        });
        this.game = game;
        // The back key reaches the game instead of closing the activity.
        Gdx.input.setCatchKey(Keys.BACK, true);
    }

    private static ScreenHandler screen(LudoGame game) {
        Screen screen = game.getScreen();
        return screen instanceof ScreenHandler ? (ScreenHandler) screen : null;
    }

    private static Vector2 toWorld(LudoGame game, float x, float y) {
        // screenToStageCoordinates rewrites the new vector in place and flips y, since screen y
        // grows downwards.
        return game.stage.screenToStageCoordinates(new Vector2(x, y));
    }

    @Override
    public boolean touchDown(int x, int y, int pointer, int button) {
        // super runs first so the detector still tracks the touch for taps and flings, whatever
        // the screen returns.
        super.touchDown(x, y, pointer, button);
        ScreenHandler screen = screen(game);
        Vector2 v = toWorld(game, x, y);
        return screen != null && screen.touchDown(v.x, v.y);
    }

    @Override
    public boolean touchUp(int x, int y, int pointer, int button) {
        super.touchUp(x, y, pointer, button);
        ScreenHandler screen = screen(game);
        Vector2 v = toWorld(game, x, y);
        return screen != null && screen.touchUp(v.x, v.y);
    }

    @Override
    public boolean touchDragged(int x, int y, int pointer) {
        super.touchDragged(x, y, pointer);
        ScreenHandler screen = screen(game);
        Vector2 v = toWorld(game, x, y);
        return screen != null && screen.touchDragged(v.x, v.y);
    }

    @Override
    public boolean keyDown(int keycode) {
        ScreenHandler screen = screen(game);
        if (screen == null) {
            return false;
        }
        // Back and escape never reach the screen's keyDown; onBackPress decides whether the key is
        // consumed.
        if (keycode == Keys.BACK || keycode == Keys.ESCAPE) {
            return screen.onBackPress();
        }
        return screen.keyDown(keycode);
    }

    @Override
    public boolean keyUp(int keycode) {
        ScreenHandler screen = screen(game);
        return screen != null && screen.keyUp(keycode);
    }
}
