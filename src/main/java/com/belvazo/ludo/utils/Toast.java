package com.belvazo.ludo.utils;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.TimeUtils;

/**
 * A short message drawn over the game near the bottom of the 720x1280 world, in white on a dark
 * box. A new toast replaces the one showing. Nothing is drawn until a font is set.
 */
public class Toast {

    private static BitmapFont font;
    private static Texture box;
    private static Toast current;

    private final String text;
    private final long duration;
    private long shownAt;

    private Toast(String text, long duration) {
        this.text = text;
        this.duration = duration;
    }

    public static Toast makeText(String text, long millis) {
        return new Toast(text, millis);
    }

    public static void setDefaultFont(BitmapFont defaultFont) {
        font = defaultFont;
    }

    public void show() {
        shownAt = TimeUtils.millis();
        current = this;
    }

    /**
     * Must be called inside an open batch, once per frame.
     */
    public static void update(Batch batch) {
        Toast toast = current;
        if (toast == null || font == null) {
            return;
        }
        if (TimeUtils.timeSinceMillis(toast.shownAt) > toast.duration) {
            current = null;
            return;
        }
        if (box == null) {
            Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pixmap.setColor(Color.WHITE);
            pixmap.fill();
            box = new Texture(pixmap);
            pixmap.dispose();
        }
        GlyphLayout layout = new GlyphLayout(font, toast.text, Color.WHITE, 600, Align.center, true);
        float y = 200;
        Color old = batch.getColor().cpy();
        batch.setColor(0, 0, 0, 0.75f);
        batch.draw(box, 360 - layout.width / 2 - 20, y - layout.height - 15, layout.width + 40, layout.height + 30);
        batch.setColor(old);
        font.draw(batch, layout, 60, y);
    }
}
