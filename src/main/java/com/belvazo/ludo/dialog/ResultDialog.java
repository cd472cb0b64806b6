/*
 * Shows the end-of-game results from a map of finishing place to Tray. The winner at place 1
 * appears with name and image under a crown with spinning rays, and later places are listed as
 * Strip rows. The buttons depend on the mode read at construction: ANDROID, NORMAL and
 * ONLINE_SERVER get only a centred restart button, and other modes only a centred home button.
 * Each button animates, hides the dialog and, half a second later, logs an event and either
 * restarts the game screen or returns home, leaving networked games. show and hide always use
 * half-second alpha fades, and every hide also requests an interstitial ad.
 */
package com.belvazo.ludo.dialog;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.belvazo.ludo.LudoGame;
import com.belvazo.ludo.model.Tray;
import com.belvazo.ludo.screens.GameScreen;
import com.belvazo.ludo.screens.Mode;
import com.belvazo.ludo.sound.SoundManager;

import java.util.HashMap;

public class ResultDialog extends MyDialog {

    private LudoGame game;

    public ResultDialog(final LudoGame game, HashMap<Integer, Tray> rank) {
        super(game.ar21, Color.WHITE);
        this.game = game;

        Image bg = new Image(game.skin.getDrawable("win-box"));
        bg.setPosition(360, 640, Align.center);
        addActor(bg);

        Image result = new Image(game.skin.getDrawable("result"));
        // Places the title's top edge 50 units below the background's top.
        result.setPosition(360, bg.getTop() - 50 - result.getHeight() / 2, Align.center);
        addActor(result);

        // The rays sprite is rotated by one degree each time the crown below is drawn, so its
        // angle builds up frame by frame.
        final Sprite rays = game.skin.getSprite("sun-rays");
        rays.setOriginCenter();
        // Draws the rays centred on this crown before the crown itself, so the crown lands on top;
        // the rays fade with the dialog through parentAlpha.
        Image crown2 = new Image(game.skin.getDrawable("crown-2")) {
            @Override
            public void draw(Batch batch, float parentAlpha) {
                rays.setPosition(getX() + getWidth() / 2 - rays.getWidth() / 2,
                        getY() + getHeight() / 2 - rays.getHeight() / 2);
                // At 60 draws a second this is one full turn every 6 seconds.
                rays.rotate(1f);
                rays.setAlpha(parentAlpha);
                rays.draw(batch);
                super.draw(batch, parentAlpha);
            }
        };
        crown2.setPosition(360, bg.getTop() - 350, Align.center);
        addActor(crown2);

        // Needs at least two entries; with fewer, no winner name, image or strips are added and
        // only the crowns and buttons show.
        if (rank != null && rank.size() >= 2) {
            Table table = new Table();
            // A 655 by 420 table with content aligned to its top, so strips stack downwards from
            // its upper edge.
            table.setSize(700 - 45, 440 - 20);
            table.align(Align.top);

            // Place 1 is read as the winner and shown apart from the strips.
            Tray tray = rank.get(1);
            Label.LabelStyle style = new Label.LabelStyle(game.s34, Color.WHITE);
            Label label = new Label(tray.getPlayerName(), style);
            // The label's bottom edge sits 10 units above crown-2's top.
            label.setPosition(360, crown2.getTop() + 10 + label.getHeight() / 2, Align.center);

            Image image = new Image(tray.getPlayerImage());
            image.setSize(150, 150);
            image.setPosition(360, bg.getTop() - 280, Align.center);

            // Actors added later draw over earlier ones, so crown-1, added below, covers the parts
            // of crown-2 and the winner image that it overlaps.
            addActor(image);
            addActor(label);

            // the winner is shown under the crown, the other places as strips
            for (int i = 1; i < rank.size(); i++) {
                // i runs 1 to size - 1 and reads places 2 to size; e.g. four entries give places
                // 2, 3 and 4. A missing place, or a tray without a player id, is skipped, so no
                // empty row is added.
                tray = rank.get(i + 1);
                if (tray != null && tray.getPlayerId() != null) {
                    Strip strip = new Strip(game.skin.getDrawable("black-strip"), tray.getPlayerImage(), tray.getPlayerName(), i + 1);
                    table.add(strip).width(strip.getWidth()).height(strip.getHeight()).pad(10);
                    table.row();
                }
            }

            // The table is centred at y 470, below the winner and crowns.
            table.setPosition(360, 470, Align.center);
            addActor(table);
        }

        Image crown = new Image(game.skin.getDrawable("crown-1"));
        crown.setPosition(360, bg.getTop() - 350, Align.center);
        addActor(crown);

        // The mode chooses the button layout once here; the handlers read it again when they run.
        final Mode playMode = game.getGameScreen().getMode();

        Image home = new Image(game.skin.getDrawable("home"));
        home.setPosition(180, bg.getY() + 50 + home.getHeight() / 2, Align.center);
        addActor(home);
        home.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                event.handle();
                SoundManager.click();
                // The button's animation runs first, and hiding and the delayed work start in its
                // Runnable.
                game.animate(event.getTarget(), new Runnable() {
                    @Override
                    public void run() {
                        hide();
                        game.doAfterDelay(0.5f, new TweenCallback() {
                            @Override
                            public void onEvent(int type, BaseTween<?> source) {
                                GameScreen gameScreen = game.getGameScreen();
                                Mode mode = gameScreen.getMode();
                                game.logEvent("GAME_CLOSED_WHILE_COMPLETE_IN_" + mode + "_MODE_WITH_" + gameScreen.getNoOfPlayer() + "_PLAYER", true);
                                game.tweenManager.killAll();
                                game.setScreen(game.getHomeScreen());
                                // ONLINE, FACEBOOK and ONLINE_SERVER leave the game after the
                                // switch to the home screen.
                                if (mode == Mode.ONLINE || mode == Mode.FACEBOOK || mode == Mode.ONLINE_SERVER) {
                                    game.leaveGame();
                                }
                                game.showInterstitialAd();
                            }
                        });
                    }
                });
            }
        });

        // These modes swap home for restart: home is removed and restart takes the centre slot,
        // using home's height so both buttons would share one baseline.
        if(playMode == Mode.ANDROID || playMode == Mode.NORMAL || playMode == Mode.ONLINE_SERVER){
            home.remove();
            Image image = new Image(game.skin.getDrawable("restart"));
            image.setPosition(360, bg.getY() + 50 + home.getHeight() / 2, Align.center);
            addActor(image);

            image.addListener(new ClickListener(){
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    event.handle();
                    game.animate(event.getTarget(), new Runnable() {
                        @Override
                        public void run() {
                            hide();
                            game.doAfterDelay(0.5f, new TweenCallback() {
                                @Override
                                public void onEvent(int type, BaseTween<?> source) {
                                    GameScreen gameScreen = game.getGameScreen();
                                    Mode mode = gameScreen.getMode();
                                    game.logEvent("GAME_RESTARTED_IN_" + mode + "_MODE_WITH_" + gameScreen.getNoOfPlayer() + "_PLAYER", true);
                                    // The game screen restarts in place, with no screen switch.
                                    gameScreen.restart();
                                    game.showInterstitialAd();
                                }
                            });
                        }
                    });
                }
            });
        } else {
            // Otherwise home stays the only button and moves from x 180 to the centre.
            home.setPosition(360, bg.getY() + 50 + home.getHeight() / 2, Align.center);
        }
    }

    private void drawBackground(Batch batch, ShapeRenderer shapeRenderer) {
        batch.end();
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        shapeRenderer.setProjectionMatrix(game.camera.combined);
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        shapeRenderer.setColor(Color.BLACK);
        // Unlike the other dialogs, the overlay alpha here is a fixed 0.7 that ignores the fade.
        shapeRenderer.getColor().a = 0.7f;
        shapeRenderer.rect(getX(), getX(), 720, 1280);
        shapeRenderer.end();
        batch.begin();
    }

    @Override
    protected void onBackPressed() {
        hide();
        if(game.getScreen() instanceof GameScreen) {
            GameScreen gameScreen = game.getGameScreen();
            Mode mode = gameScreen.getMode();

            if(mode == Mode.FACEBOOK || mode == Mode.ONLINE) {
                game.logEvent("GAME_CLOSED_WHILE_COMPLETE_IN_" + mode + "_MODE_WITH_" + gameScreen.getNoOfPlayer() + "_PLAYER", true);
                game.tweenManager.killAll();
                game.setScreen(game.getHomeScreen());
                game.leaveGame();
            } else {
                game.logEvent("GAME_RESTARTED_IN_" + mode + "_MODE_WITH_" + gameScreen.getNoOfPlayer() + "_PLAYER", true);
                gameScreen.restart();
            }

            game.showInterstitialAd();
        }
    }

    @Override
    public MyDialog show(Stage parent, Action action) {
        // Alpha starts at 0 so the fade has a visible start; the passed action is replaced by a
        // 0.5 s fade to full opacity.
        getColor().a = 0;
        return super.show(parent, Actions.alpha(1, .5f));
    }

    @Override
    public void hide(Action action) {
        // Every hide, from a button or from back, fades out over 0.5 s and also requests an
        // interstitial ad.
        super.hide(Actions.alpha(0, .5f));
        game.showInterstitialAd();
    }

    /**
     * Inner class so it can use the game's fonts; it lays out one result row with the avatar at
     * the left, the name after it and the place text at the right edge.
     */
    class Strip extends Table {

        public Strip(Drawable bg, Sprite playerImage, String playerName, Integer rank) {
            Image bgImage = new Image(bg);
            // The strip takes the background drawable's size, and all later positions are measured
            // from it.
            setSize(bgImage.getWidth(), bgImage.getHeight());
            addActor(bgImage);

            Image playerImageView = new Image(playerImage);
            // The avatar is square at 90% of the strip height and centred half a height in, so its
            // margins on the left, top and bottom are equal.
            playerImageView.setSize(getHeight() * .9f, getHeight() * .9f);
            playerImageView.setPosition(getHeight() / 2, getHeight() / 2, Align.center);
            addActor(playerImageView);

            Label name = new Label(playerName, new Label.LabelStyle(game.s34, Color.WHITE));
            // The name starts 20 units after the avatar and is centred vertically by taking half
            // of the spare height.
            name.setPosition(playerImageView.getRight() + 20, (getHeight() - name.getHeight()) / 2);
            addActor(name);

            Label rankLabel = new Label(getRank(rank), new Label.LabelStyle(game.sk77, Color.WHITE));
            // Placed while the strip's x is still 0, so getRight equals its width and the label
            // ends 20 units before the right edge.
            rankLabel.setPosition(getRight() - 20 - rankLabel.getWidth(), (getHeight() - rankLabel.getHeight()) / 2);
            addActor(rankLabel);
        }

        /**
         * Turns places 2 to 4 into ordinal text; any other number, e.g. 5, is shown as plain
         * digits such as "5".
         */
        private String getRank(Integer rank) {
            String s;
            switch (rank) {
                case 2:
                    s = "2nd";
                    break;
                case 3:
                    s = "3rd";
                    break;
                case 4:
                    s = "4th";
                    break;
                default:
                    s = rank + "";
                    break;
            }
            return s;
        }
    }
}
