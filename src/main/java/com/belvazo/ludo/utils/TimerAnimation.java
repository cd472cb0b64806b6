/*
 * Draws a countdown with the game's ShapeRenderer, either as a pie arc or as a trail of dots,
 * shading from green to red as time runs out. Each draw expects the batch to be open. It ends the
 * batch, draws shapes with alpha blending, and then begins the batch again.
 */
package com.belvazo.ludo.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Vector2;
import com.belvazo.ludo.LudoGame;

import java.util.ArrayList;

public class TimerAnimation {

	float angle;
	private float progress;

	public boolean draw(LudoGame game, Batch batch, float x, float y, float radius, long startTime, long maxTime){
		
	    batch.end();
	    Gdx.gl.glEnable(GL20.GL_BLEND);
	    Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		game.renderer.setProjectionMatrix(game.camera.combined);
		game.renderer.begin(ShapeType.Filled);
	      
		// progress is the fraction of maxTime still left. With maxTime 10000 and 2500 ms elapsed
		// it is 0.75, which gives a 270-degree arc starting at 90 degrees and the colour (0.25,
		// 0.75, 0).
		progress = (maxTime - (System.currentTimeMillis() - startTime)) / ((float)maxTime);
		angle = progress * 360;
		game.renderer.setColor(1.0f - progress,( 1.0f * progress) , 0.0f, 0.4f);
	    if(angle > 0) {
	    	game.renderer.arc(x, y, radius, 90, angle);
	    }
		
	    game.renderer.end();
	    
	    batch.begin();
	    // Returns false once the time is used up, so the caller can tell when the countdown is
	    // over.
	    return (angle > 0);
	}
	
	public boolean draw(LudoGame game, Batch batch, ArrayList<Vector2> points, long startTime, long maxTime){
		
	    batch.end();
	    Gdx.gl.glEnable(GL20.GL_BLEND);
	    Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		game.renderer.setProjectionMatrix(game.camera.combined);
		game.renderer.begin(ShapeType.Filled);
	      
		progress = (maxTime - (System.currentTimeMillis() - startTime)) / ((float)maxTime);
		angle = progress * 360;
		game.renderer.setColor(1.0f - progress, 1.0f * progress, 0.0f, 1.0f);
	    if(angle > 0) {
	    	// Draws points while i is below progress times the point count, so 10 points at 0.75
	    	// draws indices 0 to 7. The inner check keeps i in range if progress exceeds 1.
	    	for (int i = 0; i < (progress * points.size()); i++) {
	    		if(i < points.size()) {
		    		Vector2 v = points.get(i);
		   			game.renderer.circle(v.x, v.y, 5);
	    		}
			}
	    }
		
	    game.renderer.end();
	    
	    batch.begin();
	    return (angle > 0);
	}
}
