/*
 * Plays whole games under Robolectric through a Host, with the dice fixed by script. script
 * replaces MathUtils.random so that six-sided rolls come from a queue and the first-turn choice is
 * a set value. Helpers read the board, trays and active tokens from private fields by reflection,
 * and turn a tray's dice or a token into a screen point to tap. The tests check game flow, setup
 * dialogs and toggles by stepping rendered time forward after each input.
 */
package com.belvazo.ludo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.RandomXS128;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.belvazo.ludo.dialog.ExitDialog;
import com.belvazo.ludo.dialog.ResultDialog;
import com.belvazo.ludo.dialog.SelectColorDialog;
import com.belvazo.ludo.model.Board;
import com.belvazo.ludo.model.Token;
import com.belvazo.ludo.model.Tray;
import com.belvazo.ludo.screens.GameScreen;
import com.belvazo.ludo.screens.HomeScreen;
import com.belvazo.ludo.screens.Mode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    @Test
    public void versusComputerPlaysToTheResultAndRestarts() {
        Host host = Host.home();
        // The bot (orange) starts: 6 brings a token out, 3 moves it; later it rolls 2s. The
        // player's red token needs 6+5, then 6+6+5 three times, to walk its 56 steps home.
        script(1, 6, 3, 6, 5, 2, 6, 6, 5, 2, 6, 6, 5, 2, 6, 6, 5);
        host.tap(190, 760);
        host.advance(0.6f);
        SelectColorDialog dialog = host.top(SelectColorDialog.class);
        // Picking red leaves orange to the bot, which the tray lookups below confirm.
        host.tapActor(byUserObject(dialog, "1/red"));
        host.tapActor(host.find(dialog, "letsGo"));
        host.advance(1f);
        assertTrue(host.screen() instanceof GameScreen);
        assertEquals(Mode.ANDROID, host.game.getGameScreen().getMode());
        Board board = board(host);
        Tray red = tray(board, "red"), bot = tray(board, "orange");
        assertEquals(2, board.getNoOfActiveTray());
        assertEquals("Player 1", red.getPlayerName());
        assertEquals("Bot", bot.getPlayerId());
        // The player's last token is the one left to bring home.
        for (int i = 1; i < 4; i++) {
            red.setToken(i, null, null);
        }

        host.advance(4f);
        List<Token> active = activeTokens(board);
        assertEquals(1, active.size());
        // After 4 s the bot has played its 6 and 3. Its token is the only one out, at node 62, and
        // the turn has passed to red.
        assertEquals(62, active.get(0).getCurrentNode().getNodeNo());
        assertTrue(red.turn());

        roll(host, red);
        roll(host, red);
        Token token = red.getToken(0);
        // One tap on the token plays the roll, taking it to node 26.
        tap(host, token);
        host.advance(4f);
        assertEquals(26, token.getCurrentNode().getNodeNo());
        // The bot rolls a 2 between red's turns. Each red turn is three rolls because a 6 grants
        // another, and the loop never taps the token.
        for (int turn = 0; turn < 3; turn++) {
            assertTrue(red.turn());
            roll(host, red);
            roll(host, red);
            roll(host, red);
            host.advance(6f);
        }
        assertTrue(token.getCurrentNode().isHome());
        // rankList maps a finishing place to its tray. Red, the first home, is rank 1, and the bot
        // is placed 2 when the game ends.
        Map<?, ?> ranks = (Map<?, ?>) Host.getField(board, "rankList");
        assertSame(red, ranks.get(1));
        assertSame(bot, ranks.get(2));
        ResultDialog result = host.top(ResultDialog.class);
        // Against the bot, the result dialog has no "home" actor.
        assertNull(host.find(result, "home"));

        host.tapActor(host.find(result, "restart"));
        host.advance(1f);
        assertNull(host.top(ResultDialog.class));
        // Restart builds a new Board, so red again has all four tokens, although three were
        // removed earlier.
        assertNotSame(board, board(host));
        assertEquals(4, tray(board(host), "red").getRemainingTokenCount());
    }

    @Test
    public void passAndPlaySetsPlayerCountNamesAndColours() {
        Host host = Host.home();
        host.tap(530, 390);
        host.advance(0.6f);
        SelectColorDialog dialog = host.top(SelectColorDialog.class);
        Group three = (Group) Host.getField(dialog, "table3");
        // "3-playerA" switches the colour dialog to its three-player table.
        host.tapActor(host.find(dialog, "3-playerA"));
        host.advance(0.2f);
        assertTrue(three.isVisible());

        List<TextField> names = new ArrayList<>();
        collect(three, TextField.class, names);
        // A typed name is stored; a field cleared by a tap and left blank when the focus moves on
        // falls back to "Player 3".
        host.tapActor(names.get(2));
        type("Bo");
        assertEquals("Bo", host.game.getPlayerName(3));
        // A second tap clears the field. Moving focus away while it is empty restores the default,
        // and typing then goes to player 2's field.
        host.tapActor(names.get(2));
        host.tapActor(names.get(1));
        assertEquals("Player 3", names.get(2).getText());
        assertEquals("Player 3", host.game.getPlayerName(3));
        type("Ann");
        assertEquals("Ann", host.game.getPlayerName(2));

        // Blue clashes with another player's colour, so letsGo shows an Android toast and keeps
        // both the dialog and the home screen.
        host.tapActor(byUserObject(three, "3/blue"));
        host.tapActor(host.find(three, "letsGo"));
        host.advance(0.6f);
        assertEquals("Two or more player can't have same color.", ShadowToast.getTextOfLatestToast());
        assertSame(dialog, host.top(SelectColorDialog.class));
        assertTrue(host.screen() instanceof HomeScreen);

        // Orange removes the clash. With three trays active, the unused green tray has no player
        // name.
        host.tapActor(byUserObject(three, "3/orange"));
        host.tapActor(host.find(three, "letsGo"));
        host.advance(1.5f);
        assertTrue(host.screen() instanceof GameScreen);
        Board board = board(host);
        assertEquals(Mode.NORMAL, board.getMode());
        assertEquals(3, board.getNoOfActiveTray());
        assertEquals("Player 1", tray(board, "blue").getPlayerName());
        assertEquals("Ann", tray(board, "red").getPlayerName());
        assertEquals("Player 3", tray(board, "orange").getPlayerName());
        assertNull(tray(board, "green").getPlayerName());
    }

    @Test
    public void inGameVibrateRestartAndExit() {
        Host host = Host.home();
        host.tap(530, 390);
        host.advance(0.6f);
        host.tapActor(host.find(host.top(SelectColorDialog.class), "letsGo"));
        host.advance(1f);
        assertTrue(host.game.isVibrateOn());
        // The bottom-centre button turns vibration off.
        host.tap(360, 1245);
        host.advance(0.3f);
        assertFalse(host.game.isVibrateOn());

        Board board = board(host);
        // R restarts at once, with no dialog, and gives a new Board.
        host.key(Keys.R);
        assertNotSame(board, board(host));
        board = board(host);

        host.key(Keys.BACK);
        host.advance(0.3f);
        // "no" closes the exit dialog and keeps the same game. "yes" below returns to the home
        // screen.
        host.tapActor(host.find(host.top(ExitDialog.class), "no"));
        host.advance(0.3f);
        assertNull(host.top(ExitDialog.class));
        assertSame(board, board(host));

        host.key(Keys.BACK);
        host.advance(0.3f);
        host.tapActor(host.find(host.top(ExitDialog.class), "yes"));
        host.advance(1f);
        assertTrue(host.screen() instanceof HomeScreen);
    }

    @Test
    public void homeSoundAndMusicToggles() {
        Host host = Host.home();
        Music music = host.game.manager.get("sound/game music sound.mp3", Music.class);
        // The sound and music buttons sit higher while the banner shows, like the home screen's
        // bottom row.
        float y = host.game.isBannerAdsVisible() ? 180 : 100;
        assertTrue(music.isPlaying());
        host.tap(270, y);
        host.advance(0.3f);
        assertFalse(host.game.isSoundOn());
        // Turning music off also stops the playing track, and turning it back on restarts it.
        host.tap(410, y);
        host.advance(0.3f);
        assertFalse(host.game.isMusicOn());
        assertFalse(music.isPlaying());
        host.tap(410, y);
        host.advance(0.3f);
        assertTrue(host.game.isMusicOn());
        assertTrue(music.isPlaying());
    }

    /**
     * Scripts the dice faces, in order, and picks which active tray (in the order blue, red,
     * green, orange) gets the first turn.
     */
    static void script(final int first, Integer... faces) {
        // The faces are copied into a queue, so each six-sided roll takes the next one.
        final ArrayDeque<Integer> queue = new ArrayDeque<>(Arrays.asList(faces));
        // MathUtils.random is a static field, so this generator stays in place for everything that
        // runs after.
        MathUtils.random = new RandomXS128() {
            @Override
            public int nextInt(int bound) {
                // A bound of 6 is treated as a dice roll and returns the face minus one. Once the
                // queue is empty, rolls fall back to real random numbers. Any bound of 4 or less
                // returns first, which chooses the starting tray. For example, with red and orange
                // active, first 1 gives orange.
                if (bound == 6 && !queue.isEmpty()) {
                    return queue.poll() - 1;
                }
                return bound <= 4 ? first : super.nextInt(bound);
            }
        };
    }

    static Board board(Host host) {
        // Reads GameScreen's private board. A restart swaps in a new instance, so call this again
        // after one.
        return (Board) Host.getField(host.game.getGameScreen(), "board");
    }

    static Tray tray(Board board, String colour) {
        // Tray fields are named by colour, for example "redTray".
        return (Tray) Host.getField(board, colour + "Tray");
    }

    @SuppressWarnings("unchecked")
    static List<Token> activeTokens(Board board) {
        return (List<Token>) Host.getField(board, "activeTokens");
    }

    /**
     * Taps the tray's dice, beside the board on the tray's side, and waits out the roll.
     */
    static void roll(Host host, Tray tray) {
        // Trays left of x 360 have their dice at x 150 and the rest at 570. Trays above y 690 have
        // theirs at y 1110 and the rest at 270.
        host.tap(tray.getX() < 360 ? 150 : 570, tray.getY() > 690 ? 1110 : 270);
        host.advance(0.6f);
    }

    static void tap(Host host, Token token) {
        // Taps the token's centre, worked out from its position and size in world coordinates.
        host.tap(token.getX() + token.getWidth() / 2, token.getY() + token.getHeight() / 2);
    }

    /**
     * Searches depth first like first, but matches on the user object, such as "1/red". equals is
     * called on value, so value must not be null.
     */
    static Actor byUserObject(Group group, Object value) {
        for (Actor actor : group.getChildren()) {
            if (value.equals(actor.getUserObject())) {
                return actor;
            }
            Actor inner = actor instanceof Group ? byUserObject((Group) actor, value) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /**
     * Unlike byUserObject, this keeps every match in order and does not search inside a matching
     * actor.
     */
    private static <T> void collect(Group group, Class<T> type, List<T> found) {
        for (Actor actor : group.getChildren()) {
            if (type.isInstance(actor)) {
                found.add(type.cast(actor));
            } else if (actor instanceof Group) {
                collect((Group) actor, type, found);
            }
        }
    }

    private static void type(String text) {
        // Each character goes to whichever field has keyboard focus, as typed text.
        for (char c : text.toCharArray()) {
            Gdx.input.getInputProcessor().keyTyped(c);
        }
    }
}
