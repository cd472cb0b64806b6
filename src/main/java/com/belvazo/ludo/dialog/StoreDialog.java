/*
 * Shows a store box with a COIN BUY title and a close cross; clicking the cross runs the same path
 * as the back key, which plays a click and hides the dialog.
 */
package com.belvazo.ludo.dialog;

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
import com.belvazo.ludo.sound.SoundManager;

public class StoreDialog extends MyDialog {
    private LudoGame game;

    public StoreDialog(LudoGame game) {
        super(game.fb46, Color.WHITE);
        this.game = game;
        Image image = new Image(game.skin.getDrawable("win-box"));
        image.setPosition(360, 640, Align.center);
        addActor(image);

        Image cross = new Image(game.skin.getDrawable("cross"));
        // Centers the cross 50 units left of the box's right edge and 35 below its top.
        cross.setPosition(image.getRight() - 50, image.getTop() - 35, Align.center);
        addActor(cross);
        cross.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                event.handle();
                onBackPressed();
            }
        });

        Label label = new Label("COIN BUY", new Label.LabelStyle(game.sk77, Color.WHITE));
        // Centering at 50 plus half the label height below the box top puts the label's top edge
        // exactly 50 below it.
        label.setPosition(360, image.getTop() - 50 - label.getHeight() / 2, Align.center);
        addActor(label);

    }


    private void drawBackground(Batch batch, ShapeRenderer shapeRenderer, float parentAlpha) {
        // Ends the batch so the ShapeRenderer can draw a black fill at no more than 0.7 alpha,
        // then restarts it for the caller.
        batch.end();
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        shapeRenderer.setProjectionMatrix(game.camera.combined);
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        shapeRenderer.setColor(Color.BLACK);
        shapeRenderer.getColor().a = Math.min(parentAlpha, .7f);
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
