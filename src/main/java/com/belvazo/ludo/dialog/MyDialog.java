/*
 * Dialogs are drawn as a full-size table that first fills its area with translucent black and then
 * draws its children on top. show adds the dialog to a stage and gives it keyboard focus so its
 * key listener hears the back key, fading it in by default; hide fades it out and then removes it.
 * Subclasses react to back by overriding onBackPressed, which does nothing here, and can change
 * the dimming through setBackgroundAlpha.
 */
package com.belvazo.ludo.dialog;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.belvazo.ludo.LudoGame;

/**
 * Base of the game's dialogs: a modal layer over the whole 720x1280 world. While shown it dims
 * what lies below, takes every touch that lands on it and, holding the keyboard focus, turns the
 * back key (escape on the desktop) into onBackPressed.
 */
public class MyDialog extends Table {

    /**
     * Upper bound for the dim's alpha; at 0.7 part of the screen below still shows through.
     */
    private float backgroundAlpha = 0.7f;

    public MyDialog() {
        setSize(720, 1280);
        setTouchable(Touchable.enabled);
        // Returning true from touchDown marks every touch as handled, so actors below never
        // receive it.
        addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                return true;
            }

            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                if (keycode == Keys.BACK || keycode == Keys.ESCAPE) {
                    onBackPressed();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The font and colour are ignored; this behaves like the no-argument constructor.
     */
    public MyDialog(BitmapFont font, Color color) {
        this();
    }

    public MyDialog show(Stage stage) {
        // Alpha is set to 0 first, so the 0.2 second fade starts from invisible.
        getColor().a = 0;
        return show(stage, Actions.alpha(1, 0.2f));
    }

    public MyDialog show(Stage stage, Action action) {
        stage.addActor(this);
        stage.setKeyboardFocus(this);
        // A null action leaves the dialog at whatever alpha it already has.
        if (action != null) {
            addAction(action);
        }
        return this;
    }

    public void hide() {
        hide(Actions.alpha(0, 0.2f));
    }

    public void hide(Action action) {
        // With no action the dialog is removed at once; otherwise removal waits until the action
        // ends.
        addAction(action == null ? Actions.removeActor() : Actions.sequence(action, Actions.removeActor()));
    }

    protected void onBackPressed() {
    }

    public void setBackgroundAlpha(float backgroundAlpha) {
        this.backgroundAlpha = backgroundAlpha;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // The renderer comes from the running LudoGame, so the dialog can only draw inside that
        // application.
        ShapeRenderer renderer = ((LudoGame) Gdx.app.getApplicationListener()).renderer;
        // The batch is ended before ShapeRenderer draws and begun again afterwards, so the
        // children land on top of the dim.
        batch.end();
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        renderer.setProjectionMatrix(batch.getProjectionMatrix());
        renderer.begin(ShapeRenderer.ShapeType.Filled);
        // The dim follows the fade but never passes backgroundAlpha: at a = 0.35 while showing it
        // is 0.35, and fully shown it is capped at 0.7.
        renderer.setColor(0, 0, 0, Math.min(parentAlpha * getColor().a, backgroundAlpha));
        renderer.rect(getX(), getY(), getWidth(), getHeight());
        renderer.end();
        batch.begin();
        super.draw(batch, parentAlpha);
    }
}
