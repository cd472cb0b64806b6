/*
 * Edits the local player's profile: a name field tied to player 1's name, a preview of the chosen
 * avatar and a grid of eight avatar images. Typing writes the trimmed text straight to the game,
 * and input that reaches 15 characters is undone by restoring the stored name. Losing focus with a
 * blank field resets the name to "Player 1". A click on a grid image stores its number as the
 * selected image, refreshes the preview and, when the home screen is current, asks it to reload
 * its player image. Each grid image compares its name with the stored selection on every draw, so
 * the highlight follows the game's state rather than a local flag.
 */
package com.belvazo.ludo.dialog;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.utils.Align;
import com.belvazo.ludo.LudoGame;
import com.belvazo.ludo.screens.HomeScreen;
import com.belvazo.ludo.sound.SoundManager;

public class ProfileDialog extends MyDialog {

    private LudoGame game;
    private final Image cross;

    public ProfileDialog(final LudoGame game) {
        super(game.fb46, Color.WHITE);
        this.game = game;

        Image bg = new Image(game.skin.getDrawable("win-box"));
        bg.setPosition(360, 640, Align.center);
        addActor(bg);

        cross = new Image(game.skin.getDrawable("cross"));
        // The cross is centred 50 units in from the background's right edge and 35 below its top.
        cross.setPosition(bg.getRight() - 50, bg.getTop() - 35, Align.center);
        addActor(cross);

        cross.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                event.handle();
                onBackPressed();
            }
        });

        // Avatar drawables are named by number plus "p", so selected image 3 maps to "3p"; the
        // grid uses the same scheme.
        final Image playerImage = new Image(game.skin.getDrawable(game.getSelectedImg() + "p"));
        playerImage.setPosition(360, 800, Align.center);
        addActor(playerImage);

        // The field starts with player 1's stored name; cursor and name-box drawables give its
        // cursor and background, and no selection drawable is set.
        final TextField textField = new TextField(game.getPlayerName(1), new TextField.TextFieldStyle(game.s34, Color.WHITE, game.skin.getDrawable("cursor"), null, game.skin.getDrawable("name-box")));
        textField.setWidth(400);
        textField.setAlignment(Align.center);
        // Inner padding of 20 on each side keeps the text off the name box's edges.
        textField.getStyle().background.setLeftWidth(20);
        textField.getStyle().background.setRightWidth(20);
        textField.setPosition(360, 500, Align.center);
        addActor(textField);
        textField.setTextFieldListener(new TextField.TextFieldListener() {
            @Override
            public void keyTyped(TextField textField, char c) {
                // Checked after each key: a 14-character text is accepted, but reaching 15 puts
                // back the last stored name and moves the cursor to its end, so accepted names
                // stay below 15 characters.
                if (textField.getText().length() < 15) {
                    // The game gets the trimmed text, so the field can show leading or trailing
                    // spaces that the stored name lacks.
                    game.setPlayerName(1, textField.getText().trim());
                } else {
                    textField.setText(game.getPlayerName(1));
                    textField.setCursorPosition(textField.getText().length());
                }
            }
        });
        textField.addListener(new FocusListener() {
            @Override
            public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                event.handle();
                // Only on focus loss is a blank or all-space name replaced, in both the field and
                // the game, so an empty name does not outlast editing.
                if (!focused) {
                    TextField t = (TextField) actor;
                    if (t.getText().trim().length() == 0) {
                        t.setText("Player 1");
                        game.setPlayerName(1, "Player 1");
                    }
                }
            }
        });

        // Overlay drawn on top of whichever grid image matches the selection.
        final Drawable selected = game.skin.getDrawable("img_select");

        Table table = new Table();
        // i runs 1 to 8 and a row break follows 4 and 8, giving two rows of four.
        for (int i = 1; i < 9; i++) {
            Image image = new Image(game.skin.getDrawable(i + "p")) {
                @Override
                public void draw(Batch batch, float parentAlpha) {
                    super.draw(batch, parentAlpha);
                    // The image's name holds its number as text; e.g. image "3" is highlighted
                    // while getSelectedImg returns 3.
                    if (getName().equals("" + game.getSelectedImg())) {
                        selected.draw(batch, getX(), getY(), getWidth(), getHeight());
                    }
                }
            };
            // setName is how the click handler later learns which avatar was hit.
            image.setName("" + i);
            // Each cell is 130 by 130 with 10 units of padding on each side.
            table.add(image).width(130).height(130).pad(10);
            if (i % 4 == 0) {
                table.row();
            }
        }
        table.setPosition(360, 300, Align.center);
        addActor(table);

        // One listener on the table serves all eight images; the event target tells which one was
        // clicked.
        table.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                event.handle();
                SoundManager.click();
                Actor target = event.getTarget();
                // Only an Image target changes the selection, and its name is parsed back to the
                // number set above.
                if (target instanceof Image) {
                    game.setSelectedImg(Integer.parseInt(target.getName()));
                }
                // The preview and home screen refresh from the game's stored selection, not from
                // the clicked target.
                playerImage.setDrawable(game.skin.getDrawable(game.getSelectedImg() + "p"));
                if(game.getScreen() instanceof HomeScreen){
                    ((HomeScreen) game.getScreen()).initPlayerImage();
                }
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
        shapeRenderer.getColor().a = Math.min(parentAlpha, 0.7f);
        shapeRenderer.rect(getX(), getX(), 720, 1280);
        shapeRenderer.end();
        batch.begin();
    }
    @Override
    protected void onBackPressed() {
        // Runs the base back handling first, then plays the click sound and hides; the cross also
        // routes here.
        super.onBackPressed();
        SoundManager.click();
        hide();
    }
}
