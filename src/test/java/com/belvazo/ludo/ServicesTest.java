/*
 * Drives the Android start through Robolectric and checks what it serves the game, one test per
 * service. Each test builds its own host, either straight to home or through loading, then works
 * it by screen taps, key presses and direct calls, advancing game time, idling the main looper or
 * drawing frames so that broadcasts, database callbacks and dialog animations have run before it
 * asserts. The database reads and writes go through the users node named by USERS. The helpers
 * below the tests sign in, send connectivity broadcasts, read the log and the database, and
 * collect listener results.
 */
package com.belvazo.ludo;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.belvazo.ludo.dialog.ExitDialog;
import com.belvazo.ludo.dialog.NoInternetDialog;
import com.belvazo.ludo.dialog.ProfileDialog;
import com.belvazo.ludo.dialog.ResultDialog;
import com.belvazo.ludo.dialog.SelectColorDialog;
import com.belvazo.ludo.dialogs.PlayWithFriendsDialog;
import com.belvazo.ludo.host.ShadowGLES20Status;
import com.belvazo.ludo.screens.GameScreen;
import com.belvazo.ludo.screens.Mode;
import com.belvazo.ludo.utils.FriendItem;
import com.belvazo.ludo.utils.Util;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.pokkt.PokktAds;
import com.pokkt.sdk.banners.PokktBannerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the Android start serves the game: connectivity, ads, analytics, leaderboard, chips,
 * Facebook sign-in and Graph calls, and the intents it leaves through.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * Root node of the user records; putUser and readUser both address a user as USERS/id, so the
     * key written and the key read must match.
     */
    private static final String USERS = "LudoUser";

    @Test
    public void offlineOnlineButtonsAndLostConnectionInAnOnlineGameShowNoInternet() {
        Host host = Host.home();
        ConnectivityManager cm = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The original network info is kept in online so it can be put back at the end; until then
        // the connectivity manager reports no active network.
        shadowOf(cm).setActiveNetworkInfo(null);
        // vsOnline, fbfrnds and No-ads (the bottom row sits at y 130 while the banner shows)
        for (float[] button : new float[][]{{190, 390}, {530, 760}, {130, 180}}) {
            host.tap(button[0], button[1]);
            host.advance(0.4f);
            // On the home screen each offline button opens the dialog with only its cross, which
            // must close it before the next button is tapped, or top would find the old dialog.
            NoInternetDialog dialog = host.top(NoInternetDialog.class);
            assertNotNull(dialog);
            assertNull("no Try again on home", host.find(dialog, "try_again"));
            host.tapActor(host.find(dialog, "cross"));
            host.advance(0.4f);
            assertNull(host.top(NoInternetDialog.class));
        }

        GameScreen gameScreen = host.game.getGameScreen();
        gameScreen.setMode(Mode.ANDROID, 1);
        host.game.setScreen(gameScreen);
        // The broadcast is only delivered once the looper runs, and the game only reacts on the
        // next frame; connectivityChanged does both.
        connectivityChanged(host);
        assertNull("a game against the computer needs no connection", host.top(NoInternetDialog.class));

        gameScreen.setMode(Mode.ONLINE_SERVER, 1);
        host.game.setScreen(gameScreen);
        connectivityChanged(host);
        host.advance(0.4f);
        NoInternetDialog dialog = host.top(NoInternetDialog.class);
        assertNotNull(dialog);
        host.tapActor(host.find(dialog, "try_again"));
        host.advance(0.4f);
        // A try again while still offline only toasts; the dialog is checked to stay up before the
        // network is restored.
        assertEquals("No Internet Connection Available.", ShadowToast.getTextOfLatestToast());
        assertNotNull("still offline: the dialog stays", host.top(NoInternetDialog.class));

        shadowOf(cm).setActiveNetworkInfo(online);
        // With the saved network info back, the same try again closes the dialog and leaves the
        // game screen in place.
        host.tapActor(host.find(dialog, "try_again"));
        host.advance(0.4f);
        assertNull(host.top(NoInternetDialog.class));
        assertTrue(host.screen() instanceof GameScreen);
    }

    @Test
    public void bannerFollowsLoadingAndInterstitialAndVideoAdsAreShown() {
        Host host = Host.start();
        host.frame();
        PokktBannerView banner = banner(host);
        assertEquals(1, banner.getChildCount());
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
        // The banner view exists from the first frame but is GONE until the home screen has
        // loaded.
        assertEquals("hidden while loading", View.GONE, banner.getVisibility());
        host.loadHome();
        assertEquals(View.VISIBLE, banner.getVisibility());

        // The stand-in ad network's debug switch makes MyPokktAds toast each ad event.
        PokktAds.Debugging.shouldDebug(host.activity, true);
        startVsComputer(host);
        // Showing and at once hiding a result dialog is what triggers the interstitial here; the
        // toasts only appear once the main looper has run.
        new ResultDialog(host.game, null).show(host.game.stage).hide();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("Interstitial Ad Displayed"));
        assertTrue(ShadowToast.showedToast("Interstitial Ad Closed"));
        assertTrue("re-cached after closing", MyPokktAds.isAdAvailable("Home", false));

        // Two video ads in a row: the first is closed and re-cached, so the second shows too.
        for (int i = 0; i < 2; i++) {
            // Toasts are cleared each round, so the second pass proves a second video ad was shown
            // rather than finding the first one's toasts.
            ShadowToast.reset();
            host.advance(0.6f);
            host.key(Keys.BACK);
            host.advance(0.3f);
            ExitDialog exit = host.top(ExitDialog.class);
            // Answering no in the exit dialog is what starts the video ad.
            host.tapActor(host.find(exit, "no"));
            ShadowLooper.idleMainLooper();
            assertTrue(ShadowToast.showedToast("Video Ad Displayed"));
            assertTrue(ShadowToast.showedToast("Video Ad Completed"));
        }
    }

    @Test
    public void gameEventsReachFlurry() {
        Host host = Host.home();
        host.tap(550, 180); // rate-us
        host.advance(0.4f);
        host.key(Keys.BACK);
        host.advance(0.4f);
        startVsComputer(host);
        // Flurry events are read from the log tag FlurryAgent; timed events end in " (timed)", as
        // the strings here show.
        assertTrue(flurryEvents().contains("RATE_CLICKED (timed)"));
        assertTrue(flurryEvents().contains("GAME_STARTED_IN_ANDROID_MODE_WITH_2_PLAYER (timed)"));
    }

    @Test
    public void leaderboardIsTheTop50ByPlayCountSortedByResult() {
        Host host = Host.home();
        // The numbers after each id are play, complete and incomplete counts; the trailing comment
        // is the result the leaderboard reports for that user.
        putUser("a", 10, 2, 0);   // 1.0
        putUser("b", 20, 1, 5);   // -0.5
        putUser("c", 0, 6, 0);    // never played: 0
        putUser("d", 30, 4, 1);   // 1.8
        // Rows a sign-in of another test may have left are not ours to rank.
        List<String> ids = new ArrayList<>();
        List<Double> results = new ArrayList<>();
        for (Object row : leaderboard(host)) {
            String id = ((JSONObject) row).optString("id");
            // Single letter ids are the ones written above; longer ids, such as those left by a
            // sign-in, are skipped.
            if (id.length() == 1) {
                ids.add(id);
                results.add(((JSONObject) row).optDouble("result"));
            }
        }
        // Ranked by result, highest first: d 1.8, a 1.0, c 0, b -0.5.
        assertEquals("[d, a, c, b]", ids.toString());
        assertEquals(1.8, results.get(0), 1e-4);
        assertEquals("never played", 0, results.get(2), 0);
        assertEquals(-0.5, results.get(3), 1e-4);

        // 47 more users with 5 plays give 51 rows with the four above; keeping the 50 most played
        // drops c, the only one with 0 plays.
        for (int i = 0; i < 47; i++) {
            putUser("f" + i, 5, 0, 0);
        }
        List<Object> board = leaderboard(host);
        assertEquals(50, board.size());
        for (Object row : board) {
            assertFalse("the least played row falls off", "c".equals(((JSONObject) row).optString("id")));
        }
    }

    @Test
    public void balanceIsLocalSignedOutAndTheUsersChipsSignedIn() {
        Host host = Host.home();
        // Signed out the balance starts at 500 and setBalance changes it locally.
        assertEquals(500, host.game.getBalance());
        host.game.setBalance(420);
        assertEquals(420, host.game.getBalance());

        signIn();
        // Signing in creates the user record under fb:1001 with 500 chips, active, and the
        // instance token as its gcmToken, and the game balance then comes from that record.
        LudoUser user = readUser("fb:1001");
        assertEquals(500, user.chips);
        assertTrue(user.active);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), user.gcmToken);
        assertEquals(500, host.game.getBalance());

        host.game.setBalance(650);
        // The new balance is only written to the database once the main looper has run.
        ShadowLooper.idleMainLooper();
        assertEquals(650, readUser("fb:1001").chips);
        assertEquals(650, host.game.getBalance());

        FirebaseApi.getInstance().updateDataFromFacebook();
        ShadowLooper.idleMainLooper();
        assertEquals("Alex Sample", readUser("fb:1001").name);
        // Refreshing the profile from Facebook rewrites the name but keeps the chips set above.
        assertEquals("the profile leaves the chips", 650, readUser("fb:1001").chips);
    }

    @Test
    public void graphCallsParseFriendsFollowPagingAndReachTheListener() {
        Host.home();
        FirebaseApi api = FirebaseApi.getInstance();
        Collector signedOut = new Collector();
        api.getFBAppFriendsList(signedOut);
        // Before sign-in the Graph call fails through onError with Login error.
        assertEquals("Login error", signedOut.error);

        signIn();
        Collector app = new Collector();
        Collector taggable = new Collector();
        Collector invitable = new Collector();
        api.getFBAppFriendsList(app);
        api.getFBFriendsList(taggable);
        api.getFBInvitableFriendList(invitable);
        Collector zero = new Collector();
        api.postMyScoreOnFB(0, zero);
        // A score of 0 is refused through onError before the looper runs, so no request is made.
        assertEquals("refused at once", "score can't  be less than or equal to 0.", zero.error);
        // The three friend calls only complete once the main looper runs.
        ShadowLooper.idleMainLooper();

        assertEquals("[1002 Blake Tester https://example.com/pictures/1002.png, 1003 Casey Example "
                + "https://example.com/pictures/1003.png, 1004 Dana Placeholder https://example.com/pictures/1004.png]",
                friends(app));
        // The taggable list holds four friends, one more than the app friends list.
        assertEquals(4, ((List<?>) taggable.data).size());
        assertEquals("[inv-1005 Eli Fictional https://example.com/pictures/1005.png, inv-1006 Frankie Madeup "
                + "https://example.com/pictures/1006.png, inv-1007 Gale Imaginary https://example.com/pictures/1007.png]",
                friends(invitable));
    }

    @Test
    public void signingInFromHomeShowsTheFacebookNameAndGoesOn() {
        Host host = Host.home();
        // The play with friends button signs in first; the frames let the sign-in finish and the
        // waiting action run.
        host.tap(530, 760); // play with friends: signs in first
        host.advance(0.3f);
        for (int i = 0; i < 5; i++) {
            host.frame();
        }
        assertTrue(host.game.isLoggedIn());
        assertEquals("Alex Sample", host.game.getPlayerName(1));
        assertTrue("the action waiting for the sign-in runs once connected",
                ShadowDialog.getLatestDialog() instanceof PlayWithFriendsDialog);
        ShadowDialog.getLatestDialog().dismiss();
        host.tap(245, 1230); // the name bar: the profile is Facebook's now
        host.advance(0.3f);
        // Once signed in, tapping the name bar opens no profile dialog.
        assertNull(host.top(ProfileDialog.class));
    }

    @Test
    public void clipCutsThePictureToACircle() {
        Host.start();
        // 90x60: a red square in the middle, green bands either side of it
        Pixmap pixmap = new Pixmap(90, 60, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.GREEN);
        pixmap.fill();
        pixmap.setColor(Color.RED);
        pixmap.fillRectangle(15, 0, 60, 60);
        Sprite clipped = Util.clip(new Sprite(new Texture(pixmap)));
        // Clipping the 90x60 picture gives a 60x60 texture, the shorter side.
        assertEquals(60, clipped.getTexture().getWidth());
        assertEquals(60, clipped.getTexture().getHeight());
        // read back from the upload: clip frees its pixmap
        ByteBuffer circle = ShadowGLES20Status.lastTexture;
        int red = Color.rgba8888(Color.RED);
        // Each pixel is 4 RGBA bytes, so (y * 60 + x) * 4 is the start of pixel x, y; here the
        // centre, 30, 30.
        assertEquals(red, circle.getInt((30 * 60 + 30) * 4));
        // Pixel 2, 30 of the result is source pixel 17, 30 if the square is cut from the middle at
        // offset 15, which is red; a cut from the left edge would make it green.
        assertEquals("the square is taken from the middle", red, circle.getInt((30 * 60 + 2) * 4));
        for (int[] corner : new int[][]{{0, 0}, {59, 0}, {0, 59}, {59, 59}}) {
            // Byte 3 of each corner pixel is its alpha; 0 means the corners fall outside the
            // circle.
            assertEquals(0, circle.get((corner[1] * 60 + corner[0]) * 4 + 3));
        }
    }

    @Test
    public void shareFromHomeLeavesThroughAChooser() {
        Host host = Host.home();
        host.tap(670, 1230); // share
        host.advance(0.3f);
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        // Sharing starts a chooser that wraps an ACTION_SEND intent carrying the store link as its
        // text.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.belvazo.ludo", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(flurryEvents().contains("SHARE_CLICKED (timed)"));
    }

    // ---- helpers ----

    private static void startVsComputer(Host host) {
        // The vs computer button opens the colour dialog; letsGo then starts the game with the
        // default choices.
        host.tap(190, 760);
        host.advance(0.4f);
        SelectColorDialog dialog = host.top(SelectColorDialog.class);
        host.tapActor(host.find(dialog, "letsGo"));
        host.advance(1.2f);
        assertTrue(host.screen() instanceof GameScreen);
    }

    private static void connectivityChanged(Host host) {
        // The broadcast goes to the application context, idling the looper delivers it to the
        // receivers, and the frame lets the game react.
        host.activity.getApplicationContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        host.frame();
    }

    private static PokktBannerView banner(Host host) {
        // The banner is looked for among the direct children of the activity's content view; if
        // none is found the test fails with an AssertionError.
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof PokktBannerView) {
                return (PokktBannerView) content.getChildAt(i);
            }
        }
        throw new AssertionError("no banner");
    }

    /** Signs in with Facebook as the home screen's online buttons do, without their follow-up. */
    private static void signIn() {
        FirebaseApi.getInstance().startLoginWithFacebook();
        // The looper is idled several times so that the sign-in's chained callbacks have all run
        // before the caller asserts.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
        }
    }

    private static List<String> flurryEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            events.add(item.msg);
        }
        return events;
    }

    private static void putUser(String id, long played, long complete, long incomplete) {
        // The id is set on the record as well as used as its database key.
        LudoUser user = new LudoUser(id);
        user.id = id;
        user.gamePlayCount = played;
        user.gameCompleteCount = complete;
        user.gameInCompleteCount = incomplete;
        FirebaseDatabase.getInstance().getReference(USERS).child(id).setValue(user);
    }

    private static List<Object> leaderboard(Host host) {
        final List<Object> result = new ArrayList<>();
        // The callback fills result; the list is read only after the looper has been idled and a
        // frame drawn, and stays empty if the callback has not fired by then.
        host.activity.getLeaderBoardData(users -> result.addAll(users));
        ShadowLooper.idleMainLooper();
        host.frame();
        return result;
    }

    private static LudoUser readUser(String uid) {
        // A one element array lets the anonymous listener hand back the read record; if the
        // listener has not run when the looper has idled, null is returned.
        final LudoUser[] user = new LudoUser[1];
        FirebaseDatabase.getInstance().getReference(USERS).child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                user[0] = snapshot.getValue(LudoUser.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        ShadowLooper.idleMainLooper();
        return user[0];
    }

    private static String friends(Collector collector) {
        List<String> items = new ArrayList<>();
        for (Object item : (List<?>) collector.data) {
            FriendItem friend = (FriendItem) item;
            items.add(friend.getId() + " " + friend.getName() + " " + friend.getPicture());
        }
        return items.toString();
    }

    /**
     * Keeps the last data or error a FirebaseApi call reported, so a test can run the call, idle
     * the looper and then check which of the two arrived.
     */
    private static class Collector implements FirebaseApi.TaskListener {
        Object data;
        String error;

        @Override
        public void onComplete(Object data) {
            this.data = data;
        }

        @Override
        public void onError(String message) {
            this.error = message;
        }
    }
}
