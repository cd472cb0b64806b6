/*
 * Draws a flat progress bar with ShapeRenderer: a background track plus a foreground fill sized by
 * progress out of 100. The fill grows left to right, or bottom to top when vertical. Callers set
 * position, size and progress, then call draw each frame while a batch is active. They must call
 * dispose to free the renderer this object owns.
 */
package com.belvazo.ludo.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

public class ProgressBar {

    private float width = 100;
    private float height = 5f;
    private float x, y;
    private float progress;
    private ShapeRenderer renderer = new ShapeRenderer();
    /**
     * The foreground is a private copy that its setter changes in place. A null background means
     * no track is drawn.
     */
    private Color foregroundColor = new Color(Color.RED), backgroundColor = new Color(Color.GRAY);
    private float w;
    private boolean isVertical;

    public ProgressBar() {
        renderer.setColor(foregroundColor);
    }

    /**
     * null is rejected with a message, and the previous colour is kept.
     */
    public void setForegroundColor(Color c) {
        if (c == null) {
            System.err.println("color can't be null or empty.");
        } else
            foregroundColor.set(c);
    }

    public void setBackgroundColor(Color c) {
        // Passing null removes the track, so only the fill is drawn.
        if (c == null) backgroundColor = null;
        else backgroundColor = new Color(c);
    }

    /**
     * Values above 100 are cut to 100, so the fill never passes the end of the track.
     */
    public void setProgress(float val) {
        this.progress = val;
        if (progress > 100)
            progress = 100;
    }

    public float getProgress() {
        return progress;
    }

    public void setWidth(float maxWidth) {
        width = maxWidth;
    }

    public void setThickness(float thickness) {
        height = thickness;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void draw(Batch batch, Camera camera) {
        // The batch is paused around the shape drawing and restarted for the caller, so it must be
        // active on entry.
        batch.end();
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        renderer.setProjectionMatrix(camera.combined);
        renderer.begin(ShapeRenderer.ShapeType.Filled);
        if (!isVertical) {
            // Fill length scales with progress: width 100 and progress 40 give a 40-unit fill.
            w = (width * (progress / 100f));
            if (backgroundColor != null) {
                renderer.setColor(backgroundColor);
                renderer.rect(x, y, width, height);
            }
            renderer.setColor(foregroundColor);
            renderer.rect(x, y, w, height);
        } else {
            // When vertical, the fill grows upward from y and scales height instead: height 50 and
            // progress 40 give a fill 20 high.
            w = (height * (progress / 100f));
            if (backgroundColor != null) {
                renderer.setColor(backgroundColor);
                renderer.rect(x, y, width, height);
            }
            renderer.setColor(foregroundColor);
            renderer.rect(x, y, width, w);
        }
        renderer.end();
        batch.begin();
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public void dispose() {
        renderer.dispose();
    }

    public void setVertical(boolean b) {
        isVertical = b;
    }
}
