/*
 * Starts the Android launch from scratch and checks that the first frame shows the loading screen
 * and that, once loading ends, home shows with the asset manager at full progress and the atlas,
 * font, skin sprite and sounds ready.
 */
package com.belvazo.ludo;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.belvazo.ludo.screens.HomeScreen;
import com.belvazo.ludo.screens.LoadingScreen;
import com.belvazo.ludo.sound.SoundManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void androidStartLoadsEveryAssetAndShowsHome() {
        Host host = Host.start();
        host.frame();
        assertTrue(host.screen() instanceof LoadingScreen);
        host.loadHome();
        assertTrue(host.screen() instanceof HomeScreen);
        assertEquals(1f, host.game.manager.getProgress(), 0f);
        assertNotNull(host.game.manager.get("graphics/graphics.atlas", TextureAtlas.class));
        assertNotNull(host.game.fb46);
        assertNotNull(host.game.skin.getSprite("ludo"));
        // Playing a sound after loading checks the sound assets are usable; the test fails only if
        // this throws.
        SoundManager.hintsWrongSound();
    }
}
