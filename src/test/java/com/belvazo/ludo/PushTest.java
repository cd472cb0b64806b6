/*
 * These tests cover friend lists, game requests, rejects and in-game chat. Incoming pushes arrive
 * as intents passed to controller.newIntent, with the push's JSON held in the "data" extra.
 * Outgoing pushes either fail, which the tests see through toasts, or, in the chat test, reach a
 * local HttpServer through the JVM's HTTP proxy properties, which records their form fields.
 * request and message build the incoming intents, with times formatted by FirebaseApi's
 * dateFormat. The tests reuse OnlineTest's helpers to sign in, seed the database and read games
 * back.
 */
package com.belvazo.ludo;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.belvazo.ludo.dialog.ChatDialog;
import com.belvazo.ludo.dialog.SelectColorDialog;
import com.belvazo.ludo.dialogs.InvitationDialog;
import com.belvazo.ludo.dialogs.InviteFriendsDialog;
import com.belvazo.ludo.dialogs.PlayWithFriendsDialog;
import com.belvazo.ludo.screens.Mode;
import com.belvazo.ludo.utils.RawGame;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.belvazo.ludo.OnlineTest.ME;
import static com.belvazo.ludo.OnlineTest.game;
import static com.belvazo.ludo.OnlineTest.read;
import static com.belvazo.ludo.OnlineTest.ref;
import static com.belvazo.ludo.OnlineTest.signIn;
import static com.belvazo.ludo.OnlineTest.until;
import static com.belvazo.ludo.OnlineTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J11 to J13: friends, game requests and chat. Pushes reach the device as intents; pushes the
 * device sends fail here (no push server), so the code's fallbacks and error toasts show.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void playWithFriendsInvitesListsSearchesLimitsAndSendsARequest() {
        Host host = Host.home();
        signIn(host);
        // Two seeded users are active and two are inactive, so the lists can show online players
        // first.
        user("1002", "Blake Tester", true);
        user("1003", "Casey Example", false);
        user("1004", "Dana Placeholder", true);
        user("1005", "Eli Fictional", false);
        // The tap at (530, 760) opens the play-with-friends dialog.
        host.tap(530, 760);
        host.advance(1);
        Dialog friends = ShadowDialog.getLatestDialog();
        assertTrue(friends instanceof PlayWithFriendsDialog);
        friends.findViewById(R.id.invite).performClick();
        host.frame();
        Dialog invite = ShadowDialog.getLatestDialog();
        assertTrue(invite instanceof InviteFriendsDialog);
        ViewGroup invitable = invite.findViewById(R.id.recycler_view);
        assertEquals(Arrays.asList("Eli Fictional", "Frankie Madeup", "Gale Imaginary"), names(invitable));
        // Pressing invite with nothing checked must give a toast and keep the dialog open;
        // checking the third row then lets the invitation go out and the dialog close.
        invite.findViewById(R.id.invite).performClick();
        assertEquals("Please select your friends to invite them.", ShadowToast.getTextOfLatestToast());
        invitable.getChildAt(2).findViewById(R.id.check).performClick();
        invite.findViewById(R.id.invite).performClick();
        host.frame();
        assertEquals("Invitation sent.", ShadowToast.getTextOfLatestToast());
        assertFalse(invite.isShowing());

        host.tap(530, 760);
        host.advance(1);
        friends = ShadowDialog.getLatestDialog();
        assertTrue(friends instanceof PlayWithFriendsDialog);
        // Players who are online come first.
        assertEquals(Arrays.asList("Blake Tester", "Dana Placeholder", "Casey Example"), names(friends.findViewById(R.id.recycler_view1)));
        final ViewGroup all = friends.findViewById(R.id.recycler_view2);
        assertEquals(Arrays.asList("Blake Tester", "Dana Placeholder", "Casey Example", "Eli Fictional"), names(all));
        EditText search = friends.findViewById(R.id.flist2).findViewById(R.id.search);
        // The mixed-case query must still match one name, so the filter ignores case. Filtering
        // runs off the main thread, so until frames until the list changes.
        search.setText("cAs");
        until(host, "the search filters", () -> names(all).equals(Arrays.asList("Casey Example")));
        search.setText("");
        until(host, "an empty search lists all", () -> all.getChildCount() == 4);
        // Checking four rows in turn must refuse the fourth with a toast and leave its box
        // unchecked, so at most three players can be chosen.
        for (int i = 0; i < 4; i++) {
            all.getChildAt(i).findViewById(R.id.check).performClick();
        }
        assertEquals("You can't select more than 3 players.", ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBox) all.getChildAt(3).findViewById(R.id.check)).isChecked());
        // play2 must close the dialog and lead to the colour dialog, and from there to a private
        // game in FACEBOOK mode with ME holding blue.
        friends.findViewById(R.id.play2).performClick();
        assertFalse(friends.isShowing());
        host.advance(0.5f);
        host.tapActor(host.find(host.top(SelectColorDialog.class), "letsGo"));
        host.advance(1);
        assertEquals(Mode.FACEBOOK, OnlineTest.mode(host));
        RawGame game = read(FirebaseApi.getInstance().getCurrentGameId());
        assertTrue(game.isPrivate);
        assertEquals(ME, game.blueTray.playerId);
        // The push server can't be reached: a Facebook game request goes instead.
        until(host, "the request is reported", () -> "Game request sent.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void acceptingAnIncomingRequestJoinsTheFriendsGame() throws Exception {
        Host host = Host.home();
        signIn(host);
        // The id "gone" has no game in the database, so accepting must end in the opponent-left
        // toast after 1.2 s.
        host.controller.newIntent(request("gone", new Date()));
        ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
        host.advance(1.2f);
        assertEquals("Oops! Your opponent has leaved the game.", ShadowToast.getTextOfLatestToast());

        ref("LudoGame/g1").setValue(game(true, "red"));
        host.controller.newIntent(request("g1", new Date()));
        Dialog invitation = ShadowDialog.getLatestDialog();
        assertTrue(invitation instanceof InvitationDialog);
        assertEquals("Blake Tester want to play Ludo with you.", ((TextView) invitation.findViewById(R.id.message)).getText().toString());
        invitation.findViewById(R.id.accept).performClick();
        assertFalse(invitation.isShowing());
        host.advance(1.2f);
        SelectColorDialog colors = host.top(SelectColorDialog.class);
        // Red is held in g1, so the colour dialog must not offer its region while blue stays
        // available.
        assertNull("red is taken", host.find(colors, "redB"));
        assertNotNull(host.find(colors, "blueB"));
        host.tapActor(host.find(colors, "letsGo"));
        host.advance(1);
        assertEquals(Mode.FACEBOOK, OnlineTest.mode(host));
        assertEquals(ME, read("g1").blueTray.playerId);
        assertEquals("fb:1002", read("g1").redTray.playerId);
    }

    @Test
    public void rejectedOrExpiredRequestsSendARejectAndAReceivedRejectIsShown() throws Exception {
        Host host = Host.home();
        signIn(host);
        ref("LudoGame/g1").setValue(game(true, "red"));
        host.controller.newIntent(request("g1", new Date()));
        // Rejecting pushes to the requester's token; with no push server the failure shows as a
        // connectionError toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.reject).performClick();
        // The reject push goes to the requester's token; the push server fails here.
        until(host, "the reject is sent", () -> "connectionError".equals(ShadowToast.getTextOfLatestToast()));

        // Slip 5: requestTime is India time in US-English text, whatever the device's zone and
        // language.
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        try {
            // The toast count is taken beforehand so that until waits for a new toast and does not
            // accept the earlier connectionError.
            int toasts = ShadowToast.shownToastCount();
            host.controller.newIntent(request("g1", new Date()));
            Dialog invitation = ShadowDialog.getLatestDialog();
            // 48 s and then 3 s add up to 51 s, which crosses the 50 s lifetime: the dialog must
            // be showing at 48 s and closed at 51 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(48));
            assertTrue("a fresh request waits", invitation.isShowing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertFalse("50 s after it was sent it expires", invitation.isShowing());
            until(host, "the expiry sends a reject", () -> ShadowToast.shownToastCount() > toasts);
            assertEquals("connectionError", ShadowToast.getTextOfLatestToast());
        } finally {
            // The default zone and locale are restored in finally, so a failed assertion does not
            // leave them changed for later code.
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
        // A request older than 50 s is rejected, and its dialog closed, as soon as it shows.
        host.controller.newIntent(request("g1", new Date(System.currentTimeMillis() - 120000)));
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        JSONObject reject = new JSONObject().put("action", "com.belvazo.ludo.REQUEST_REJECT")
                .put("rejectMessage", "Blake Tester rejected to play Ludo with you.");
        // A received reject must show its rejectMessage as a toast directly from the intent.
        host.controller.newIntent(new Intent().putExtra("message", "rejected").putExtra("data", reject.toString()));
        assertEquals("Blake Tester rejected to play Ludo with you.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chatShowsFreshMessagesOverTheSenderAndPushesPhrasesToThePlayers() throws Exception {
        // The push server is reached through the JVM's proxy settings at a local server.
        List<Map<String, String>> pushes = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port. The handler records each form body and answers
        // 200 with a JSON result field that is itself a JSON string reporting one success and no
        // failure.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/push.php", exchange -> {
            pushes.add(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            byte[] answer = "{\"result\":\"{\\\"success\\\":1,\\\"failure\\\":0}\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // With http.proxyHost set, plain-HTTP connections go through the local server, so a
        // request whose path is /push.php reaches the handler whatever host it names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            Host host = Host.home();
            signIn(host);
            // Game c has blue, red and green held, so quick play joins it as orange. User 1005 is
            // seeded but left out of the game, so its token must not be pushed to.
            ref("LudoGame/c").setValue(game(false, "blue", "red", "green"));
            user("1005", "Eli Fictional", true); // not in the game
            host.tap(190, 390);
            host.advance(1);
            assertEquals(Mode.ONLINE, OnlineTest.mode(host));
            host.controller.newIntent(message("fb:1002", "Hello!", new Date()));
            // A message 31 s old must be ignored, while the fresh one must appear as the message
            // on the sender's tray.
            host.controller.newIntent(message("fb:1003", "Too late", new Date(System.currentTimeMillis() - 31000)));
            host.frame();
            assertEquals("Hello!", Host.getField(OnlineTest.board(host).getTray("fb:1002"), "message"));
            assertNull(Host.getField(OnlineTest.board(host).getTray("fb:1003"), "message"));

            Sprite icon = (Sprite) Host.getField(host.game.getGameScreen(), "chatIcon");
            // The chat icon's sprite position is in world coordinates, so its centre can go
            // straight to tap, which flips y.
            host.tap(icon.getX() + icon.getWidth() / 2, icon.getY() + icon.getHeight() / 2);
            ChatDialog chat = host.top(ChatDialog.class);
            assertNotNull(chat);
            host.advance(0.3f);
            host.tapActor(chat.findActor("Hahaha"));
            host.advance(0.5f);
            assertNull(host.top(ChatDialog.class));
            // After the first push arrives, 300 ms and one more frame give any duplicate push time
            // to land before the count is checked.
            until(host, "the phrase is pushed", () -> !pushes.isEmpty());
            Thread.sleep(300);
            host.frame();
            assertEquals("pushed once", 1, pushes.size());
            assertEquals("Hahaha", pushes.get(0).get("message"));
            // "d" holds comma-separated tokens: those of the three other players plus this
            // device's own token, and never token-1005.
            assertEquals("to the game's players only", new HashSet<>(Arrays.asList("token-1002", "token-1003", "token-1004",
                    FirebaseInstanceId.getInstance().getToken())),
                    new HashSet<>(Arrays.asList(pushes.get(0).get("d").split(","))));
            assertEquals("c", new JSONObject(pushes.get(0).get("data")).getString("gameId"));

            pushes.clear();
            // Pushing to ids may be sent as one request or as several, so tokens are gathered
            // across every recorded push.
            FirebaseApi.getInstance().pushMessage("Hi", "1002", "1003");
            until(host, "a message to Facebook ids is pushed", () -> !pushes.isEmpty());
            Thread.sleep(300);
            host.frame();
            Set<String> tokens = new HashSet<>();
            for (Map<String, String> push : pushes) {
                tokens.addAll(Arrays.asList(push.get("d").split(",")));
            }
            assertEquals("to each id", new HashSet<>(Arrays.asList("token-1002", "token-1003")), tokens);
        } finally {
            // Clearing the proxy properties in finally lets later tests connect directly even when
            // this one fails.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }

    private static Map<String, String> form(String body) throws java.io.UnsupportedEncodingException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            // Splitting with limit 2 keeps any "=" inside a value. A pair without "=" maps to an
            // empty value, so an empty body gives one entry with an empty key and an empty value.
            String[] parts = pair.split("=", 2);
            fields.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return fields;
    }

    private static Intent request(String gameId, Date sent) throws Exception {
        // requestTime is formatted with the app's own dateFormat, so the receiving code parses it
        // back the same way.
        JSONObject data = new JSONObject().put("action", "com.belvazo.ludo.REQUEST").put("gameId", gameId)
                .put("requesterId", "fb:1002").put("requesterName", "Blake Tester")
                .put("requestTime", FirebaseApi.getInstance().dateFormat.format(sent))
                .put("requestMessage", "Blake Tester want to play Ludo with you.");
        return new Intent().putExtra("message", "Blake Tester want to play Ludo with you.").putExtra("data", data.toString());
    }

    private static Intent message(String senderId, String text, Date sent) throws Exception {
        JSONObject data = new JSONObject().put("action", "com.belvazo.ludo.MESSAGE").put("senderId", senderId)
                .put("senderName", "Friend").put("gameId", "c").put("imgUrl", "")
                .put("timeStamp", FirebaseApi.getInstance().dateFormat.format(sent));
        return new Intent().putExtra("message", text).putExtra("data", data.toString());
    }

    /**
     * Names are read from the R.id.name TextView of each child row, in child order, so only rows
     * the view group currently holds are counted.
     */
    private static List<String> names(ViewGroup rows) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }
}
