/*
 * Root libGDX game object that owns the shared rendering state, the stored settings and the bridge
 * to the host platform. create builds the camera, batch, stage and input chain, shows the loading
 * screen and seeds default preferences. render then clears the frame, advances tweens, and draws
 * the current screen, the stage and toasts in that order. Screens read and write preference-backed
 * settings such as sound, colors, names, chips and avatar through getters and setters, and each
 * write is flushed at once. Platform features go through the ActionResolver, which may be null;
 * most calls are then skipped, while toasts, the app rater, exit and the balance fall back to
 * local code.
 */
package com.belvazo.ludo;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.belvazo.ludo.constants.C;
import com.belvazo.ludo.dialog.AppRater;
import com.belvazo.ludo.inputprocessor.InputHandler;
import com.belvazo.ludo.model.Node;
import com.belvazo.ludo.screens.GameScreen;
import com.belvazo.ludo.screens.HomeScreen;
import com.belvazo.ludo.screens.LoadingScreen;
import com.belvazo.ludo.screens.Mode;
import com.belvazo.ludo.screens.ScreenHandler;
import com.belvazo.ludo.utils.LeaderboardListener;
import com.belvazo.ludo.utils.Message;
import com.belvazo.ludo.utils.RectangleAccessor;
import com.belvazo.ludo.utils.SpriteAccessor;
import com.belvazo.ludo.utils.Toast;
import com.belvazo.ludo.utils.Util;

import java.util.ArrayList;

public class LudoGame extends Game {
    /**
     * Virtual resolution in world units, used by both the camera and the stretched viewport, so
     * positions such as the loading sprite's y of 740 lie in this 720 by 1280 space.
     */
    public static final float WIDTH = 720f;
    public static final float HEIGHT = 1280f;
    public Stage stage;
    public Skin skin;
    public BitmapFont ar21, fb86, fb82, fb64, s34, fb66, fb46, fb49, sk77, sk30;
    public OrthographicCamera camera;
    public Batch batch;
    public ShapeRenderer renderer;
    public Preferences pref;
    /**
     * Shared by animate and doAfterDelay and advanced once per frame in render, so its tweens and
     * timers stop whenever render is not called.
     */
    public TweenManager tweenManager = new TweenManager();
    public Sprite loading;
    public AssetManager manager = new AssetManager();
    /**
     * Platform bridge that may be null; most callers check it, and getPlayerName relies on
     * isLoggedIn returning false when it is null.
     */
    ActionResolver resolver;
    /**
     * Background color passed to glClear each frame.
     */
    Color clearColor = Color.BLACK;
    /**
     * Both screens are created lazily by their getters and then reused, so each keeps its state
     * between visits.
     */
    private ScreenHandler homeScreen;
    private GameScreen gameScreen;
    /**
     * Preference keys for the online identity saved by setOnlineIdAndName.
     */
    private static final String ONLINE_ID = "ONLINE_ID";
    private static final String ONLINE_NAME = "ONLINE_NAME";

