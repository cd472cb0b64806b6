/*
 * Asks the player to confirm leaving, using a widened box with a question, yes and no buttons, and
 * a MoreAppBar. "No" closes the dialog and shows an ad: an interstitial in ONLINE or FACEBOOK game
 * mode or when not on a GameScreen, and a video ad in other game modes. "Yes" hides the dialog and
 * acts after half a second. On the home screen it stops the music and exits. Otherwise it leaves
 * or ends the current game and returns to the home screen.
 */
package com.belvazo.ludo.dialog;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.belvazo.ludo.LudoGame;
import com.belvazo.ludo.screens.GameScreen;
import com.belvazo.ludo.screens.HomeScreen;
import com.belvazo.ludo.screens.Mode;
import com.belvazo.ludo.sound.SoundManager;
import com.belvazo.ludo.utils.MoreAppBar;
import com.belvazo.ludo.utils.RawGameStatus;

public class ExitDialog extends MyDialog {

	private LudoGame game;

	public ExitDialog(final LudoGame game) {
		super(game.fb46, Color.WHITE);
		this.game = game;

		Image bg = new Image(game.skin.getDrawable("exit-box"));
		// The box is widened by 10% before it is positioned, so the centring uses the new width.
		bg.setWidth(bg.getWidth()*1.1f);
		bg.setPosition(360, 640, Align.center);
		addActor(bg);

		LabelStyle style = new LabelStyle(game.sk77, Color.WHITE);
		Label lbl = new Label("You Want To Exit ?", style);
		// The label's vertical centre sits 10 units plus half its height below the box top.
		lbl.setPosition(360, bg.getTop()-10-lbl.getHeight()/2, Align.center);
		addActor(lbl);

		Image yes = new Image(game.skin.getDrawable("yes"));
		yes.setPosition(230, bg.getY()+60, Align.center);
		addActor(yes);

		Image no = new Image(game.skin.getDrawable("no"));
		no.setPosition(480, bg.getY()+60, Align.center);
		addActor(no);

		no.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				event.handle();
				onBackPressed();
				if(game.getScreen() instanceof GameScreen){
					final GameScreen screen = ((GameScreen)game.getScreen());
					if(screen.getMode() == Mode.ONLINE || screen.getMode() == Mode.FACEBOOK){
						game.showInterstitialAd();
					}else{
						game.showVideoAds();
					}
				}else{
					game.showInterstitialAd();
				}
			}});

		yes.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				event.handle();
				SoundManager.click();
				hide();
				// The exit work is deferred by 0.5 seconds, so it runs after hide() has been
				// called rather than in the same click.
				game.doAfterDelay(0.5f, new TweenCallback() {
					
					@Override
					public void onEvent(int type, BaseTween<?> source) {
						if(game.getScreen() instanceof HomeScreen){
							SoundManager.stopHomeMusic();
							game.exitGame();
						}else{
							// Any screen other than HomeScreen is cast to GameScreen, so this
							// branch requires the dialog to be opened only from those two screen
							// types.
							final GameScreen screen = ((GameScreen)game.getScreen());
							if(screen.getMode() == Mode.ONLINE || screen.getMode() == Mode.FACEBOOK){
								// An online game counts as incomplete only when it is still
								// RUNNING, this player is taking part, and this player has not
								// already finished.
								if(screen.getStatus() == RawGameStatus.RUNNING && screen.amIPlaying() && !screen.isMyGameComplete())
									game.incrementOnlineGameIncompleteCount();
								game.leaveGame();
							}else{
								game.showVideoAds();
							}
							// All tweens on the shared manager are stopped before the screen
							// changes to the home screen.
							game.tweenManager.killAll();
							game.setScreen(game.getHomeScreen());
						}
					}
				});
			}});

		// The last argument is fixed when the dialog is built, based on the screen active at that
		// moment.
		MoreAppBar moreGame = new MoreAppBar(game, "com.belvazo.ludo", game.getScreen() instanceof HomeScreen);
		moreGame.setPosition(360, 180, Align.center);
		addActor(moreGame);
	}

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

	@Override
	protected void onBackPressed() {
		SoundManager.click();
		hide();
	}
}
