/*
 * Loads the game's fonts, sounds, atlas and dice textures through game.manager while drawing the
 * logo over a vertical progress bar, then hands off to the home screen. The first render only
 * queues the loads, and each later render lets the manager load more and updates the bar. On the
 * first frame where loading is complete it fills game.skin and the font fields, switches screens
 * and starts sound, the app rater and banner ads.
 */
package com.belvazo.ludo.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.MusicLoader;
import com.badlogic.gdx.assets.loaders.SoundLoader;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.belvazo.ludo.LudoGame;
import com.belvazo.ludo.sound.SoundManager;
import com.belvazo.ludo.utils.ProgressBar;
import com.belvazo.ludo.utils.Toast;

public class LoadingScreen implements ScreenHandler {

	/**
	 * isLoadingInitialized limits the queuing to the first render; isCalled makes the hand-off run
	 * once even though update keeps reporting completion.
	 */
	private boolean isLoadingInitialized, isCalled;
	private Texture logo;
	private ProgressBar progressBar;
	private LudoGame game;

	public LoadingScreen(LudoGame game) {
		this.game = game;
		// Loaded directly, not through the manager, so it can be drawn before anything is queued;
		// dispose frees it along with the bar.
		logo = new Texture(Gdx.files.internal("logo.png"));
		logo.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		progressBar = new ProgressBar();
		progressBar.setForegroundColor(Color.valueOf("ffca08"));
		progressBar.setVertical(true);
		// Width and thickness match the logo, so the bar fills the area the logo is drawn over.
		progressBar.setWidth(logo.getWidth());
		progressBar.setThickness(logo.getHeight());
	}

	@Override
	public void dispose() {
		progressBar.dispose();
		logo.dispose();
	}

	@Override
	public void hide() {
	}

	@Override
	public void pause() {
	}

	@Override
	public void render(float delta) {
		if (!isLoadingInitialized) {
			isLoadingInitialized = true;
			initSpriteLoading();
			initFontLoading();
		} else {
			// getProgress runs from 0 to 1, so 0.35 shows as 35 on the bar.
			progressBar.setProgress(game.manager.getProgress() * 100);
			// update loads part of the queue and returns true once everything is loaded.
			if (game.manager.update() && !isCalled) {
				isCalled = true;
				// Skin and fonts are filled before the switch because HomeScreen reads sprites
				// from game.skin and draws text with game.s34; SoundManager.init follows once the
				// sounds are loaded.
				initSprite();
				initFont();
				game.setScreen(game.getHomeScreen());
				SoundManager.init();
				SoundManager.homeMusic();
				game.launchAppRater(false);
				game.showBannerAds();
			}
			// Re-centred on the logo every frame, replacing the y set in show.
			progressBar.setPosition((LudoGame.WIDTH - logo.getWidth()) / 2f,
					(LudoGame.HEIGHT - logo.getHeight()) / 2f);
			progressBar.draw(game.batch, game.camera);
		}
		// Drawn last so the logo sits on top of the bar; on the first frame it is the only thing
		// drawn.
		game.batch.draw(logo, (LudoGame.WIDTH - logo.getWidth()) / 2f,
				(LudoGame.HEIGHT - logo.getHeight()) / 2f);
	
	}

	private void initFont() {
		AssetManager manager = game.manager;
		// Each key must match a path queued in initFontLoading; Toast gets the arial font as its
		// default.
		game.fb66 = manager.get("font/fb66.ttf", BitmapFont.class);
		game.fb64 = manager.get("font/fb64.ttf", BitmapFont.class);
		game.fb49 = manager.get("font/fb49.ttf", BitmapFont.class);
		game.fb86 = manager.get("font/fb86.ttf", BitmapFont.class);
		game.fb82 = manager.get("font/fb82.ttf", BitmapFont.class);
		game.fb46 = manager.get("font/fb46.ttf", BitmapFont.class);
		game.s34 = manager.get("font/s34.ttf", BitmapFont.class);
		game.sk30 = manager.get("font/sk30.ttf", BitmapFont.class);
		game.sk77 = manager.get("font/sk77.ttf", BitmapFont.class);
		game.ar21 = manager.get("font/arial.ttf", BitmapFont.class);
		Toast
				.setDefaultFont(manager.get("font/arial.ttf", BitmapFont.class));
	}

