/*
 * These tests play quick online games end to end through Host. They write LudoUser and LudoGame
 * records into the Realtime Database as other devices would, tap through the UI, and read games
 * back to check what this device wrote. Each test calls Host.home before it writes anything,
 * because starting a Host drops the database instance. user, game and tray build the records, ref
 * turns slash paths into references, read fetches one game synchronously by idling the looper, and
 * until frames until a worker thread's result arrives. PushTest reuses these helpers.
 */
package com.belvazo.ludo;

import android.content.Context;
import android.net.ConnectivityManager;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.RandomXS128;
import com.belvazo.ludo.dialog.ExitDialog;
import com.belvazo.ludo.dialog.NoOnlinePlayerAvailableDialog;
import com.belvazo.ludo.dialog.SelectColorDialog;
import com.belvazo.ludo.model.Board;
import com.belvazo.ludo.model.Node.NodeColor;
import com.belvazo.ludo.screens.GameScreen;
import com.belvazo.ludo.screens.HomeScreen;
import com.belvazo.ludo.screens.Mode;
import com.belvazo.ludo.utils.RawGame;
import com.belvazo.ludo.utils.RawGameStatus;
import com.belvazo.ludo.utils.RawToken;
import com.belvazo.ludo.utils.RawTray;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J10: quick online games through the Android start, the in-memory database and the Facebook
 * sign-in stand-ins. The other players are written into the database as their devices would.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

    /**
     * ME is the id the tests expect the signed-in player to hold in trays and in updatedBy.
     */
    static final String ME = "fb:1001";
    /**
     * IDS and NAMES are parallel arrays: game gives its i-th colour to IDS[i] with NAMES[i], so a
     * game can be built with at most three held colours.
     */
    static final String[] IDS = {"1002", "1003", "1004"};
    static final String[] NAMES = {"Blake Tester", "Casey Example", "Dana Placeholder"};

    @Test
    public void quickGameSignsInCreatesStartsSyncsAndLeaves() {
        Host host = Host.home();
        user("1002", "Blake Tester", true);
        // The first occupied colour starts and every die shows 6.
        MathUtils.random = new RandomXS128() {
            @Override
            public int nextInt(int bound) {
                // nextInt(6) returns 5, the highest face, and any other bound returns 0.
                return bound == 6 ? 5 : 0;
            }
        };
        // The tap at (190, 390) starts a quick game while signed out; the assertions that follow
        // require that sign-in completes and the colour dialog then shows.
        host.tap(190, 390);
        host.advance(1);
        assertTrue(FirebaseApi.getInstance().isLoggedIn());
        SelectColorDialog colors = host.top(SelectColorDialog.class);
        assertNotNull("the sign-in goes on to the quick game", colors);
        assertNotNull(host.find(colors, "single-player--selection-board"));
        host.tapActor(host.find(colors, "letsGo"));
        host.advance(1);
        assertEquals(Mode.ONLINE, mode(host));
        // The current game id is the key of the game this device created; its blue tray must hold
        // the signed-in player with status WAITING.
        String key = FirebaseApi.getInstance().getCurrentGameId();
        RawGame game = read(key);
        assertEquals(RawGameStatus.WAITING, game.status);
        assertEquals(ME, game.blueTray.playerId);
        assertEquals("Alex Sample", game.blueTray.playerName);

        // Writing a full green tray stands for a second device joining. Within 0.2 s the screen
        // must count two active trays.
        ref("LudoGame/" + key + "/greenTray").setValue(tray("fb:1002", "Blake Tester", NodeColor.GREEN));
        host.advance(0.2f);
        assertEquals(2, host.game.getGameScreen().getNoOfActiveTray());
        endWaitingTime(host);
        game = read(key);
        assertEquals(RawGameStatus.RUNNING, game.status);
        assertEquals("blue", game.currentTurn);
        assertEquals(RawGameStatus.RUNNING, host.game.getGameScreen().getStatus());

        // The tap at (150, 270) rolls for blue. With the patched random the game record must show
        // ME as updatedBy and a moves list of exactly one 6.
        host.tap(150, 270);
        host.advance(2);
        game = read(key);
        assertEquals(ME, game.updatedBy);
        assertEquals(Collections.singletonList(6), game.moves);

        // BACK opens the ExitDialog, and tapping its yes region leaves the game.
        host.key(Keys.BACK);
        host.advance(0.5f);
        host.tapActor(host.find(host.top(ExitDialog.class), "yes"));
        host.advance(1);
        assertTrue(host.screen() instanceof HomeScreen);
        game = read(key);
        assertNull(game.blueTray.playerId);
        assertEquals("fb:1002", game.greenTray.playerId);
        assertEquals("one player left waits again", RawGameStatus.WAITING, game.status);
        // Slip 4: the leaver held the turn, so it passes to the player who stays.
        assertEquals("green", game.currentTurn);
    }

    /** FirebaseApi's upkeep when the activity stops removes games not updated for 10 minutes. */
    @Test
    public void stoppingRemovesGamesIdleForTenMinutes() {
        Host host = Host.home();
        // made ten minutes ago: the age is measured from now
        FirebaseApi.getInstance().cal.add(Calendar.MINUTE, -10);
        RawGame stale = game(false, "red");
        // Eleven minutes is past the ten-minute limit. The fresh game uses the current time, so it
        // must survive.
        stale.updatedTime = FirebaseApi.getInstance().dateFormat.format(new Date(System.currentTimeMillis() - 11 * 60000));
        ref("LudoGame/stale").setValue(stale);
        ref("LudoGame/fresh").setValue(game(false, "red"));
        // Stopping the activity triggers the upkeep; idling the looper delivers the database
        // removals before read checks them.
        host.controller.stop();
        ShadowLooper.idleMainLooper();
        assertNull(read("stale"));
        assertNotNull(read("fresh"));
    }

    @Test
    public void quickGameJoinsAWaitingPublicGameTakingTheLastFreeColour() {
        Host host = Host.home();
        signIn(host);
        // Game a is private, b is running and c is public and waiting with blue, red and green
        // held. Quick play must skip a and b and take orange, the only colour free in c.
        RawGame running = game(false, "red", "green");
        running.status = RawGameStatus.RUNNING;
        ref("LudoGame/a").setValue(game(true, "red"));
        ref("LudoGame/b").setValue(running);
        ref("LudoGame/c").setValue(game(false, "blue", "red", "green"));
        host.tap(190, 390);
        host.advance(1);
        assertNull("three colours taken: no colour to pick", host.top(SelectColorDialog.class));
        assertEquals(Mode.ONLINE, mode(host));
        assertEquals("c", FirebaseApi.getInstance().getCurrentGameId());
        assertEquals(ME, read("c").orangeTray.playerId);
        assertNull(read("a").blueTray.playerId);
        assertNull(read("b").blueTray.playerId);
        assertEquals(4, host.game.getGameScreen().getNoOfActiveTray());
    }

    @Test
    public void nobodyJoiningInTimeOffersAGameAgainstTheServerBot() {
        Host host = Host.home();
        String key = waitAlone(host);
        assertNotNull(read(key));
        endWaitingTime(host);
        NoOnlinePlayerAvailableDialog dialog = host.top(NoOnlinePlayerAvailableDialog.class);
        assertNotNull(dialog);
        // The lone player's game must already be removed by the time the dialog asks about the
        // bot.
        assertNull("the lone player's game is left", read(key));
        host.advance(0.5f);
        host.tapActor(host.find(dialog, "yes"));
        host.advance(1);
        assertEquals(Mode.ONLINE_SERVER, mode(host));
        assertEquals(NodeColor.GREEN, board(host).getTray("Bot").getNodeColor());
    }

    /** A wait that ends offline neither starts nor rewrites the lone player's game. */
    @Test
    public void waitEndingOfflineLeavesTheLoneGameWaiting() {
        Host host = Host.home();
        String key = waitAlone(host);
        // A marker written before the network goes away shows whether this device rewrote the game
        // afterwards.
        ref("LudoGame/" + key + "/updatedBy").setValue("server");
        // A null active network makes ConnectivityManager report no connection.
        shadowOf((ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        endWaitingTime(host);
        host.advance(0.5f);
        assertEquals(RawGameStatus.WAITING, read(key).status);
        assertEquals("server", read(key).updatedBy);
    }

    /** Signs in and creates a quick game that waits with no one else; returns its key. */
    static String waitAlone(Host host) {
        signIn(host);
        host.tap(190, 390);
        host.advance(1);
        host.tapActor(host.find(host.top(SelectColorDialog.class), "letsGo"));
        host.advance(1);
        return FirebaseApi.getInstance().getCurrentGameId();
    }

    static void signIn(Host host) {
        // One frame lets the sign-in callbacks run before a current user is required.
        FirebaseApi.getInstance().startLoginWithFacebook();
        host.frame();
        assertNotNull(FirebaseApi.getInstance().getCurrentUser());
    }

    static Mode mode(Host host) {
        assertTrue(host.screen() instanceof GameScreen);
        return host.game.getGameScreen().getMode();
    }

    static Board board(Host host) {
        // board is read by reflection, by field name, from the game screen.
        return (Board) Host.getField(host.game.getGameScreen(), "board");
    }

    /** Board times the wait with System.currentTimeMillis: set its start back past 30 s. */
    static void endWaitingTime(Host host) {
        // 31000 ms puts the start one second past the 30 s wait. The 0.2 s advance gives the board
        // frames in which to notice.
        Host.setField(board(host), "gameStateChangedTime", System.currentTimeMillis() - 31000);
        host.advance(0.2f);
    }

    static void user(String facebookId, String name, boolean active) {
        LudoUser user = new LudoUser(facebookId);
        // A facebookId of "1002" gives the key "fb:1002" under LudoUser and the gcmToken
        // "token-1002", which PushTest expects as a push target.
        user.id = "fb:" + facebookId;
        user.name = name;
        user.active = active;
        user.gcmToken = "token-" + facebookId;
        ref("LudoUser/" + user.id).setValue(user);
    }

    /** A waiting game whose given colours are held by 1002, 1003 and 1004 in turn. */
    static RawGame game(boolean isPrivate, String... colours) {
        RawGame game = new RawGame();
        game.isPrivate = isPrivate;
        game.updatedBy = "server";
        game.updatedTime = FirebaseApi.getInstance().dateFormat.format(new Date());
        // Every colour first gets an empty RawTray, so colours that are not held are written as
        // empty trays and not left null.
        for (String colour : new String[]{"blue", "red", "green", "orange"}) {
            Host.setField(game, colour + "Tray", new RawTray());
        }
        for (int i = 0; i < colours.length; i++) {
            user(IDS[i], NAMES[i], true);
            // Colour names map to enum constants in upper case, so "red" becomes RED.
            Host.setField(game, colours[i] + "Tray", tray("fb:" + IDS[i], NAMES[i], NodeColor.valueOf(colours[i].toUpperCase())));
        }
        return game;
    }

    static RawTray tray(String id, String name, NodeColor color) {
        RawTray tray = new RawTray();
        tray.playerId = id;
        tray.playerName = name;
        tray.active = true;
        // Each tray gets four tokens in fields token1 to token4, with ids made of the colour's
        // string and the number 1 to 4.
        for (int i = 1; i <= 4; i++) {
            RawToken token = new RawToken(color, null);
            token.id = color.toString() + i;
            Host.setField(tray, "token" + i, token);
        }
        return tray;
    }

    static DatabaseReference ref(String path) {
        // "LudoGame/abc/greenTray" starts at the root child LudoGame and then descends through abc
        // and greenTray.
        String[] parts = path.split("/");
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            ref = ref.child(parts[i]);
        }
        return ref;
    }

    static RawGame read(String key) {
        // A one-element array lets the anonymous listener hand back its value. The result stays
        // null when the path holds no data, when the read is cancelled or when no callback arrives
        // during the idle.
        final RawGame[] result = new RawGame[1];
        ref("LudoGame/" + key).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot.getValue(RawGame.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        ShadowLooper.idleMainLooper();
        return result[0];
    }

    /** Frames until an answer from a worker thread (a failed push, a list filter) has come. */
    static void until(Host host, String what, BooleanSupplier done) {
        // The wait has a 60 s wall-clock limit and runs one frame about every 5 ms. The final
        // assertion fails with the message what if done never turns true.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            host.frame();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue(what, done.getAsBoolean());
    }
}
