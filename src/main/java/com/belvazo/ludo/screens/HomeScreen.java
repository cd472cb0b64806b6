/*
 * Draws the main menu and turns touches on its sprite buttons into actions: local games after a
 * color dialog, online or friends play, ad removal, sharing, rating, sound and music toggles and
 * the profile dialog. The constructor fetches sprites from game.skin and starts a staggered pop-in
 * of the four mode buttons. show places the fixed sprites and loads the player picture, and render
 * draws everything each frame while re-laying the bottom button row. In touchUp, the shared
 * isAnimating flag lets only one press run at a time, and its action fires in the callback passed
 * to game.animate.
 */
package com.belvazo.ludo.screens;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.utils.Align;
import com.belvazo.ludo.LudoGame;
import com.belvazo.ludo.dialog.ExitDialog;
import com.belvazo.ludo.dialog.NoInternetDialog;
import com.belvazo.ludo.dialog.ProfileDialog;
import com.belvazo.ludo.dialog.SelectColorDialog;
import com.belvazo.ludo.sound.SoundManager;
import com.belvazo.ludo.utils.SpriteAccessor;
import com.belvazo.ludo.utils.Util;

public class HomeScreen implements ScreenHandler {

	private Sprite bg;
	private Sprite title;
	private Sprite playerImg;
	private Sprite android, facebook;
	private Sprite online, normal;
	private Sprite noads;
	private Sprite share;
	private Sprite soundOn, soundOff;
	private Sprite musicOn, musicOff;
	private Sprite rate;

	private final Sprite coinChest, coinBar;
	private final Sprite playerNameBox, editIcon;
	private final Sprite whiteCircle;
	/**
	 * Set when a button press starts its animation and cleared in that animation's callback; while
	 * set, touchUp ignores every button.
	 */
	private boolean isAnimating;
	private LudoGame game;

	public HomeScreen(LudoGame game) {
		this.game = game;
		bg = game.skin.getSprite("bg");
		title = game.skin.getSprite("ludo-name");
		android = game.skin.getSprite("vs-android");
		facebook = game.skin.getSprite("fbfrnds");
		online = game.skin.getSprite("vsOnline");
		normal = game.skin.getSprite("normal-mode");
		noads = game.skin.getSprite("noads");
		share = game.skin.getSprite("share");
		soundOn = game.skin.getSprite("soundon");
		soundOff = game.skin.getSprite("sound-off-fs8");
		musicOn = game.skin.getSprite("music-on");
		musicOff = game.skin.getSprite("music-off");
		rate = game.skin.getSprite("rate-us");
		coinChest = game.skin.getSprite("coin-chest");
		coinBar = game.skin.getSprite("coin-bar");
		playerNameBox = game.skin.getSprite("name-bar");
		editIcon = game.skin.getSprite("edit");

		// Centre origins make the scale tweens in animate grow each mode button from its middle
		// rather than its corner.
		android.setOriginCenter();
		facebook.setOriginCenter();
		online.setOriginCenter();
		normal.setOriginCenter();

		// The columns sit on either side of x = 360 with an 80 px gap; with a 200 px wide sprite
		// the left button spans x 120 to 320 and the right one starts at 400.
		android.setPosition(360 - android.getWidth() - 40, 630);
		facebook.setPosition(360 + 40, 630);
		online.setPosition(360 - android.getWidth() - 40, 260);
		normal.setPosition(360 + 40, 260);
		whiteCircle = game.skin.getSprite("white_circle");
		animate();

	}

	int start = -270;
	int end = 90;

