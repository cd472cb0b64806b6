/*
 * Works as a five-star rating control. It draws a shared bar texture and overlays star images for
 * the current selection. Touch down, drag and release all map the touch x position to a count from
 * 1 to 5, and draw overlays that many stars at fixed offsets and sizes. The bar texture is loaded
 * once, when the class is initialised, so the class must not be loaded before the graphics context
 * exists. getRating reports the count, which stays 0 until the first touch inside the bar's
 * height.
 */
package com.belvazo.ludo.dialog;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

public class FiveStarBar extends Image{

	private static Texture barTexture = new Texture(Gdx.files.internal("fivestar.png"));
	private TextureRegion star;
	static {
		// Linear filtering smooths the shared bar when it is drawn scaled.
		barTexture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
	}

	private int selectedStarCount;

	public FiveStarBar() {
		super(barTexture);
		// Unlike the shared bar texture, each instance loads its own star texture, which it frees
		// when it leaves the stage.
		star = new TextureRegion(new Texture(Gdx.files.internal("star.png")));
		// touchDown returns true, so this listener keeps receiving touchDragged and touchUp for
		// that pointer and the rating follows the finger.
		addListener(new InputListener(){
			@Override
			public boolean touchDown(InputEvent event, float x, float y,
					int pointer, int button) {
				event.handle();
				onTouch(x, y);
				return true;
			}

			@Override
			public void touchUp(InputEvent event, float x, float y,
					int pointer, int button) {
				event.handle();
				onTouch(x, y);
			}

			@Override
			public void touchDragged(InputEvent event, float x, float y, int pointer) {
				event.handle();
				onTouch(x, y);
			}
		});
	}

	@Override
	protected void setStage(Stage stage) {
		// The star texture is disposed only on a real removal, meaning the stage becomes null
		// while the bar was on a stage. Calling this with null when it was never added frees
		// nothing.
		if (stage == null && getStage() != null) {
			star.getTexture().dispose();
		}
		super.setStage(stage);
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		super.draw(batch, parentAlpha);
		batch.setBlendFunction(Gdx.gl.GL_SRC_ALPHA, Gdx.gl.GL_ONE_MINUS_SRC_ALPHA);
		// Only the batch colour's alpha is changed, to the actor's own alpha, so the stars fade
		// together with the bar.
		batch.getColor().a = getColor().a;

		// Each case draws stars 1 to n. The middle star is the largest (106 by 106) and the outer
		// ones the smallest (68 by 66), which makes the row symmetric. A count of 0 draws no
		// stars.
		switch (selectedStarCount) {
		case 1:
			batch.draw(star, getX(), getY()+22, star.getRegionWidth()/2, star.getRegionHeight()/2, 68, 66, getScaleX(), getScaleY(), getRotation());
			break;
		case 2:
			batch.draw(star, getX(), getY()+22, star.getRegionWidth()/2, star.getRegionHeight()/2, 68, 66, getScaleX(), getScaleY(), getRotation());
			batch.draw(star, getX()+80, getY()+16, star.getRegionWidth()/2, star.getRegionHeight()/2, 76, 78, getScaleX(), getScaleY(), getRotation());
			break;
		case 3:
			batch.draw(star, getX(), getY()+22, star.getRegionWidth()/2, star.getRegionHeight()/2, 68, 66, getScaleX(), getScaleY(), getRotation());
			batch.draw(star, getX()+80, getY()+16, star.getRegionWidth()/2, star.getRegionHeight()/2, 76, 78, getScaleX(), getScaleY(), getRotation());
			batch.draw(star, getX()+173, getY()+1, star.getRegionWidth()/2, star.getRegionHeight()/2, 106, 106, getScaleX(), getScaleY(), getRotation());
			break;
		case 4:
			batch.draw(star, getX(), getY()+22, star.getRegionWidth()/2, star.getRegionHeight()/2, 68, 66, getScaleX(), getScaleY(), getRotation());
			batch.draw(star, getX()+80, getY()+16, star.getRegionWidth()/2, star.getRegionHeight()/2, 76, 78, getScaleX(), getScaleY(), getRotation());
			batch.draw(star, getX()+173, getY()+1, star.getRegionWidth()/2, star.getRegionHeight()/2, 106, 106, getScaleX(), getScaleY(), getRotation());
			batch.draw(star, getX()+289, getY()+16, star.getRegionWidth()/2, star.getRegionHeight()/2, 76, 78, getScaleX(), getScaleY(), getRotation());
			break;
		case 5:
			batch.draw(star, getX(), getY()+22, star.getRegionWidth()/2, star.getRegionHeight()/2, 68, 66, getScaleX(), getScaleY(), getRotation());
			batch.draw(star, getX()+80, getY()+16, star.getRegionWidth()/2, star.getRegionHeight()/2, 76, 78, getScaleX(), getScaleY(), getRotation());
			batch.draw(star, getX()+173, getY()+1, star.getRegionWidth()/2, star.getRegionHeight()/2, 106, 106, getScaleX(), getScaleY(), getRotation());
			batch.draw(star, getX()+289, getY()+16, star.getRegionWidth()/2, star.getRegionHeight()/2, 76, 78, getScaleX(), getScaleY(), getRotation());
			batch.draw(star, getX()+375, getY()+22, star.getRegionWidth()/2, star.getRegionHeight()/2, 68, 66, getScaleX(), getScaleY(), getRotation());
			break;
		}
	}

	protected void onTouch(float x, float y) {

		// Touches above or below the bar leave the count unchanged, so dragging off vertically
		// keeps the last rating.
		if(y<0 || y>getHeight()){

		}else if(x<72.5f){
			selectedStarCount=1;
		}else if(x<164f){
			selectedStarCount=2;
		}else if(x<284){
			selectedStarCount=3;
		}else if(x<371){
			selectedStarCount=4;
		}else{
			selectedStarCount=5;
		}
	}

	/**
	 * Returns 0 if the user has not yet touched inside the bar's height, otherwise a value from 1
	 * to 5.
	 */
	public int getRating(){
		return selectedStarCount;
	}
}
