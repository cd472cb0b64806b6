package com.belvazo.ludo.screens;

import com.badlogic.gdx.Screen;

/**
 * A Screen that also takes the input callbacks below. HomeScreen and LoadingScreen implement it.
 * Each callback returns true when the screen handled the event, and false to leave it unhandled.
 */
public interface ScreenHandler extends Screen {

	/**
	 * Call when back press called
	 * 
	 * @return true if intercepted otherwise false
	 */
	boolean onBackPress();

	/**
	 * Call when finger goes down
	 * 
	 * @return true if intercepted otherwose false
	 */
	boolean touchDown(float x, float y);

	/**
	 * Call when finger goes up
	 * 
	 * @return true if intercepted otherwose false
	 */
	boolean touchUp(float x, float y);

	/**
	 * Call when finger movings
	 * 
	 * @return true if intercepted otherwose false
	 */
	boolean touchDragged(float x, float y);

	/**
	 * Call when finger tap on screen
	 * 
	 * @return true if intercepted otherwose false
	 */
	boolean tap(float x, float y, int count);

	/**
	 * Call when finger flings on Screen faster
	 * 
	 * @return true if intercepted otherwose false
	 */
	boolean fling(float x, float y);

	/**
	 * Call when key released
	 * 
	 * @return true if intercepted otherwose false
	 */
	boolean keyUp(int keycode);

	/**
	 * Call when key pressed
	 * 
	 * @return true if intercepted otherwose false
	 */
	boolean keyDown(int keycode);
}