	private void animate() {
		final float animTime = 0.5f;
		// The first block snaps all four buttons to scale 0, then each grows to full size over 0.5
		// s with 0.1 s steps: facebook at 0, android at 0.1, normal at 0.2, online at 0.3, so the
		// last ends at 0.8 s. The timeline advances only as game.tweenManager is updated.
		Timeline.createSequence().beginParallel()
				.push(Tween.set(facebook, SpriteAccessor.SCALE_XY).target(0, 0))
				.push(Tween.set(android, SpriteAccessor.SCALE_XY).target(0, 0))
				.push(Tween.set(normal, SpriteAccessor.SCALE_XY).target(0, 0))
				.push(Tween.set(online, SpriteAccessor.SCALE_XY).target(0, 0))
				.end().beginParallel()
				.push(Tween.to(facebook, SpriteAccessor.SCALE_XY, animTime)
						.target(1, 1))
				.push(Tween.to(android, SpriteAccessor.SCALE_XY, animTime)
						.delay(0.1f).target(1, 1))
				.push(Tween.to(normal, SpriteAccessor.SCALE_XY, animTime)
						.delay(0.2f).target(1, 1))
				.push(Tween.to(online, SpriteAccessor.SCALE_XY, animTime)
						.delay(0.3f).target(1, 1)).end()
				.start(game.tweenManager);

	}

	@Override
	public void dispose() {
	}

	@Override
	public void hide() {
		// Pairs with showPlusOneButton in show, so that button is up only while this screen is
		// shown.
		game.hidePlusOneButton();
	}

	@Override
	public void pause() {
	}

	@Override
	public void render(float delta) {
		// Draw order is stacking order: later sprites cover earlier ones.
		bg.draw(game.batch);
		title.draw(game.batch);
		android.draw(game.batch);
		facebook.draw(game.batch);
		online.draw(game.batch);
		normal.draw(game.batch);
		share.draw(game.batch);
		noads.draw(game.batch);
		// Each on/off pair shares one position, and one image of each pair is drawn to mirror the
		// current setting.
		if (game.isSoundOn())
			soundOn.draw(game.batch);
		else
			soundOff.draw(game.batch);

		if (game.isMusicOn())
			musicOn.draw(game.batch);
		else
			musicOff.draw(game.batch);
		rate.draw(game.batch);
		playerNameBox.draw(game.batch);
		// playerImg stays null until initPlayerImage sets it, which when logged in happens later
		// through the download callback.
		if (playerImg != null) {
			playerImg.setPosition(playerNameBox.getX() - 92,
					playerNameBox.getY() - 25);
			playerImg.draw(game.batch);
		}

		// The circle uses the picture's offset and is drawn after it, so it frames the picture.
		whiteCircle.setPosition(playerNameBox.getX() - 92,
				playerNameBox.getY() - 25);
		whiteCircle.draw(game.batch);

		// Shown only when not logged in, the same condition under which touchUp opens the profile
		// dialog.
		if (!game.isLoggedIn()) {
			editIcon.setPosition(playerNameBox.getX() - 75,
					playerNameBox.getY() - 33);
			editIcon.draw(game.batch);
		}

		game.s34.setColor(Color.WHITE);
		String name = game.getPlayerName(1);
		// Draws at most the first seven characters, centred in the box width less 13 px, so
		// "Player123" shows as "Player1"; the y adds half the cap height to the box's middle.
		game.s34.draw(game.batch, name, playerNameBox.getX()+5, playerNameBox.getY()
				+ 2 + game.s34.getCapHeight() / 2 + playerNameBox.getHeight()
				/ 2, 0, name.length() > 7 ? 7 : name.length(),
				playerNameBox.getWidth() - 13, Align.center, false);

		// Re-laid every frame, so the bottom row sits at y = 130 while a banner shows and at 50
		// otherwise.
		if (game.isBannerAdsVisible())
			initButtonPosition(130);
		else
			initButtonPosition(50);
	}

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void resume() {
	}

	@Override
	public void show() {
		initPlayerImage();
		playerNameBox.setPosition(95, 1200);
		title.setPosition((LudoGame.WIDTH - title.getWidth()) / 2, 920);
		coinChest.setPosition(5, 1070);
		coinBar.setPosition(530, 1210);
		share.setPosition(630, 1190);
		// The banner offset applies here only on platforms other than WebGL and desktop; render
		// then picks the row from banner visibility alone.
		if (Gdx.app.getType() != Application.ApplicationType.WebGL
				&& Gdx.app.getType() != Application.ApplicationType.Desktop
				&& game.isBannerAdsVisible()) {
			initButtonPosition(130);
		} else
			initButtonPosition(50);
		game.showPlusOneButton();

	}

