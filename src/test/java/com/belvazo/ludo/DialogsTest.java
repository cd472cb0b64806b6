/*
 * Runs the game under Robolectric and drives the home screen's dialogs through a Host, which taps,
 * sends keys and renders frames forward so the dialogs' show and hide actions complete. Each test
 * opens a dialog by touch, by back key or directly, and finds its children by name, type or user
 * object. It then checks the game's state, the preferences the code stores, or the intents the
 * activity started. The exit-bar test serves icons from a local HTTP server. Tests whose work runs
 * on real time poll with waitFor instead of stepping a fixed time.
 */
package com.belvazo.ludo;

import android.content.Intent;
import android.view.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.belvazo.ludo.dialog.AppRater;
import com.belvazo.ludo.dialog.ComingSoonDialog;
import com.belvazo.ludo.dialog.ExitDialog;
import com.belvazo.ludo.dialog.FiveStarBar;
import com.belvazo.ludo.dialog.ProfileDialog;
import com.belvazo.ludo.dialog.StoreDialog;
import com.belvazo.ludo.utils.MoreAppBar;
import com.belvazo.ludo.utils.StarEffect;
import com.belvazo.ludo.utils.TimerAnimation;
import com.pokkt.sdk.banners.PokktBannerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen's dialogs (profile, rate, exit) and the small pieces the game offers to callers,
 * driven through the Android start.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * This prefix names the rater's preferences file and its keys. The rater test reads the launch
     * count under it and rewrites the stored start time.
     */
    private static final String RATER = "com.belvazo.ludo_dialog";

    @Test
    public void profileDialogSetsAvatarAndKeepsTheNameWithinItsRules() {
        Host host = Host.home();
        host.tap(245, 1230); // the name bar
        host.advance(0.3f);
        ProfileDialog dialog = host.top(ProfileDialog.class);
        assertNotNull(dialog);
        // Tapping the avatar named "6" stores the choice in the game and also switches the home
        // screen's player sprite to the "6p" region. The sprite is compared by region coordinates,
        // not by identity.
        host.tapActor(dialog.findActor("6"));
        assertEquals(6, host.game.getSelectedImg());
        Sprite shown = (Sprite) Host.getField(host.screen(), "playerImg");
        assertEquals(host.game.skin.getRegion("6p").getRegionX(), shown.getRegionX());
        assertEquals(host.game.skin.getRegion("6p").getRegionY(), shown.getRegionY());

        TextField field = first(dialog, TextField.class);
        // The tap near the right edge puts the cursor after the default name, so the eight
        // backspaces delete its eight characters before the new letters are typed.
        tapAt(host, field, field.getWidth() - 5, field.getHeight() / 2); // cursor after "Player 1"
        type(repeat('\b', 8) + "abcdefghijklmno");
        assertEquals("abcdefghijklmn", field.getText()); // the 15th letter is refused
        assertEquals(14, field.getCursorPosition());
        // Each keystroke reaches the game's player 1 name at once, while the dialog is still open.
        assertEquals("abcdefghijklmn", host.game.getPlayerName(1));
        // After the field is cleared, a lone space counts as blank, so the stored name is empty
        // rather than a space.
        type(repeat('\b', 14) + " ");
        assertEquals("", host.game.getPlayerName(1)); // blank while typing
        // Closing the dialog with a blank name restores the default, both in the field and in the
        // game.
        host.tapActor(host.find(dialog, "cross"));
        host.advance(0.5f);
        assertNull(host.top(ProfileDialog.class));
        assertEquals("Player 1", field.getText());
        assertEquals("Player 1", host.game.getPlayerName(1));
    }

    @Test
    public void rateDialogSendsFourStarsToTheStoreAndTwoToFeedbackMail() {
        Host host = Host.home();
        AppRater rater = openRater(host);
        FiveStarBar stars = first(rater, FiveStarBar.class);
        // The tap's x within the bar sets the rating. Here x 300 gives 4 stars, and below x 100
        // gives 2.
        tapAt(host, stars, 300, stars.getHeight() / 2);
        assertEquals(4, stars.getRating());
        // With 4 stars, confirm starts the store-page intent for this package immediately, and the
        // dialog then closes.
        host.tapActor(host.find(rater, "confirm"));
        Intent store = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.belvazo.ludo", store.getDataString());
        host.advance(0.5f);
        assertNull(host.top(AppRater.class));

        rater = openRater(host);
        stars = first(rater, FiveStarBar.class);
        tapAt(host, stars, 100, stars.getHeight() / 2);
        assertEquals(2, stars.getRating());
        host.tapActor(host.find(rater, "confirm"));
        // With 2 stars, confirm starts nothing. The rater is replaced by a feedback dialog with a
        // suggestion text, and its yes starts a mail intent.
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        host.advance(0.5f);
        AppRater feedback = host.top(AppRater.class);
        assertNotNull(host.find(feedback, "suggestion"));
        host.tapActor(host.find(feedback, "yes"));
        Intent mail = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@mail.example", mail.getDataString());
        assertEquals("Feedback Ludo", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        host.advance(0.5f);
        assertNull(host.top(AppRater.class));

        // Given fonts and no button images, it builds its own texts and buttons.
        new AppRater.StarBuilder("Ludo", "com.belvazo.ludo", host.game.fb46, host.game.ar21).forceLaunched(host.game.stage);
        host.advance(0.3f);
        TextButton decline = first(host.top(AppRater.class), TextButton.class);
        assertEquals("No, sorry", decline.getText().toString());
        host.tapActor(decline);
        host.advance(0.5f);
        assertNull(host.top(AppRater.class));
    }

    @Test
    public void raterShowsOnlyAfterThreeDaysOnEveryOtherLaunchFromTheFifthUntilDeclined() {
        Host host = Host.home();
        Preferences prefs = Gdx.app.getPreferences(RATER + ".prefs");
        assertEquals(1, prefs.getLong(RATER + ".launches", 0)); // counted by the loading screen
        for (int seen = 1; seen <= 5; seen++) {
            // Each launch call adds one launch. The count at which the rater falls due is reached
            // inside this loop, but the stored start time is still recent, so the rater stays
            // hidden.
            assertFalse(launch(host)); // at 5 launches it is due, but three days have not passed
        }
        // Moving the stored start time four days back clears the three-day wait. From here the
        // launch count alone decides, and the rater shows on every second launch.
        prefs.putLong(RATER + ".days", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4)).flush();
        assertFalse(launch(host)); // 6 launches seen: between intervals
        assertTrue(launch(host)); // 7
        // "later" keeps the schedule, so the rater returns two launches on. "nosorry" below turns
        // it off, so even a launch that would be due shows nothing.
        host.tapActor(host.find(host.top(AppRater.class), "later"));
        host.advance(0.5f);
        assertFalse(launch(host));
        assertTrue(launch(host)); // 9: "ask me later" asks again
        host.tapActor(host.find(host.top(AppRater.class), "nosorry"));
        host.advance(0.5f);
        assertFalse(launch(host));
        assertFalse(launch(host)); // 11 would be due: "no, sorry" is for good
    }

    @Test
    public void backOnHomeOpensExitWithBundledAppsAndYesFinishes() {
        Host host = Host.home();
        // On the home screen, back opens the exit dialog instead of leaving. The activity finishes
        // only after the dialog's yes.
        host.key(Keys.BACK);
        host.advance(0.3f);
        ExitDialog exit = host.top(ExitDialog.class);
        assertNotNull(exit);
        MoreAppBar bar = first(exit, MoreAppBar.class);
        // The remote list can't be fetched here: after three failed tries the bundled icons show.
        Actor chess = waitFor(host, () -> bar.findActor("chess"));
        host.tapActor(chess);
        Intent link = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // Tapping a bundled icon starts its store-page intent but leaves the activity running.
        assertEquals("https://play.google.com/store/apps/details?id=com.newbestcall.recorder2018", link.getDataString());
        assertFalse(host.activity.isFinishing());
        host.tapActor(host.find(exit, "yes"));
        host.advance(0.8f);
        assertTrue(host.activity.isFinishing());
    }

    /**
     * The exit bar from today's cached more-apps list: a list that does not parse is dropped alone
     * and the bundled icons show; an icon the server refuses is skipped, and one it moves is kept
     * under its listed name.
     */
    @Test
    public void exitBarDropsABadListSkipsRefusedIconsAndKeepsMovedOnes() throws Exception {
        // The bundled chess icon serves as a valid image for the local server to return.
        byte[] png = Files.readAllBytes(Paths.get("src/main/assets/icons/chess.png"));
        // Port 0 lets the system choose a free port, and the URL is built from the port actually
        // bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // The server answers /moved with a 308 redirect to /icon.png, returns the PNG for
        // /icon.png, and gives a 404 with no body (length -1) for anything else, such as /gone.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/moved")) {
                exchange.getResponseHeaders().add("Location", url + "/icon.png");
                exchange.sendResponseHeaders(308, -1);
            } else if (path.equals("/icon.png")) {
                exchange.sendResponseHeaders(200, png.length);
                exchange.getResponseBody().write(png);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        try {
            Host host = Host.home();
            Preferences prefs = Gdx.app.getPreferences("tt");
            Calendar cal = Calendar.getInstance();
            // Calendar months start at 0, so this string is day/month/year with a zero-based
            // month. A matching UPDATE_DATE marks the cached list as today's.
            String today = cal.get(Calendar.DATE) + "/" + cal.get(Calendar.MONTH) + "/" + cal.get(Calendar.YEAR);
            // The list under this package's key does not parse. The "other" key shows that
            // dropping the bad list leaves the rest of the preferences untouched.
            prefs.putString("DATAcom.belvazo.ludo", "not a list").putString("UPDATE_DATE", today).putString("other", "kept").flush();
            host.key(Keys.BACK);
            host.advance(0.3f);
            MoreAppBar bundled = first(host.top(ExitDialog.class), MoreAppBar.class);
            waitFor(host, () -> bundled.findActor("chess"));
            assertEquals("kept", prefs.getString("other"));
            // A second back closes the exit dialog, so the next back builds a fresh one that reads
            // the new list.
            host.key(Keys.BACK);
            host.advance(0.3f);

            // Both entries are flagged for the exit screen. "gone" points at a 404 and "moved" at
            // the redirect, so only "moved" should appear, under its listed name.
            prefs.putString("DATAcom.belvazo.ludo", "[{\"app_name\":\"gone\",\"icon_url\":\"" + url + "/gone\",\"is_forExitScreen\":true},"
                    + "{\"app_name\":\"moved\",\"icon_url\":\"" + url + "/moved\",\"is_forExitScreen\":true}]").flush();
            host.key(Keys.BACK);
            host.advance(0.3f);
            MoreAppBar listed = first(host.top(ExitDialog.class), MoreAppBar.class);
            waitFor(host, () -> listed.findActor("moved"));
            assertNull(listed.findActor("gone"));
            assertNull("not the bundled icons", listed.findActor("chess"));
        } finally {
            // Stopping the server in finally ends it even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void shownDialogTakesTouchesAndBackAwayFromTheScreenBelow() {
        Host host = Host.home();
        new StoreDialog(host.game).show(host.game.stage);
        host.advance(0.3f);
        // While the store dialog is up, a tap where the share button lies is taken by the dialog,
        // so no chooser starts. After the dialog closes, the same tap shares.
        host.tap(670, 1230); // the share button, under the dialog's dim area
        host.advance(0.5f);
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        StoreDialog store = host.top(StoreDialog.class);
        host.tapActor(host.find(store, "cross"));
        host.advance(0.3f);
        assertNull(host.top(StoreDialog.class));
        host.tap(670, 1230);
        host.advance(0.5f);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(host.activity).getNextStartedActivity().getAction());

        new StoreDialog(host.game).show(host.game.stage);
        host.advance(0.3f);
        // Back closes only the top dialog. It must not also reach the home screen, which would
        // open the exit dialog.
        host.key(Keys.BACK);
        host.advance(0.3f);
        assertNull(host.top(StoreDialog.class));
        assertNull(host.top(ExitDialog.class)); // the back key closed the dialog only
    }

    @Test
    public void bottomRowFollowsTheBannerAndComingSoonClosesOutsideItsImageOrByBack() {
        Host host = Host.home();
        // The bottom row sits at y 130 while the banner shows. It drops to 50 on the next frame
        // after the banner's child is hidden.
        Sprite noads = (Sprite) Host.getField(host.screen(), "noads");
        assertTrue(host.game.isBannerAdsVisible());
        assertEquals(130, noads.getY(), 0);
        PokktBannerView banner = (PokktBannerView) Host.getField(host.activity, "bannerView");
        banner.getChildAt(0).setVisibility(View.GONE);
        host.frame();
        assertEquals(50, noads.getY(), 0);
        host.tap(130, 100); // no-ads in the lowered row
        host.advance(0.7f);
        ComingSoonDialog soon = host.top(ComingSoonDialog.class);
        // A tap on the dialog's own image keeps it open. A tap elsewhere closes it, and so does
        // back.
        host.tapActor(host.find(soon, "coming-soon"));
        host.advance(0.7f);
        assertNotNull(host.top(ComingSoonDialog.class));
        host.tap(360, 200);
        host.advance(0.7f);
        assertNull(host.top(ComingSoonDialog.class));

        new ComingSoonDialog(host.game).show(host.game.stage);
        host.advance(0.7f);
        host.key(Keys.BACK);
        host.advance(0.7f);
        assertNull(host.top(ComingSoonDialog.class));
    }

    @Test
    public void levelManagerReportsNullAndTimerAnimationRunsOut() {
        Host host = Host.start();
        final Object[] loaded = {"not called"};
        // The callback runs before loadAtlasFor returns, and with a null atlas, so the array ends
        // up holding null instead of the marker.
        LevelManager.getInstance().loadAtlasFor("classic", atlas -> loaded[0] = atlas);
        assertArrayEquals(new Object[]{null}, loaded);

        TimerAnimation timer = new TimerAnimation();
        long now = System.currentTimeMillis();
        host.game.batch.begin();
        // draw needs an open batch and returns true while time remains. A start 2 s ago with 10 s
        // allowed is still running, but a start 10.001 s ago has run out.
        assertTrue(timer.draw(host.game, host.game.batch, 360, 640, 50, now - 2000, 10000));
        assertFalse(timer.draw(host.game, host.game.batch, 360, 640, 50, now - 10001, 10000));
        host.game.batch.end();
    }

    @Test
    public void starEffectSpawnsAParticleEveryTwentiethOfASecond() {
        Host host = Host.start();
        StarEffect effect = new StarEffect();
        // The private particle list is read by reflection so the test can watch it grow.
        List<?> particles = (List<?>) Host.getField(effect, "list");
        effect.start();
        try {
            // libGDX's Timer runs on real time and hands its tasks to the next frame.
            waitFor(host, () -> particles.size() >= 10 ? particles : null);
        } finally {
            // Stopping in finally ends the repeating task even if the wait times out.
            effect.stop();
        }
    }

    /**
     * Opens the rater with the home screen's rate-us button and returns it, or null if none
     * appeared.
     */
    private static AppRater openRater(Host host) {
        host.tap(550, 180); // rate-us, in the row raised over the banner
        host.advance(0.5f);
        return host.top(AppRater.class);
    }

    /** A launch as LoadingScreen makes it; true when the rater dialog showed. */
    private static boolean launch(Host host) {
        host.game.launchAppRater(false);
        // One frame lets a newly shown rater join the stage before the lookup. The later advance
        // lets its show action finish before the next launch.
        host.frame();
        boolean shown = host.top(AppRater.class) != null;
        host.advance(0.3f);
        return shown;
    }

    private static void tapAt(Host host, Actor actor, float x, float y) {
        // Converts a point in the actor's own coordinates to stage coordinates, so the tap lands
        // at that spot inside the widget wherever it is laid out.
        Vector2 v = actor.localToStageCoordinates(new Vector2(x, y));
        host.tap(v.x, v.y);
    }

    private static void type(String text) {
        // Each character goes to the current input processor's keyTyped, so it reaches the focused
        // text field. '\b' acts as a backspace.
        for (char c : text.toCharArray()) {
            Gdx.input.getInputProcessor().keyTyped(c);
        }
    }

    private static String repeat(char c, int n) {
        // A new char array is filled with '\0', so replacing that character yields n copies of c.
        // An n of zero gives an empty string.
        return new String(new char[n]).replace('\0', c);
    }

    /**
     * Searches depth first in child order and returns the first match. A matching group is
     * returned without searching inside it, and null means nothing matched.
     */
    private static <T extends Actor> T first(Group group, Class<T> type) {
        for (Actor actor : group.getChildren()) {
            if (type.isInstance(actor)) {
                return type.cast(actor);
            }
            T inner = actor instanceof Group ? first((Group) actor, type) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** Renders frames until the value shows, for up to 5 s of real time (it takes < 0.5 s here). */
    private static <T> T waitFor(Host host, Supplier<T> value) {
        // The value is checked before each frame, so one that is already present costs no frame.
        // The 5 ms sleep between frames lets work running on real time advance.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            T t = value.get();
            if (t != null) {
                return t;
            }
            host.frame();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop still runs until its deadline.
                Thread.currentThread().interrupt();
            }
        }
        // fail throws an AssertionError, so the null return is never reached.
        fail("timed out");
        return null;
    }
}
