/*
 * Shows a single "coming-soon" image centred at (360, 640) that fades in and out. show and hide
 * ignore the action passed in and always use a half-second alpha fade. A click outside the image's
 * bounds plays the click sound and hides the dialog.
 */
package com.belvazo.ludo.dialog;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.alpha;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.belvazo.ludo.LudoGame;
import com.belvazo.ludo.sound.SoundManager;

public class ComingSoonDialog extends MyDialog{

	private LudoGame game;

	public ComingSoonDialog(final LudoGame game) {
		super(game.ar21, Color.WHITE);
		this.game = game;
		final Image bg = new Image(game.skin.getDrawable("coming-soon"));
		bg.setPosition(360, 640, Align.center);
		addActor(bg);

		addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				event.handle();
				Vector3 v = new Vector3();
				v.x = x;
				v.y = y;
				// The Vector3 only carries the click coordinates. The test closes the dialog only
				// when the point lies outside the image rectangle, so clicks on the image itself
				// do nothing.
				if(v.x<bg.getX() || v.x>bg.getX()+bg.getWidth() || v.y<bg.getY() || v.y>bg.getY()+bg.getHeight())
					onBackPressed();
			}});
	}

	@Override
	protected void onBackPressed() {
		SoundManager.click();
		hide();
	}

	@Override
	public MyDialog show(Stage stage, Action action) {
		// Alpha is reset to 0 before showing, so the fade always starts from fully transparent,
		// even when the dialog is shown again.
		getColor().a = 0f;
		return super.show(stage, alpha(1f, 0.5f));
	};

	@Override
	public void hide(Action action) {
		// The caller's action is dropped and replaced with a half-second fade to alpha 0.
		super.hide(alpha(0f, 0.5f));
	};

	@Override
	public void draw(Batch batch, float parentAlpha) {
		super.draw(batch, parentAlpha);
	}

	private void drawBackground(Batch batch, ShapeRenderer shapeRenderer, float parentAlpha) {
		batch.end();
		Gdx.gl.glEnable(Gdx.gl.GL_BLEND);
		Gdx.gl.glBlendFunc(Gdx.gl.GL_SRC_ALPHA, Gdx.gl.GL_ONE_MINUS_SRC_ALPHA);
		shapeRenderer.setProjectionMatrix(game.camera.combined);
		shapeRenderer.begin(ShapeType.Filled);
		shapeRenderer.setColor(Color.BLACK);
		shapeRenderer.getColor().a = Math.min(parentAlpha, 0.7f);
		shapeRenderer.rect(getX(), getX(), 720, 1280);
		shapeRenderer.end();
		batch.begin();
	}
}
