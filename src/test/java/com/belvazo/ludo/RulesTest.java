package com.belvazo.ludo;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.belvazo.ludo.dialog.DicePickerDialog;
import com.belvazo.ludo.dialog.ResultDialog;
import com.belvazo.ludo.dialog.SelectColorDialog;
import com.belvazo.ludo.model.Board;
import com.belvazo.ludo.model.Node;
import com.belvazo.ludo.model.Token;
import com.belvazo.ludo.model.Tray;
import com.belvazo.ludo.screens.GameScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static com.belvazo.ludo.GameTest.activeTokens;
import static com.belvazo.ludo.GameTest.board;
import static com.belvazo.ludo.GameTest.roll;
import static com.belvazo.ludo.GameTest.script;
import static com.belvazo.ludo.GameTest.tap;
import static com.belvazo.ludo.GameTest.tray;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private Host host;
    private Board board;

    @Test
    public void trayExitRepeatRollsThreeSixesCaptureAndSafeNodes() {
        start(2, null, 3, 1, 6, 3, 6, 6, 6, 5, 6, 6, 6, 5, 2, 2, 3);
        Tray blue = tray(board, "blue"), red = tray(board, "red");

        // A 3 with nothing on the board passes the turn; a 1 brings a token out.
        roll(host, blue);
        assertTrue(red.turn());
        assertEquals(4, blue.getRemainingTokenCount());

        roll(host, red);
        Token redToken = red.getToken(0);
        tap(host, redToken);
        host.advance(0.5f);
        assertEquals(21, redToken.getCurrentNode().getNodeNo());
        assertTrue(blue.turn());

        // A 6 rolls again: the 6 brings the token out and the 3 walks it on.
        roll(host, blue);
        roll(host, blue);
        Token blueToken = blue.getToken(0);
        tap(host, blueToken);
        host.advance(1.5f);
        assertEquals(5, blueToken.getCurrentNode().getNodeNo());

        // Three 6s pass the turn and move nothing.
        for (int i = 0; i < 3; i++) {
            roll(host, red);
        }
        assertTrue(blue.turn());
        assertEquals(21, redToken.getCurrentNode().getNodeNo());
        assertEquals(3, red.getRemainingTokenCount());

        roll(host, blue);
        host.advance(1.5f);
        for (int i = 0; i < 3; i++) {
            roll(host, red);
        }
        // Blue lands on red's start, a safe node: both tokens stay.
        roll(host, blue);
        host.advance(1.5f);
        assertSame(redToken.getCurrentNode(), blueToken.getCurrentNode());
        assertEquals(2, redToken.getCurrentNode().getTokens().size());

        // Red steps off to node 23, where blue's 2 captures it.
        roll(host, red);
        host.advance(1f);
        assertEquals(23, redToken.getCurrentNode().getNodeNo());
        roll(host, blue);
        host.advance(1f);
        assertEquals(23, blueToken.getCurrentNode().getNodeNo());
        assertNull(redToken.getCurrentNode());
        assertEquals(4, red.getRemainingTokenCount());
        // The capture earns another roll.
        roll(host, blue);
        host.advance(1f);
        assertEquals(26, blueToken.getCurrentNode().getNodeNo());
    }

    @Test
    public void laneHomeWrongTokenRanksAndResult() {
        start(3, null, 5, 2, 3, 5, 1, 1);
        Tray blue = tray(board, "blue"), red = tray(board, "red"), green = tray(board, "green");
        Token a = place(blue, 66, 46), b = place(blue, 75, 55);
        place(red, 18, 55);
        empty(blue);
        empty(red);

        // B cannot move 5 past its home; A walks past node 70 into blue's lane.
        roll(host, blue);
        tap(host, b);
        assertEquals("Select another token", ShadowToast.getTextOfLatestToast());
        assertEquals(75, b.getCurrentNode().getNodeNo());
        tap(host, a);
        host.advance(1.5f);
        assertEquals(71, a.getCurrentNode().getNodeNo());

        // Red's 2 overshoots and green's 3 brings nothing out; blue's 5 takes A home.
        roll(host, red);
        roll(host, green);
        assertTrue(blue.turn());
        roll(host, blue);
        tap(host, a);
        host.advance(2.5f);
        assertTrue(a.getCurrentNode().isHome());
        assertFalse(activeTokens(board).contains(a));
        assertTrue(blue.turn());

        // Home gives another roll: B finishes blue, then red finishes and green is left.
        roll(host, blue);
        host.advance(2f);
        assertTrue(red.turn());
        roll(host, red);
        host.advance(2.5f);
        Map<?, ?> ranks = (Map<?, ?>) Host.getField(board, "rankList");
        assertSame(blue, ranks.get(1));
        assertSame(red, ranks.get(2));
        assertSame(green, ranks.get(3));
        assertNotNull(host.top(ResultDialog.class));
    }

    /**
     * With a 6 and a 1 pending, a tray token asks which roll to spend: a tap outside the picker
     * puts the token back, and picking the 1 brings it out with the 6 still to play.
     */
    @Test
    public void dicePickerSpendsTheChosenRoll() {
        start(2, null, 6, 1);
        Tray blue = tray(board, "blue");
        roll(host, blue);
        roll(host, blue);
        Token token = blue.getToken(0);
        tap(host, token);
        host.advance(0.6f);
        host.tap(360, 1200);
        host.advance(0.6f);
        assertNull(host.top(DicePickerDialog.class));
        assertEquals(4, blue.getRemainingTokenCount());

        tap(host, token);
        host.advance(0.6f);
        host.tapActor(host.find(host.top(DicePickerDialog.class), "1"));
        host.advance(0.6f);
        assertEquals(2, token.getCurrentNode().getNodeNo());
        assertEquals(List.of(6), Host.getField(board, "moves"));
    }

    /**
     * With the pending moves 6 and 4 the bot must walk its second token by the 4 that hits:
     * Board.canHit adds the gap between the start nodes (getGap(BLUE, GREEN) is -26, so
     * 27 + 4 - 26 meets green's 5), and Board.hitOpponent spends that 4 (moves.remove(k)); the 6
     * would carry it past. Without the hit the bot would bring a token out and move its first
     * token, which sits on an unsafe node. The 1 rolled after the capture brings tokens out.
     */
    @Test
    public void botCapturesWithThePendingMoveThatHits() {
        start(1, "1/green", 6, 4, 1);
        Tray bot = tray(board, "blue"), green = tray(board, "green");
        place(bot, 7, 5);
        Token hitter = place(bot, 41, 27), target = place(green, 45, 5);

        host.advance(6f);
        assertEquals(45, hitter.getCurrentNode().getNodeNo());
        assertNull(target.getCurrentNode());
        assertTrue(green.turn());
    }

    /**
     * From home, opens vs computer (players 1) or pass and play (2 or 3 players), taps the given
     * swatch, if any, and "let's go"; returns as soon as the game screen shows. Blue plays first
     * and the dice roll the given faces.
     */
    private void start(int players, String swatch, Integer... faces) {
        host = Host.home();
        script(0, faces);
        host.tap(players == 1 ? 190 : 530, players == 1 ? 760 : 390);
        host.advance(0.6f);
        SelectColorDialog dialog = host.top(SelectColorDialog.class);
        if (players == 3) {
            host.tapActor(host.find(dialog, "3-playerA"));
            host.advance(0.2f);
        }
        if (swatch != null) {
            host.tapActor(GameTest.byUserObject(dialog, swatch));
        }
        Group table = players == 3 ? (Group) Host.getField(dialog, "table3") : dialog;
        host.tapActor(host.find(table, "letsGo"));
        for (int i = 0; i < 40 && !(host.screen() instanceof GameScreen); i++) {
            host.advance(0.05f);
        }
        assertTrue(host.screen() instanceof GameScreen);
        board = board(host);
    }

    /**
     * Takes a token out of the tray and stands it on the node with the given number, as if it had
     * walked moveCount steps from its start node.
     */
    @SuppressWarnings("unchecked")
    private Token place(Tray tray, int nodeNo, int moveCount) {
        Token token = tray.getFirstToken();
        Node node = ((List<Node>) Host.getField(board, "path")).get(nodeNo - 1);
        token.setCurrentNode(node);
        token.setPosition(node.x - 10, node.y + 5);
        node.addToken(token);
        Host.setField(token, "moveCount", moveCount);
        activeTokens(board).add(token);
        return token;
    }

    private static void empty(Tray tray) {
        while (tray.getFirstToken() != null) {
            // taken out
        }
    }
}
