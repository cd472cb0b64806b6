/*
 * Tells the player that no online opponent is available and offers to play against the server,
 * with no and yes buttons under a wrapped, centred message. No runs onBackPressed (click sound and
 * hide) and then sends a game screen back home, or shows an interstitial ad on any other screen.
 * Yes hides the dialog and, half a second later, switches a game screen in ONLINE or FACEBOOK mode
 * to bot play. The screen and mode are read inside that delayed callback, so they reflect what is
 * current when it fires, not at click time.
 */
package com.belvazo.ludo.dialog;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.belvazo.ludo.LudoGame;
import com.belvazo.ludo.screens.GameScreen;
import com.belvazo.ludo.screens.Mode;
import com.belvazo.ludo.sound.SoundManager;

public class NoOnlinePlayerAvailableDialog extends MyDialog {

    private LudoGame game;

    public NoOnlinePlayerAvailableDialog(final LudoGame game) {
        super(game.fb46, Color.WHITE);
        this.game = game;

        Image bg = new Image(game.skin.getDrawable("exit-box"));
        bg.setPosition(360, 640, Align.center);
        addActor(bg);

        Label label = new Label("No Online Players Available Right Now. Play With Server", new Label.LabelStyle(game.s34, Color.WHITE));
        // Wrapping needs a fixed width; 80% of the background keeps the lines inside its frame.
        label.setWidth(bg.getWidth() * .8f);
        label.setWrap(true);
        label.setAlignment(Align.center);
        // Centred 60 units above the dialog's 640 centre, leaving room for the buttons below.
        label.setPosition(360, 700, Align.center);
        addActor(label);

        Image no = new Image(game.skin.getDrawable("no"));
        // Both buttons are centred 60 units above the background's bottom edge, one to the left of
        // the 360 centre and one to the right.
        no.setPosition(230, bg.getY() + 60, Align.center);
        addActor(no);

        Image yes = new Image(game.skin.getDrawable("yes"));
        yes.setPosition(480, bg.getY() + 60, Align.center);
        addActor(yes);

        no.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                event.handle();
                // Reuses the back handling, so no plays the click sound and hides the dialog
                // before the screen change below.
                onBackPressed();
                if(game.getScreen() instanceof GameScreen){
                    game.tweenManager.killAll();
                    game.setScreen(game.getHomeScreen());
                } else {
                    game.showInterstitialAd();
                }
            }
        });

        yes.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                event.handle();
                SoundManager.click();
                hide();
                // Bot play starts half a second after hide is called.
                game.doAfterDelay(0.5f, new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        if(game.getScreen() instanceof GameScreen){
                            GameScreen gameScreen = (GameScreen) game.getScreen();
                            // Only networked game modes are switched; in other modes and screens
                            // yes just closes the dialog.
                            if (gameScreen.getMode() == Mode.ONLINE || gameScreen.getMode() == Mode.FACEBOOK) {
                                gameScreen.playWithBot();
                            }
                        }
                    }
                });
            }
        });
    }

    private void drawBackground(Batch batch, ShapeRenderer shapeRenderer, float parentAlpha) {
        batch.end();
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        shapeRenderer.setProjectionMatrix(game.camera.combined);
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        shapeRenderer.setColor(Color.BLACK);
        // The overlay alpha follows the dialog's fade up to a cap of 0.7.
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