    public LudoGame(ActionResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public void create() {
        pref = Gdx.app.getPreferences("ludo");
        renderer = new ShapeRenderer();
        camera = new OrthographicCamera();
        // With yDown false the origin is at the bottom-left and y grows upward.
        camera.setToOrtho(false, WIDTH, HEIGHT);
        camera.update();
        batch = new SpriteBatch();
        // Scaling.stretch fills the whole display without letterboxing, so on screens that are not
        // 9:16 the picture is distorted.
        stage = new Stage(new ScalingViewport(Scaling.stretch, WIDTH, HEIGHT, camera));
        InputMultiplexer multiplexer = new InputMultiplexer();
        // The stage comes first in the multiplexer, so UI actors see each event before
        // InputHandler, which only gets events the stage does not handle.
        multiplexer.addProcessor(stage);
        multiplexer.addProcessor(new InputHandler(this));
        Gdx.input.setInputProcessor(multiplexer);
        setScreen(new LoadingScreen(this));
        // These accessors let Tween animate Rectangle and Sprite values; animate(Sprite, ...)
        // depends on the Sprite accessor and its SCALE_XY type.
        Tween.registerAccessor(Rectangle.class, new RectangleAccessor());
        Tween.registerAccessor(Sprite.class, new SpriteAccessor());
        // Defaults are written only for missing keys, so colors the player chose survive restarts.
        if (!pref.contains("selectedcolor1")) {
            setSelectedColor(1, "blue");
        }
        if (!pref.contains("selectedcolor2")) {
            setSelectedColor(2, "red");
        }
        if (!pref.contains("selectedcolor3")) {
            setSelectedColor(3, "green");
        }
        if (!pref.contains("selectedcolor4")) {
            setSelectedColor(4, "orange");
        }

        // Spinner sprite centred horizontally at y 740; setOriginCenter makes the rotation applied
        // in render turn it in place.
        loading = new Sprite(new Texture(Gdx.files.internal("loading.png")));
        loading.setOriginCenter();
        loading.flip(true, false);
        loading.setPosition(WIDTH / 2f - loading.getWidth() / 2f, 740 - loading.getHeight() / 2f);


    }

    public void render() {
        // Turns the spinner 3 degrees clockwise on every frame, so its speed depends on the frame
        // rate; render itself never draws it.
        loading.rotate(-3f);
        tweenManager.update(Gdx.graphics.getDeltaTime());
        Gdx.gl.glClearColor(clearColor.r, clearColor.g, clearColor.b, clearColor.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // Source-alpha blending lets translucent sprites and toasts mix with whatever lies beneath
        // them.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        // The batch is begun around super.render, so the active screen draws with it already open
        // and must not call begin again.
        batch.setProjectionMatrix(camera.combined);
        batch.begin();
        super.render();
        batch.end();
        // The stage draws with its own batch after this one has ended, so the UI sits above the
        // screen, and the toasts drawn next sit above both.
        stage.act();
        stage.draw();
        batch.begin();
        Toast.update(batch);
        batch.end();
    }

    public void dispose() {
        // super.dispose hides the current screen; the shared resources are released below in
        // order, and a throw from any of them skips the rest and is ignored.
        super.dispose();
        try {
            renderer.dispose();
            batch.dispose();
            stage.dispose();
            loading.getTexture().dispose();
            manager.dispose();
            skin.dispose();
        } catch (Exception e) {
        }
    }

    public boolean isSoundOn() {
        // The key "status" holds the sound switch; sound, music and vibration all default to on
        // until first set.
        return pref.getBoolean("status", true);
    }

    public void setSound(boolean v) {
        pref.putBoolean("status", v).flush();
    }

    public boolean isMusicOn() {
        return pref.getBoolean("music", true);
    }

    public void setMusic(boolean v) {
        pref.putBoolean("music", v).flush();
    }

    public void logEvent(String key, boolean value) {
        if (resolver != null) {
            resolver.logEvent(key, value);
        }
    }

    public void logEvent(String key, String value) {
        if (resolver != null) {
            resolver.logEvent(key, value);
        }
    }

    public ScreenHandler getHomeScreen() {
        if (homeScreen == null) {
            homeScreen = new HomeScreen(this);
        }
        return homeScreen;
    }

    public boolean isVibrateOn() {
        return pref.getBoolean("vibrate", true);
    }

    public void setVibrate(boolean v) {
        pref.putBoolean("vibrate", v).flush();
    }

    /**
     * Builds the rating dialog from skin drawables and opens it on the stage with forceLaunched,
     * registering the resolver as its listener; skin must already be loaded.
     */
    public void rate() {
        new AppRater.StarBuilder("Ludo", "com.belvazo.ludo")
                .setBackground(skin.getDrawable("rateus"))
                .setPositiveButton(skin.getDrawable("confirm"))
                .setNegativeButton(skin.getDrawable("nosorry"))
                .setNeutralButton(skin.getDrawable("later"))
                .setListener(resolver)
                .minimumNumberOfStars(4)
                .setFeedbackBackground(skin.getDrawable("suggestion"))
                .setFeedbackMessage(null)
                .setFeedbackTitle(null)
                .setFeedbackYes(skin.getDrawable("yes"))
                .setFeedbackNo(skin.getDrawable("no"))
                .forceLaunched(stage);
    }

    public void share() {
        if (resolver != null) {
            resolver.share();
        }
    }

    public GameScreen getGameScreen() {
        if (gameScreen == null) {
            gameScreen = new GameScreen(this);
        }
        return gameScreen;
    }

    /**
     * Uses the platform toast when a resolver exists, and otherwise an in-game toast with a
     * duration of 2000 that render draws through Toast.update.
     */
    public void showToast(String text) {
        if (resolver != null) {
            resolver.showToast(text);
        } else {
            Toast.makeText(text, 2000L).show();
        }
    }

    /**
     * Players 1 to 4 map to the keys selectedcolor1 to selectedcolor4, which create seeds.
     */
    public String getSelectedColor(int player) {
        return pref.getString("selectedcolor" + player, "blue");
    }

    public void setSelectedColor(int player, String val) {
        pref.putString("selectedcolor" + player, val).flush();
    }

    /**
     * Player 1 gets the platform name while logged in; any other player, or player 1 when logged
     * out, gets the saved name or "Player N".
     */
    public String getPlayerName(int player) {
        if (player == 1 && isLoggedIn()) {
            return resolver.getPlayerName();
        } else {
            return pref.getString("playerName" + player, "Player " + player);
        }
    }

    public void setPlayerName(int player, String name) {
        pref.putString("playerName" + player, name).flush();
    }

    /**
     * Stores (getTheme() + 1) % 4, so 3 wraps to 0; since getTheme returns 0, the stored value is
     * 1.
     */
    public void changeTheme() {
        int currentValue = getTheme();
        pref.putInteger("theme", (currentValue + 1) % 4).flush();
    }

    public int getTheme() {
        return 0;
    }

    public void showInterstitialAd() {
        if (resolver != null) {
            resolver.showInterstitialAd();
        }
    }

    /**
     * Without a resolver the dialog is built locally with no listener and opened through
     * appLaunched rather than forceLaunched.
     */
    public void launchAppRater(boolean forced) {
        if (resolver != null) {
            resolver.launchAppRater(forced);
        } else {
            new AppRater.StarBuilder("Ludo", "com.belvazo.ludo")
                    .setBackground(skin.getDrawable("rateus"))
                    .setPositiveButton(skin.getDrawable("confirm"))
                    .setNegativeButton(skin.getDrawable("nosorry"))
                    .setNeutralButton(skin.getDrawable("later"))
                    .minimumNumberOfStars(4)
                    .setFeedbackBackground(skin.getDrawable("suggestion"))
                    .setFeedbackMessage(null)
                    .setFeedbackTitle(null)
                    .setFeedbackYes(skin.getDrawable("yes"))
                    .setFeedbackNo(skin.getDrawable("no"))
                    .appLaunched(stage, true);
        }
    }

    /**
     * Scales the sprite to 90% over 0.1 s and back once, since repeatYoyo(1, 0) gives one reverse
     * pass with no delay, which makes about 0.2 s in all.
     */
    public void animate(Sprite sprite, TweenCallback tweenCallback) {
        Tween tween = Tween
                .to(sprite, SpriteAccessor.SCALE_XY, 0.1f)
                .target(0.9f, 0.9f)
                .repeatYoyo(1, 0);
        if (tweenCallback != null) {
            tween.setCallback(tweenCallback);
        }
        tween.start(tweenManager);
    }

    public void animate(Actor actor, Runnable runnable) {
        // Actor version of the press effect: 0.05 s down to 90%, 0.05 s back, and only then the
        // runnable.
        SequenceAction sequenceAction = Actions.sequence(Actions.scaleTo(0.9f, 0.9f, 0.05f), Actions.scaleTo(1f, 1f, 0.05f));
        if (runnable != null) {
            sequenceAction.addAction(Actions.run(runnable));
        }
        actor.addAction(sequenceAction);
    }

    /**
     * An empty timeline used as a timer. The callback fires after delay seconds of tweenManager
     * updates, so it pauses whenever render is not called.
     */
    public void doAfterDelay(float delay, TweenCallback tweenCallback) {
        Timeline.createParallel().delay(delay).setCallback(tweenCallback).start(tweenManager);
    }

    public void showMoreApps() {
        if (resolver != null) {
            resolver.showMoreApps();
        }
    }

    public void showVideoAds() {
        if (resolver != null) {
            resolver.showVideoAds();
        }
    }

    public void playOnline() {
        if (resolver != null) {
            resolver.playOnline();
        }
    }

    public void playWithFriends() {
        if (resolver != null) {
            resolver.playWithFriends();
        }
    }

    public void updateToServer(Object data) {
        if (resolver != null) {
            resolver.updateGameData(data);
        }
    }

    public void leaveGame() {
        if (resolver != null) {
            resolver.leaveGame();
        }
    }

    /**
     * Stored locally so that getOnlineId and getOnlineName still return them after a restart;
     * before any call they return p1 and Player 1.
     */
    public void setOnlineIdAndName(String id, String displayName) {
        pref.putString(ONLINE_ID, id).flush();
        pref.putString(ONLINE_NAME, displayName).flush();
    }

    public String getOnlineId() {
        return pref.getString(ONLINE_ID, "p1");
    }

    public String getOnlineName() {
        return pref.getString(ONLINE_NAME, "Player 1");
    }

    public void getOnlinePlayerImage(Util.DownloadListener downloadListener) {
        if (resolver != null) {
            resolver.getOnlinePlayerImage(downloadListener);
        }
    }

    public void getOnlinePlayerImage(String id, Util.DownloadListener downloadListener) {
        if (resolver != null) {
            resolver.getOnlinePlayerImage(id, downloadListener);
        }
    }

    /**
     * In Facebook and online modes only this device's online id may move; in every other mode any
     * id from P0 to P4 is accepted. The match is case-sensitive, so the default online id p1 is
     * not a local id.
     */
    public boolean isValidTouch(Mode mode, String playerId) {
        if (mode == Mode.FACEBOOK || (mode == Mode.ONLINE || mode == Mode.ONLINE_SERVER)) {
            return getOnlineId().equals(playerId);
        }
        return ("P0".equals(playerId) || "P1".equals(playerId) || "P2".equals(playerId) || "P3".equals(playerId) || "P4".equals(playerId));
    }

    public void startCurrentGame() {
        if (resolver != null) {
            resolver.startCurrentGame();
        }
    }

    public void pushMessage(String message) {
        if (resolver != null) {
            resolver.pushMessage(message);
        }
    }

    /**
     * Parses the JSON into a Message and hands it to the cached game screen only while a
     * GameScreen is showing; otherwise the message is only printed, and parse errors are printed
     * and swallowed.
     */
    public void onMessageRecieved(String json) {
        try {
            Message msg = new Json().fromJson(Message.class, json);
            Screen screen = getScreen();
            if (screen instanceof GameScreen) {
                gameScreen.onMessageRecieved(msg);
            } else {
                System.out.println(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * When logged in, the balance is the platform amount; otherwise it is the locally stored
     * chips, which start at 500.
     */
    public long getBalance() {
        if (resolver != null && isLoggedIn()) {
            return resolver.getOnlineAmount();
        }
        return pref.getLong(C.CHIPS_AVAILABLE, 500);
    }


    public boolean isLoggedIn() {
        return resolver != null ? resolver.isLoggedIn() : false;
    }

    /**
     * The platform is written only when logged in, but the local copy is always updated, so it
     * holds the last balance set either way.
     */
    public void setBalance(long v) {
        if (resolver != null && resolver.isLoggedIn()) {
            resolver.setOnlineAmount(v);
        }
        pref.putLong(C.CHIPS_AVAILABLE, v).flush();
    }

    public int getSelectedImg() {
        return pref.getInteger(C.SELECTED_IMG, 1);
    }

    public void setSelectedImg(int n) {
        // Values outside 1 to 8 are ignored and the previous avatar stays.
        if (n >= 1 && n <= 8) {
            pref.putInteger(C.SELECTED_IMG, n).flush();
        }
    }

    public void startGameWithBot(Node.NodeColor color) {
        if (resolver != null) {
            resolver.startCurrentGameWithBot(color);
        }
    }

    public void leaveGameSilently() {
        if (resolver != null) {
            resolver.leaveGameSilently();
        }
    }

    /**
     * Only a showing GameScreen hears about connectivity changes; other screens ignore them.
     */
    public void onNetworkConnectionChanged(boolean value) {
        Screen screen = getScreen();
        if (screen instanceof GameScreen) {
            ((GameScreen) screen).onNetworkConnectionChanged(value);
        }
    }

    /**
     * With no resolver there is nothing to ask, so the device counts as offline.
     */
    public boolean isInternetConnected() {
        if (resolver != null) {
            return resolver.isInternetConnected();
        }
        return false;
    }

    public void incrementOnlineGamePlayCount() {
        if (resolver != null) {
            resolver.incrementOnlineGamePlayCount();
        }
    }

    public void incrementOnlineGameIncompleteCount() {
        if (resolver != null) {
            resolver.incrementOnlineGameIncompleteCount();
        }
    }

    public void incrementGameCompleteCount() {
        if (resolver != null) {
            resolver.incrementGameCompleteCount();
        }
    }

    public void showLeaderBoard() {
        if (resolver != null) {
            resolver.getLeaderBoardData(new LeaderboardListener() {
                @Override
                public void onFetched(ArrayList<Object> users) {

                }
            });
        }
    }

    public void removeAds() {
        if (resolver != null) {
            resolver.removeAds();
        }
    }

    public boolean isBannerAdsVisible() {
        return resolver != null ? resolver.isBannerAdsVisible() : false;
    }

    public void hideBannerAds() {
        if (resolver != null) {
            resolver.hideBannerAds();
        }
    }

    public void showBannerAds() {
        if (resolver != null) {
            resolver.showBannerAds();
        }
    }

    public void hidePlusOneButton() {
        if (resolver != null) {
            resolver.hidePlusOneButton();
        }
    }

    public void showPlusOneButton() {

        if (resolver != null) {
            resolver.showPlusOneButton();
        }
    }

    public boolean isPlusOneButtonVisible() {
        return resolver != null ? resolver.isPlusOneButtonVisible() : false;
    }

    public void vibrate() {
        if (isVibrateOn()) {
            // Vibrates for 200 ms, and only when the vibrate setting is on.
            Gdx.input.vibrate(200);
        }
    }

    /**
     * The platform decides how to leave; without a resolver, Gdx.app.exit ends the app.
     */
    public void exitGame() {
        if (resolver != null) {
            resolver.exitGame();
        } else {
            Gdx.app.exit();
        }
    }

}
