/*
 * Runs the in-game screen. Each frame it draws the background, star effect and board, then the
 * chat icon and vibrate toggle, and it forwards touches, keys, network changes and incoming game
 * data to a Board. setMode must be called before show, because show calls restart, which builds a
 * fresh Board from the stored mode and player count, and most methods dereference that board. The
 * chat icon is drawn and tappable only in ONLINE or FACEBOOK mode, when this player has a tray and
 * more than one tray is active.
 */
package com.belvazo.ludo.screens;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.belvazo.ludo.LudoGame;
import com.belvazo.ludo.dialog.ChatDialog;
import com.belvazo.ludo.dialog.ExitDialog;
import com.belvazo.ludo.dialog.NoInternetDialog;
import com.belvazo.ludo.model.Board;
import com.belvazo.ludo.model.Tray;
import com.belvazo.ludo.sound.SoundManager;
import com.belvazo.ludo.utils.Message;
import com.belvazo.ludo.utils.RawGame;
import com.belvazo.ludo.utils.RawGameStatus;
import com.belvazo.ludo.utils.StarEffect;

public class GameScreen implements ScreenHandler {

	private Board board;
	private Mode playMode;
	private int noPlayer;
	private LudoGame game;
	private Sprite bg;
	private StarEffect starEffect;
	private boolean isAnimating;
	private Sprite vibrateOn;
	private Sprite vibrateOff;
	private final Sprite chatIcon;

	public GameScreen(LudoGame game) {
		this.game = game;
		bg = game.skin.getSprite("bg");
		starEffect = new StarEffect();
		chatIcon = game.skin.getSprite("chaticon");
		vibrateOn = new Sprite(game.skin.getSprite("vibrate-on"));
		vibrateOff = new Sprite(game.skin.getSprite("vibrate-off"));
		vibrateOn.setSize(70, 70);
		vibrateOff.setSize(70, 70);
		// The toggle is centered on x=360, half of the 720-wide board, and sits against the top
		// edge. With a width of 70 its x is 325.
		vibrateOn.setPosition(360 - vibrateOff.getWidth() / 2, LudoGame.HEIGHT - vibrateOff.getHeight());
		vibrateOff.setPosition(vibrateOn.getX(), vibrateOn.getY());
		// On WebGL the toggle is moved far off-screen, so it is neither seen nor hit by touches.
		if(Gdx.app.getType()==Application.ApplicationType.WebGL) {
			vibrateOn.setX(-1150);
			vibrateOff.setX(-1150);
		}
	}

	@Override
	public void dispose() {
	}

	@Override
	public void hide() {
		// Stops the screen's effects, brings back the home music and clears any dialogs left on
		// the shared stage.
		starEffect.stop();
		SoundManager.homeMusic();
		game.stage.clear();
		game.showPlusOneButton();
	}

	@Override
	public void pause() {
	}

	@Override
	public void render(float delta) {
		// Drawing order sets layering: the background first, then stars and board, then the
		// overlays on top.
		bg.draw(game.batch);
		starEffect.draw(game.batch);
		board.draw(game.batch);
		// The icon is moved each frame to this player's tray corner. An empty color parks it
		// off-screen.
		if ((board.getNoOfActiveTray() > 0) && board.getMyTray() != null) {
			setChatIconPosition(board.getMyTray().getNodeColor().name().toLowerCase());
		} else {
			setChatIconPosition("");
		}
		if ((board.getMode() == Mode.ONLINE || board.getMode() == Mode.FACEBOOK) && board.getMyTray() != null && board.getNoOfActiveTray() > 1) {
			chatIcon.draw(game.batch);
		}
		// Checked every frame, so the button stays hidden while this screen is shown.
		if(game.isPlusOneButtonVisible()) {
			game.hidePlusOneButton();
		}
		if (game.isVibrateOn()) {
			vibrateOn.draw(game.batch);
		} else {
			vibrateOff.draw(game.batch);
		}
	}

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void resume() {
	}

	@Override
	public void show() {
		setChatIconPosition("");
		restart();
		game.hidePlusOneButton();
		starEffect.start();
		SoundManager.stopHomeMusic();
	}

	@Override
	public boolean onBackPress() {
		SoundManager.click();
		new ExitDialog(game).show(game.stage);
		return true;
	}

	@Override
	public boolean touchDown(float x, float y) {
		return false;
	}