	/**
	 * Lays out noads, sound, music and rate left to right from x = 80 with 40 px gaps; with 100 px
	 * icons they land at 80, 220, 360 and 500.
	 */
	private void initButtonPosition(int yPos) {
		int gap = 40;
		noads.setPosition(80, yPos);
		soundOff.setPosition(noads.getX() + noads.getWidth() + gap,
				noads.getY());
		soundOn.setPosition(soundOff.getX(), soundOff.getY());
		musicOff.setPosition(soundOn.getX() + soundOn.getWidth() + gap,
				soundOn.getY());
		musicOn.setPosition(soundOn.getX() + soundOn.getWidth() + gap,
				soundOn.getY());
		rate.setPosition(musicOn.getX() + musicOn.getWidth() + gap,
				soundOn.getY());
		// Moving rate off screen on WebGL hides it and keeps its bounding box out of reach of
		// touches.
		if (Gdx.app.getType() == Application.ApplicationType.WebGL)
			rate.setX(-500);
	}

	@Override
	public boolean onBackPress() {
		SoundManager.click();
		// libGDX runs the runnable on the render thread before the next frame; returning true
		// consumes the back press.
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				new ExitDialog(game).show(game.stage);
			}
		});
		return true;
	}

	@Override
	public boolean touchDown(float x, float y) {
		return false;
	}

	@Override
	public boolean touchUp(final float x, final float y) {
		// Buttons are tested in this order and the first whose bounding box holds the point wins.
		if (!isAnimating && android.getBoundingRectangle().contains(x, y)) {
			SoundManager.click();
			isAnimating = true;
			game.animate(android, new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					isAnimating = false;
					// The chosen n is ignored: after 0.6 s the game starts in ANDROID mode with 1,
					// and the logged event always names 2 players.
					new SelectColorDialog(game, 1,
							new SelectColorDialog.SelectionListener() {
								@Override
								public void onSelectionDone(int n) {
									game.doAfterDelay(0.6f, new TweenCallback() {
										@Override
										public void onEvent(int type,
												BaseTween<?> source) {
											game.logEvent(
													"GAME_STARTED_IN_"
															+ Mode.ANDROID
															+ "_MODE_WITH_"
															+ 2 + "_PLAYER",
													true);
											GameScreen gameScreen = game
													.getGameScreen();
											gameScreen.setMode(Mode.ANDROID, 1);
											game.setScreen(gameScreen);
										}
									});
								}
							}).show(game.stage);
				}

			});
		} else if (!isAnimating && normal.getBoundingRectangle().contains(x, y)) {
			SoundManager.click();
			isAnimating = true;
			game.animate(normal, new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					isAnimating = false;
					// Here n from the dialog goes into both the logged event and setMode.
					new SelectColorDialog(game, 2,
							new SelectColorDialog.SelectionListener() {
								@Override
								public void onSelectionDone(final int n) {
									game.doAfterDelay(0.6f, new TweenCallback() {
										@Override
										public void onEvent(int type,
												BaseTween<?> source) {
											game.logEvent(
													"GAME_STARTED_IN_"
															+ Mode.NORMAL
															+ "_MODE_WITH_" + n
															+ "_PLAYER", true);
											GameScreen gameScreen = game
													.getGameScreen();
											gameScreen.setMode(Mode.NORMAL, n);
											game.setScreen(gameScreen);
										}
									});
								}

							}).show(game.stage);
				}
			});
		} else if (!isAnimating && (facebook.getBoundingRectangle().contains(x,
				y)
				|| online.getBoundingRectangle().contains(x, y))) {
			SoundManager.click();
			isAnimating = true;
			// After the animation the captured x and y are tested against facebook again to pick
			// friends play or online play.
			Sprite sprite = (facebook.getBoundingRectangle().contains(x, y) ? facebook
					: online);
			game.animate(sprite, new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					isAnimating = false;
					// Connectivity is checked only after the press animation; without it a
					// NoInternetDialog appears instead.
					if (!game.isInternetConnected()) {
						new NoInternetDialog(game, null).show(game.stage);
					} else {
						if (facebook.getBoundingRectangle().contains(x, y)) {
							game.logEvent("FACEBOOK_CLICKED", true);
							game.playWithFriends();
						} else {
							game.playOnline();
						}
					}
				}
			});
		} else if (!isAnimating && noads.getBoundingRectangle().contains(x, y)) {
			SoundManager.click();
			isAnimating = true;
			game.animate(noads, new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					isAnimating = false;
					if (!game.isInternetConnected()) {
						new NoInternetDialog(game, null).show(game.stage);
					} else {
						game.removeAds();
					}
				}
			});
		} else if (!isAnimating && share.getBoundingRectangle().contains(x, y)) {
			game.logEvent("SHARE_CLICKED", true);
			SoundManager.click();
			isAnimating = true;
			game.animate(share, new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					isAnimating = false;
					game.share();
				}
			});
		} else if (!isAnimating && soundOn.getBoundingRectangle().contains(x, y)) {
			SoundManager.click();
			isAnimating = true;
			// Both sound images animate because either may be the one drawn; only soundOn's tween
			// carries the callback that flips the setting.
			game.animate(soundOff, null);
			game.animate(soundOn, new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					isAnimating = false;
					game.setSound(!game.isSoundOn());
				}
			});
		} else if (!isAnimating
				&& musicOn.getBoundingRectangle().contains(x, y)) {
			SoundManager.click();
			isAnimating = true;
			game.animate(musicOn, null);
			game.animate(musicOff, new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					isAnimating = false;
					// The setting flips first so the check below starts or stops home music to
					// match the new value.
					game.setMusic(!game.isMusicOn());
					if (game.isMusicOn())
						SoundManager.homeMusic();
					else
						SoundManager.stopHomeMusic();
				}
			});
		} else if (!isAnimating && rate.getBoundingRectangle().contains(x, y)) {
			game.logEvent("RATE_CLICKED", true);
			SoundManager.click();
			isAnimating = true;
			game.animate(rate, new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					isAnimating = false;
					game.rate();
				}
			});
		} else {
			// A profile tap, like a touch that hits no button, returns false.
			if (!game.isLoggedIn()
					&& (playerNameBox.getBoundingRectangle().contains(x, y) || playerImg
							.getBoundingRectangle().contains(x, y))) {
				game.logEvent("PROFILE_CLICKED", true);
				SoundManager.click();
				new ProfileDialog(game).show(game.stage);
			} else if (coinBar.getBoundingRectangle().contains(x, y)) {

			}
			return false;
		}
		return true;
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

	/**
	 * isFacebook picks FACEBOOK when true and ONLINE when false. The logged event always names
	 * ONLINE with 2 players. The player id and name are stored before the screen switch.
	 */
	public void onGameCreated(String playerId, String name,
			final boolean isFacebook) {
		game.logEvent("GAME_STARTED_IN_" + Mode.ONLINE + "_MODE_WITH_" + 2
				+ "_PLAYER", true);
		GameScreen gameScreen = game.getGameScreen();
		gameScreen.setMode(!isFacebook ? Mode.ONLINE : Mode.FACEBOOK, 1);
		game.setOnlineIdAndName(playerId, name);
		game.setScreen(gameScreen);
	}

	public void initPlayerImage() {
		if (game.isLoggedIn()) {
			// When logged in the picture arrives through the listener, and a null sprite falls
			// back to the skin sprite named by the selected image plus "p"; either way it is sized
			// 100 by 100.
			game.getOnlinePlayerImage(new Util.DownloadListener() {
				@Override
				public void onDownloaded(Sprite sprite) {
					if (sprite != null) {
						playerImg = sprite;
						playerImg.setSize(100, 100);
					} else {
						playerImg = game.skin.getSprite(game.getSelectedImg()
								+ "p");
						playerImg.setSize(100, 100);
					}
				}
			});
		} else {
			playerImg = game.skin.getSprite(game.getSelectedImg() + "p");
			playerImg.setSize(100, 100);
		}
	}
}