	private void initSprite() {
		AssetManager manager = game.manager;
		TextureAtlas ta = manager.get("graphics/graphics.atlas",
				TextureAtlas.class);
		// Atlas pages and dice textures get linear filtering, and each dice texture joins the skin
		// as dice1 to dice4 so it can be looked up by name like atlas regions.
		game.skin = new Skin(ta);
		for (Texture t : ta.getTextures())
			t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		Texture tex = manager.get("graphics/dice1.png", Texture.class);
		tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		game.skin.add("dice1", tex);

		tex = manager.get("graphics/dice2.png", Texture.class);
		tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		game.skin.add("dice2", tex);

		tex = manager.get("graphics/dice3.png", Texture.class);
		tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		game.skin.add("dice3", tex);

		tex = manager.get("graphics/dice4.png", Texture.class);
		tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		game.skin.add("dice4", tex);
	}

	private void initFontLoading() {
		AssetManager manager = game.manager;
		FileHandleResolver resolver = new InternalFileHandleResolver();
		// Besides fonts, this registers Sound and Music loaders on internal files and queues the
		// sound effects and the one Music track.
		game.manager.setLoader(Sound.class, new SoundLoader(resolver));
		game.manager.setLoader(Music.class, new MusicLoader(resolver));
		manager.load("font/fb66.ttf", BitmapFont.class);
		manager.load("font/fb64.ttf", BitmapFont.class);
		manager.load("font/fb49.ttf", BitmapFont.class);
		manager.load("font/fb86.ttf", BitmapFont.class);
		manager.load("font/fb82.ttf", BitmapFont.class);
		manager.load("font/fb46.ttf", BitmapFont.class);
		manager.load("font/s34.ttf", BitmapFont.class);
		manager.load("font/sk30.ttf", BitmapFont.class);
		manager.load("font/sk77.ttf", BitmapFont.class);
		manager.load("font/arial.ttf", BitmapFont.class);

		game.manager.load("sound/click.mp3", Sound.class);
		game.manager.load("sound/dice.mp3", Sound.class);
		game.manager.load("sound/goti-cut.mp3", Sound.class);
		game.manager.load("sound/token.mp3", Sound.class);
		game.manager.load("sound/game music sound.mp3", Music.class);
		game.manager.load("sound/winnin sound.mp3", Sound.class);
		game.manager.load("sound/atFort.mp3", Sound.class);
		game.manager.load("sound/warning.mp3", Sound.class);
	}

	private void initSpriteLoading() {
		AssetManager manager = game.manager;
		// Queues the graphics that initSprite reads back once update reports completion.
		manager.load("graphics/graphics.atlas", TextureAtlas.class);
		manager.load("graphics/dice1.png", Texture.class);
		manager.load("graphics/dice2.png", Texture.class);
		manager.load("graphics/dice3.png", Texture.class);
		manager.load("graphics/dice4.png", Texture.class);
	}

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void resume() {
	}

	@Override
	public void show() {
		game.hideBannerAds();
		progressBar.setPosition((LudoGame.WIDTH - logo.getWidth()) / 2f, 640);
	}

	@Override
	public boolean onBackPress() {
		// Back is not consumed while loading.
		return false;
	}

	@Override
	public boolean touchDown(float x, float y) {
		return false;
	}

	@Override
	public boolean touchUp(float x, float y) {
		return false;
	}

	@Override
	public boolean touchDragged(float x, float y) {
		return false;
	}

	@Override
	public boolean fling(float x, float y) {
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		return false;
	}

	@Override
	public boolean keyDown(int keycode) {
		return false;
	}

	@Override
	public boolean tap(float x, float y, int count) {
		return false;
	}
}