	/**
	 * A chat-icon tap opens the chat dialog and is not passed to the board. Any other touch goes
	 * to the board, whose result is returned, even when it also hits the vibrate toggle.
	 */
	@Override
	public boolean touchUp(float x, float y) {
		boolean result = true;
		if ((board.getMode() == Mode.ONLINE || board.getMode() == Mode.FACEBOOK) && board.getMyTray() != null && board.getNoOfActiveTray() > 1 && chatIcon.getBoundingRectangle().contains(x, y)) {
			SoundManager.click();
			Tray tray = board.getMyTray();
			if (tray != null) {
				new ChatDialog(game, tray.getNodeColor()).show(game.stage);
			}
		} else {
			// Only the vibrateOn bounds are tested, since both toggles share one position.
			// isAnimating blocks repeat taps until the animation callback flips the setting.
			if (!isAnimating && vibrateOn.getBoundingRectangle().contains(x, y)) {
				SoundManager.click();
				isAnimating = true;
				game.animate(vibrateOff, null);
				game.animate(vibrateOn, new TweenCallback() {
					@Override
					public void onEvent(int type, BaseTween<?> source) {
						isAnimating = false;
						game.setVibrate(!game.isVibrateOn());
					}
				});
			}
			result = board.touchUp(x, y);
		}

		return result;
	}

	private void updateTheme() {
		board.updateTheme(game.getTheme());
		// Themes 0 to 3 choose a background. Any other value keeps the current one.
		switch (game.getTheme()) {
		case 0:
			bg = game.skin.getSprite("menu-bg");
			break;
		case 1:
			bg = game.skin.getSprite("theme-1_bg");
			break;
		case 2:
			bg = game.skin.getSprite("theme-2_bg");
			break;
		case 3:
			bg = game.skin.getSprite("theme-3_bg");
			break;
		default:
			break;
		}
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
		// R rebuilds the whole board, and every other key goes to the board.
		if (keycode == Keys.R) {
			restart();
		} else {
			board.keyUp(keycode);
		}
		return false;
	}

	@Override
	public boolean keyDown(int keycode) {
		return false;
	}

	public void setMode(Mode mode, int noOfPlayer) {
		playMode = mode;
		noPlayer = noOfPlayer;
	}

	public Mode getMode() {
		return board.getMode();
	}

	public int getNoOfPlayer() {
		return noPlayer;
	}

	/**
	 * Replaces the board and all its state. A 720x720 board is centered on y=690, so its y is 330.
	 * The chat icon is placed by the color getSelectedColor(1) returns.
	 */
	public void restart() {
		board = new Board(game);
		board.initMode(playMode, noPlayer);
		board.setSize(720, 720);
		board.setPosition(0, 690 - board.getHeight() / 2);
		board.updateArrowPosition();
		String color = game.getSelectedColor(1);
		setChatIconPosition(color);
		System.gc();
	}

	/**
	 * Matches lowercase names only, the form render passes from the enum. Any other string moves
	 * the icon off-screen to (-100, -100).
	 */
	private void setChatIconPosition(String color) {
		if (color.equals("blue")) {
			chatIcon.setPosition(5, 140);
		} else if (color.equals("red")) {
			chatIcon.setPosition(5, 1200);
		} else if (color.equals("green")) {
			chatIcon.setPosition(660, 1200);
		} else if (color.equals("orange")) {
			chatIcon.setPosition(660, 140);
		} else {
			chatIcon.setPosition(-100, -100);
		}
	}

	@Override
	public boolean tap(float x, float y, int count) {
		return false;
	}

	public void onGameUpdated(RawGame rawGame) {
		System.out.println(rawGame);
		// Locks on the current board object so the update is not interleaved with other code that
		// synchronizes on it.
		synchronized (board) {
			board.updateBoard(rawGame);
		}
	}

	public int getNoOfActiveTray() {
		return board.getNoOfActiveTray();
	}

	public void playWithBot() {
		board.playWithBot();
	}

	public void onNetworkConnectionChanged(boolean connected) {
		// The dialog appears only in networked modes, and tryAgain closes it only once a
		// connection is back. The toast is shown in every case.
		if (!connected && (board.getMode() == Mode.ONLINE || board.getMode() == Mode.FACEBOOK || board.getMode() == Mode.ONLINE_SERVER)) {
			new NoInternetDialog(game, new NoInternetDialog.TryAgainListener() {
				@Override
				public void tryAgain(NoInternetDialog dialog) {
					if (game.isInternetConnected()) {
						dialog.hide();
					} else {
						game.showToast("No Internet Connection Available.");
					}
				}
			}).show(game.stage);
		}
		game.showToast("Network connected " + connected);
	}

	public RawGameStatus getStatus() {
		return board.getStatus();
	}

	public boolean amIPlaying() {
		return board.getMyOnlineTray() != null;
	}

	public boolean isMyGameComplete() {
		return board.isMyGameComplete();
	}

	public void onMessageRecieved(Message message) {
		// Messages 30 s or older are dropped. A sender with no tray on this board is ignored.
		if((System.currentTimeMillis() - message.timeStamp) < 30000) {
			Tray tray = board.getTray(message.senderId);
			if (tray != null) {
				tray.say(message.message);
			}
		}
	}

	public void onTimeEllapsed() {
		// Unlike most methods here, these two tolerate a board that has not been built yet.
		if (board != null) {
			board.onTimeEllapsed();
		}
	}

	public boolean canMakeMove() {
		return board != null ? board.canMakeMove() : false;
	}

	public RawGame getGameData() {
		return board.getData();
	}
}
