/*
 * Builds a modal notice, on the MyDialog base, for a missing connection: a centred background
 * image, a close cross at its top-right corner and, only when a TryAgainListener is supplied, a
 * try-again button near its bottom. The cross leaves a running game for the home screen and then
 * hides the dialog. The try-again button passes the dialog itself to the listener, which decides
 * whether to hide it. drawBackground dims a 720 by 1280 area in black by ending the sprite batch,
 * filling with a ShapeRenderer and restarting the batch.
 */
package com.belvazo.ludo.dialog;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.belvazo.ludo.LudoGame;
import com.belvazo.ludo.screens.GameScreen;
import com.belvazo.ludo.screens.Mode;
import com.belvazo.ludo.sound.SoundManager;

public class NoInternetDialog extends MyDialog {

    /**
     * Kept so drawBackground can use the game's camera projection.
     */
    private LudoGame game;

    public NoInternetDialog(final LudoGame game, final TryAgainListener listener) {
        super(game.fb46, Color.WHITE);
        this.game = game;

        Image bg = new Image(game.skin.getDrawable("no_inetrnet"));
        // 360, 640 is the centre of the 720 by 1280 area that drawBackground covers; the cross and
        // button are placed from this image's edges.
        bg.setPosition(360, 640, Align.center);
        addActor(bg);

        Image cross = new Image(game.skin.getDrawable("cross"));
        // Centres the cross 20 units in from the background's top-right corner, so it sits over
        // the frame's edge.
        cross.setPosition(bg.getRight() - 20, bg.getTop() - 20, Align.center);
        addActor(cross);

        cross.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Marks the click as handled for the stage before any other work.
                event.handle();
                SoundManager.click();
                // A screen change happens only while a GameScreen is current; on any other screen
                // the cross just hides the dialog.
                if (game.getScreen() instanceof GameScreen) {
                    GameScreen gameScreen = (GameScreen) game.getScreen();
                    // Running tweens are killed before the screen switch.
                    game.tweenManager.killAll();
                    game.setScreen(game.getHomeScreen());

                    // gameScreen was captured before setScreen, so its mode is still readable
                    // here: ONLINE and FACEBOOK games leave the game, and all other modes show a
                    // video ad instead.
                    if(gameScreen.getMode() == Mode.ONLINE || gameScreen.getMode() == Mode.FACEBOOK){
                        game.leaveGame();
                    } else {
                        game.showVideoAds();
                    }
                }
                hide();
            }
        });

        // Without a listener no try-again button is added, leaving the cross as the only way out.
        if (listener != null) {
            Image tryAgain = new Image(game.skin.getDrawable("try_again"));
            // The y value puts the button's bottom edge 30 units above the background's bottom
            // edge.
            tryAgain.setPosition(360, bg.getY() + 30 + tryAgain.getHeight() / 2, Align.center);
            addActor(tryAgain);

            tryAgain.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    event.handle();
                    SoundManager.click();
                    // The dialog is passed on so the listener can hide it itself; this dialog does
                    // not hide on its own here.
                    if (listener != null) {
                        listener.tryAgain(NoInternetDialog.this);
                    } else {
                        hide();
                    }
                }
            });
        }

    }

    public interface TryAgainListener {
        void tryAgain(NoInternetDialog dialog);
    }

    private void drawBackground(Batch batch, ShapeRenderer shapeRenderer, float parentAlpha) {
        // The batch is ended before the ShapeRenderer begins and is begun again afterwards, so the
        // caller gets the batch back open.
        batch.end();
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        shapeRenderer.setProjectionMatrix(game.camera.combined);
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        shapeRenderer.setColor(Color.BLACK);
        // The overlay fades with the dialog but is capped: parentAlpha 1 gives 0.7, while 0.4
        // stays 0.4.
        shapeRenderer.getColor().a = Math.min(parentAlpha, 0.7f);
        shapeRenderer.rect(getX(), getX(), 720, 1280);
        shapeRenderer.end();
        batch.begin();
    }
}
