/*
 * Runs a four-colour Ludo board. It lays out a linked track of nodes and drives turns from the
 * dice roll through the token walk, cuts, home arrivals and ranking to the hand-over of the turn.
 * Human rolls enter through touchUp and handleMoveOf, while bot turns chain playBotTurn and
 * handleBotMove through tween delays. The pending values in moves, selectedToken, activeTokens,
 * isRolled and currentTray are shared by all these paths, and most follow-up steps run in tween
 * completion callbacks. Local changes go out as RawGame snapshots, and received snapshots queue in
 * updateArray for updateBoard to replay one at a time.
 */
package com.belvazo.ludo.model;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Align;
import com.belvazo.ludo.LudoGame;
import com.belvazo.ludo.dialog.DicePickerDialog;
import com.belvazo.ludo.dialog.NoOnlinePlayerAvailableDialog;
import com.belvazo.ludo.dialog.ResultDialog;
import com.belvazo.ludo.screens.GameScreen;
import com.belvazo.ludo.screens.Mode;
import com.belvazo.ludo.sound.SoundManager;
import com.belvazo.ludo.utils.RawGame;
import com.belvazo.ludo.utils.RawGameStatus;
import com.belvazo.ludo.utils.RawToken;
import com.belvazo.ludo.utils.RawTray;
import com.belvazo.ludo.utils.SpriteAccessor;
import com.belvazo.ludo.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Board extends Sprite {

    /**
     * Seconds getMaxTimeAllowed returns outside ONLINE mode, where the waiting limit is 30
     * instead; only consulted while an online game is in WAITING.
     */
    public static final long MAX_FRIEND_WAIT_TIME = 60; //seconds
    /**
     * Duration in seconds of each one-node step tween; the hop pushed beside it (two 0.1 s scale
     * tweens) lasts as long, so a walk of k nodes takes about k × 0.2 s, the same figure
     * updateActiveTokens adds per step to its delay.
     */
    private static final float TOKEN_SPEED = 0.2f;
    /**
     * Track nodes in creation order, rebuilt by generatePath; node numbers run 1 to 76 and equal
     * index plus one, and draw walks this list to paint the tokens each node holds.
     */
    ArrayList<Node> path = new ArrayList<>();
    private LudoGame game;
    private Tray blueTray;
    private Tray greenTray;
    private Tray orangeTray;
    private Tray redTray;
    /**
     * Colour of the player whose roll is being resolved; set by handleMoveOf, playBotTurn and
     * changeTurn, and used to choose the successor branch while walking and to filter which board
     * tokens a touch can pick.
     */
    private Node.NodeColor currentTray;
    /**
     * Dice values rolled this turn and not yet spent; a 6 earns another roll, so values
     * accumulate, and each move removes the value it uses. changeTurn clears it.
     */
    private ArrayList<Integer> moves = new ArrayList<>();
    /**
     * Passed to Node.drawTokens so the current colour's board tokens are highlighted while the
     * player has to choose one.
     */
    private boolean highlighActiveTokens;
    /**
     * Token lifted off its node for a walk or an entry slide; draw paints it last, and touchUp
     * ignores touches while it is non-null. Set back to null when its animation completes or the
     * move is abandoned.
     */
    private Token selectedToken;
    /**
     * Tokens of all colours on the track: added when a token reaches its start node, removed when
     * it is cut or reaches home, so a player with no tray tokens and none here has finished.
     */
    private ArrayList<Token> activeTokens = new ArrayList<>();
    private boolean isGameOver;
    /**
     * Finishing order: key 1 maps to the first tray to finish and keys count up from there;
     * drawRanks and ResultDialog read it.
     */
    private HashMap<Integer, Tray> rankList = new HashMap<>();
    private Sprite rank1Sprite;
    private Sprite rank2Sprite;
    private Sprite rank3Sprite;
    private Sprite sparkle;
    /**
     * Step count of the last local move, copied into snapshots and overwritten from received ones.
     */
    private int selectedMove;
    /**
     * Set when a cut grants a bonus roll; while set, three sixes in a row do not forfeit the turn.
     * changeTurn resets it.
     */
    private boolean skippThriceSix;
    private Mode playMode;
    /**
     * Lobby state of an online game: WAITING shows the countdown overlay, RUNNING enables play;
     * each applied snapshot replaces it.
     */
    private RawGameStatus onlineStatus = RawGameStatus.WAITING;
    /**
     * Epoch milliseconds of the last status change or restart of the wait; getEllapsedTime
     * measures from here.
     */
    private long gameStateChangedTime = System.currentTimeMillis();
    /**
     * Degrees of rotation for the sparkle behind rank medals, raised by one on each drawRanks
     * call, so the spin speed follows the frame rate.
     */
    int angle = 0;
    /**
     * Latch so the handling for a wait without opponents runs once; initMode clears it.
     */
    private boolean notify;
    /**
     * Value of a roll for which no token has been picked yet, sent in snapshots so peers can
     * replay the roll animation; set back to 0 once a token is chosen.
     */
    private int lastRolledDice;
    /**
     * True from the start of applying a snapshot until its last step finishes; handleOnline starts
     * the next queued snapshot only while this is false.
     */
    boolean isUpdating = false;
    /**
     * True once the human on turn has rolled and must act; touchUp then routes touches to tokens
     * instead of the dice. Cleared to allow another roll and by changeTurn.
     */
    boolean isRolled = false;


    /**
     * Loads board and tray sprites and creates the four trays before anything is positioned; each
     * tray is told its dice colour.
     */
    public Board(LudoGame game) {
        super(game.skin.getSprite("ludo"));
        this.game = game;

        blueTray = new Tray(game.skin.getSprite("blueTray"), this);
        redTray = new Tray(game.skin.getSprite("redTray"), this);
        greenTray = new Tray(game.skin.getSprite("greenTray"), this);
        orangeTray = new Tray(game.skin.getSprite("yelloTray"), this);

        rank1Sprite = game.skin.getSprite("gold");
        rank2Sprite = game.skin.getSprite("silver");
        rank3Sprite = game.skin.getSprite("bronze");
        sparkle = game.skin.getSprite("chota-sparkle");
        // A centred origin lets the scale tweens in showHomeAnimation grow the sparkle around its
        // middle; alpha and scale 0 keep it hidden until then.
        sparkle.setOriginCenter();
        sparkle.setAlpha(0);
        sparkle.setScale(0);


        blueTray.setDice(Node.NodeColor.BLUE);
        redTray.setDice(Node.NodeColor.RED);
        greenTray.setDice(Node.NodeColor.GREEN);
        orangeTray.setDice(Node.NodeColor.ORANGE);

        // Runs the overridden setPosition, which places the trays and builds the track; it has to
        // come after the trays exist because generatePath hands each tray its start node.
        setPosition(0, 0);
    }

    /**
     * Builds the 76-node track as a linked graph: a ring of 52 shared nodes, 13 per quarter, plus
     * a six-node home column per colour. Cells are 43 pixels with 46-pixel spacing, placed
     * relative to the board's origin. Each ring node gets a default successor, and the node where
     * a colour turns off also receives a successor passed with that colour; home nodes get none.
     */
    private void generatePath() {
        // Clearing first matters because setPosition calls this again whenever the board is moved.
        path.clear();

        // c is the running node number, starting at 1, so each node's number equals its index in
        // path plus one.
        int c = 0;
        Node node = null;


        // Nodes 1 to 6: a column at x+293 that starts at y+15 and climbs by height plus 3, giving
        // y offsets 15, 61, 107, 153, 199, 245.
        for (int i = 0; i < 6; i++) {
            node = new Node(getX() + 293, getY() + 15, 43, 43);
            c++;
            node.setNodeNo(c);
            if (path.size() > 0) {
                Node previous = path.get(path.size() - 1);
                previous.setNextNode(node, null);
                node.setY(previous.getY() + previous.getHeight() + 3);
            }

            // Node 2 is safe and is where blue tokens enter the board.
            if (i == 1) {
                node.setSafe(true);
                blueTray.setStartNode(node);
            }
            path.add(node);
        }

        // Nodes 7 to 12: a row at y+290 running left from x+247 in 46-pixel steps and ending at
        // x+17; node 10 is safe.
        for (int i = 0; i < 6; i++) {
            node = new Node(getX() + 293 - 46, getY() + 290, 43, 43);
            c++;
            node.setNodeNo(c);
            if (path.size() > 0) {
                Node previous = path.get(path.size() - 1);
                previous.setNextNode(node, null);
                node.setX(previous.getX() - previous.getWidth() - 3);
            }

            if (i == 3) {
                node.setSafe(true);
            }
            path.add(node);
        }

        // Node 13 sits above node 12 at (x+17, y+337); it receives two successors, node 14 for RED
        // and node 20 as the default.
        node = new Node(getX() + 293, getY() + 337, 43, 43);
        c++;
        node.setNodeNo(c);
        if (path.size() > 0) {
            Node previous = path.get(path.size() - 1);
            previous.setNextNode(node, null);
            node.setX(previous.getX());
        }
        path.add(node);

        // n remembers node 13's index so the ring can resume from it after RED's column has been
        // built.
        int n = path.size() - 1;

        // Nodes 14 to 18 run right from node 13 as RED's column; only this first link is passed
        // RED, the rest of the column is linked by default.
        node = new Node(getX() + 293, getY() + 337, 43, 43);
        c++;
        node.setNodeNo(c);
        if (path.size() > 0) {
            Node previous = path.get(path.size() - 1);
            previous.setNextNode(node, Node.NodeColor.RED);
            node.setX(previous.getX() + previous.getWidth() + 3);
            node.setY(previous.getY());
        }
        path.add(node);

        for (int i = 0; i < 4; i++) {
            node = new Node(getX() + 293 - 46, getY() + 290, 43, 43);
            c++;
            node.setNodeNo(c);
            if (path.size() > 0) {
                Node previous = path.get(path.size() - 1);
                previous.setNextNode(node, null);
                node.setX(previous.getX() + previous.getWidth() + 3);
                node.setY(previous.y);
            }
            path.add(node);
        }

        // Node 19 is RED's home: 63 pixels tall and lowered by 10, so its centre stays on the row
        // (y+10 below, +31.5 up gives the same centre as a 43-pixel cell at +21.5).
        node = new Node(getX() + 293, getY() + 337, 43, 63);
        c++;
        node.setNodeNo(c);
        node.setHome(true, Node.NodeColor.RED);
        if (path.size() > 0) {
            Node previous = path.get(path.size() - 1);
            previous.setNextNode(node, Node.NodeColor.RED);
            node.setX(previous.getX() + previous.getWidth() + 3);
            node.setY(previous.getY() - 10);
        }
        path.add(node);


        // Node 20 resumes the ring from node 13, directly above it at y+383.
        node = new Node(getX() + 293, getY() + 383, 43, 43);
        c++;
        node.setNodeNo(c);
        Node anchor = path.get(n);
        anchor.setNextNode(node, null);
        node.setX(anchor.getX());
        path.add(node);


        // Nodes 21 to 25 run right at y+383 from x+63 to x+247; node 21 is safe and is RED's entry
        // node.
        for (int i = 0; i < 5; i++) {
            node = new Node(getX() + 293, getY() + 383, 43, 43);
            c++;
            node.setNodeNo(c);
            if (path.size() > 0) {
                Node previous = path.get(path.size() - 1);
                previous.setNextNode(node, null);
                node.setX(previous.getX() + previous.getWidth() + 3);
            }

            if (i == 0) {
                node.setSafe(true);
                redTray.setStartNode(node);
            }
            path.add(node);
        }


        // Node 26 steps diagonally to (x+293, y+429), at the foot of the column that follows.
        node = new Node(getX() + 293, getY() + 383, 43, 43);
        c++;
        node.setNodeNo(c);
        if (path.size() > 0) {
            Node previous = path.get(path.size() - 1);
            previous.setNextNode(node, null);
            node.setX(previous.getX() + previous.getWidth() + 3);
            node.setY(previous.getY() + previous.getHeight() + 3);
        }
        path.add(node);

        // Nodes 27 to 31 climb at x+293 with a 2.8-pixel gap instead of 3; node 29 is safe.
        for (int i = 0; i < 5; i++) {
            node = new Node(getX() + 293, getY() + 15, 43, 43);
            c++;
            node.setNodeNo(c);
            if (path.size() > 0) {
                Node previous = path.get(path.size() - 1);
                previous.setNextNode(node, null);
                node.setY(previous.getY() + previous.getHeight() + 2.8f);
            }

            if (i == 2) {
                node.setSafe(true);
            }
            path.add(node);
        }

        // Node 32 is one cell right of the column top; n now marks it as GREEN's turn-off.
        node = new Node(getX() + 293, getY() + 337, 43, 43);
        c++;
        node.setNodeNo(c);
        if (path.size() > 0) {
            Node previous = path.get(path.size() - 1);
            previous.setNextNode(node, null);
            node.setX(previous.getX() + previous.getWidth() + 3);
            node.setY(previous.getY());
        }
        path.add(node);
        n = path.size() - 1;

        // Node 33 starts GREEN's column, running down from node 32.
        node = new Node(getX() + 293, getY() + 337, 43, 43);
        c++;
        node.setNodeNo(c);
        if (path.size() > 0) {
            Node previous = path.get(path.size() - 1);
            previous.setNextNode(node, Node.NodeColor.GREEN);
            node.setX(previous.getX());
            node.setY(previous.getY() - previous.getHeight() - 3);
        }
        path.add(node);

        for (int i = 0; i < 4; i++) {
            node = new Node(getX() + 293 - 46, getY() + 290, 43, 43);
            c++;
            node.setNodeNo(c);
            if (path.size() > 0) {
                Node previous = path.get(path.size() - 1);
                previous.setNextNode(node, null);
                node.setX(previous.getX());
                node.setY(previous.y - previous.getHeight() - 3);
            }
            path.add(node);
        }


        // Node 38 is GREEN's home: 63 pixels wide and shifted left by 10 to stay centred on the
        // column.
        node = new Node(getX() + 293, getY() + 337, 63, 43);
        c++;
        node.setNodeNo(c);
        node.setHome(true, Node.NodeColor.GREEN);
        if (path.size() > 0) {
            Node previous = path.get(path.size() - 1);
            previous.setNextNode(node, Node.NodeColor.GREEN);
            node.setX(previous.getX() - 10);
            node.setY(previous.getY() - previous.getHeight() - 3);
        }
        path.add(node);


        // Node 39 continues the ring from node 32, one cell to its right.
        node = new Node(getX() + 293, getY() + 337, 43, 43);
        c++;
        node.setNodeNo(c);
        if (path.size() > 0) {
            Node previous = path.get(n);
            previous.setNextNode(node, null);
            node.setX(previous.getX() + previous.getWidth() + 3);
            node.setY(previous.getY());
        }
        path.add(node);

        // Nodes 40 to 44 descend; node 40 is safe and is GREEN's entry node.
        for (int i = 0; i < 5; i++) {
            node = new Node(getX() + 293, getY() + 15, 43, 43);
            c++;
            node.setNodeNo(c);
            if (path.size() > 0) {
                Node previous = path.get(path.size() - 1);
                previous.setNextNode(node, null);
                node.setY(previous.getY() - previous.getHeight() - 2.8f);
                node.setX(previous.x);
            }

            if (i == 0) {
                node.setSafe(true);
                greenTray.setStartNode(node);
            }
            path.add(node);
        }

        // Node 45 steps diagonally down and right, to the start of a row.
        node = new Node(getX() + 293, getY() + 337, 43, 43);
        c++;
        node.setNodeNo(c);
        if (path.size() > 0) {
            Node previous = path.get(path.size() - 1);
            previous.setNextNode(node, null);
            node.setX(previous.getX() + previous.getWidth() + 3);
            node.setY(previous.getY() - previous.getHeight() - 3);
        }
        path.add(node);

        // Nodes 46 to 50 run right; node 48 is safe.
        for (int i = 0; i < 5; i++) {
            node = new Node(getX() + 293 - 46, getY() + 290, 43, 43);
            c++;
            node.setNodeNo(c);
            if (path.size() > 0) {
                Node previous = path.get(path.size() - 1);
                previous.setNextNode(node, null);
                node.setX(previous.getX() + previous.getWidth() + 3);
                node.setY(previous.y);
            }

            if (i == 2) {
                node.setSafe(true);
            }
            path.add(node);
        }

        // Node 51 sits below node 50 and is ORANGE's turn-off.
        node = new Node(getX() + 293, getY() + 337, 43, 43);
        c++;
        node.setNodeNo(c);
        if (path.size() > 0) {
            Node previous = path.get(path.size() - 1);
            previous.setNextNode(node, null);
            node.setX(previous.getX());
            node.setY(previous.getY() - previous.getHeight() - 3);
        }
        path.add(node);

        n = path.size() - 1;

        // Node 52 starts ORANGE's column, running left from node 51.
        node = new Node(getX() + 293, getY() + 337, 43, 43);
        c++;
        node.setNodeNo(c);
        if (path.size() > 0) {
            Node previous = path.get(path.size() - 1);
            previous.setNextNode(node, Node.NodeColor.ORANGE);
            node.setX(previous.getX() - previous.getWidth() - 3);
            node.setY(previous.getY());
        }
        path.add(node);

        for (int i = 0; i < 4; i++) {
            node = new Node(getX() + 293 - 46, getY() + 290, 43, 43);
            c++;
            node.setNodeNo(c);
            if (path.size() > 0) {
                Node previous = path.get(path.size() - 1);
                previous.setNextNode(node, null);
                node.setX(previous.getX() - previous.getWidth() - 3);
                node.setY(previous.y);
            }
            path.add(node);
        }

        // Node 57 is ORANGE's home, 63 pixels tall and lowered by 10 like RED's.
        node = new Node(getX() + 293, getY() + 337, 43, 63);
        c++;
        node.setNodeNo(c);
        node.setHome(true, Node.NodeColor.ORANGE);
        if (path.size() > 0) {
            Node previous = path.get(path.size() - 1);
            previous.setNextNode(node, Node.NodeColor.ORANGE);
            node.setX(previous.getX() - previous.getWidth() - 3);
            node.setY(previous.getY() - 10);
        }
        path.add(node);

        // Node 58 continues the ring one cell below node 51.
        node = new Node(getX() + 293, getY() + 337, 43, 43);
        c++;
        node.setNodeNo(c);
        if (path.size() > 0) {
            Node previous = path.get(n);
            previous.setNextNode(node, null);
            node.setX(previous.getX());
            node.setY(previous.getY() - previous.getHeight() - 3);
        }
        path.add(node);

        // Nodes 59 to 63 run left; node 59 is safe and is ORANGE's entry node.
        for (int i = 0; i < 5; i++) {
            node = new Node(getX() + 293 - 46, getY() + 290, 43, 43);
            c++;
            node.setNodeNo(c);
            if (path.size() > 0) {
                Node previous = path.get(path.size() - 1);
                previous.setNextNode(node, null);
                node.setX(previous.getX() - previous.getWidth() - 3);
                node.setY(previous.y);
            }

            if (i == 0) {
                node.setSafe(true);
                orangeTray.setStartNode(node);
            }
            path.add(node);
        }

        // Node 64 steps diagonally down and left, to the top of a descending column.
        node = new Node(getX() + 293, getY() + 337, 43, 43);
        c++;
        node.setNodeNo(c);
        if (path.size() > 0) {
            Node previous = path.get(path.size() - 1);
            previous.setNextNode(node, null);
            node.setX(previous.getX() - previous.getWidth() - 3);
            node.setY(previous.getY() - previous.getHeight() - 3);
        }
        path.add(node);


        // Nodes 65 to 69 descend to y+15; node 67 is safe.
        for (int i = 0; i < 5; i++) {
            node = new Node(getX() + 293 - 46, getY() + 290, 43, 43);
            c++;
            node.setNodeNo(c);
            if (path.size() > 0) {
                Node previous = path.get(path.size() - 1);
                previous.setNextNode(node, null);
                node.setX(previous.getX());
                node.setY(previous.y - previous.getHeight() - 3);
            }

            if (i == 2) {
                node.setSafe(true);
            }
            path.add(node);
        }

        // Node 70 closes the ring.
        node = new Node(getX() + 293, getY() + 337, 43, 43);
        c++;
        node.setNodeNo(c);
        if (path.size() > 0) {
            Node previous = path.get(path.size() - 1);
            previous.setNextNode(node, null);
            node.setX(previous.getX() - previous.getWidth() - 3);
            node.setY(previous.getY());

            // Node 70's default successor is node 1, and the next block also gives it a BLUE
            // successor. Blue therefore walks 50 ring steps from node 2 and then 6 column steps
            // into home, 56 in all, the same count each colour has from its entry node to its
            // home.
            node.setNextNode(path.get(0), null);

        }
        path.add(node);

        // Nodes 71 to 75 climb from node 70 as BLUE's column.
        node = new Node(getX() + 293, getY() + 337, 43, 43);
        c++;
        node.setNodeNo(c);
        if (path.size() > 0) {
            Node previous = path.get(path.size() - 1);
            previous.setNextNode(node, Node.NodeColor.BLUE);
            node.setX(previous.getX());
            node.setY(previous.getY() + previous.getHeight() + 3);
        }
        path.add(node);

        for (int i = 0; i < 4; i++) {
            node = new Node(getX() + 293 - 46, getY() + 290, 43, 43);
            c++;
            node.setNodeNo(c);
            if (path.size() > 0) {
                Node previous = path.get(path.size() - 1);
                previous.setNextNode(node, null);
                node.setX(previous.getX());
                node.setY(previous.y + previous.getHeight() + 3);
            }
            path.add(node);
        }

        // Node 76 is BLUE's home, 63 pixels wide and shifted left by 10.
        node = new Node(getX() + 293, getY() + 337, 63, 43);
        c++;
        node.setNodeNo(c);
        node.setHome(true, Node.NodeColor.BLUE);
        if (path.size() > 0) {
            Node previous = path.get(path.size() - 1);
            previous.setNextNode(node, Node.NodeColor.BLUE);
            node.setX(previous.getX() - 10);
            node.setY(previous.getY() + previous.getHeight() + 3);
        }
        path.add(node);

    }

    /**
     * Paint order sets stacking: board, dice values, trays, tokens node by node, then the lifted
     * token on top, then sparkle and medals, and last the online overlay.
     */
    @Override
    public void draw(Batch batch) {
        super.draw(batch);
        drawMoves(batch);
        blueTray.draw(batch);
        redTray.draw(batch);
        greenTray.draw(batch);
        orangeTray.draw(batch);

        // currentTray and highlighActiveTokens let each node mark the tokens the current player
        // may pick.
        for (int i = 0; i < path.size(); i++) {
            path.get(i).drawTokens(batch, currentTray, highlighActiveTokens);
        }

        // selectedToken has been removed from its node, so it is drawn here instead, together with
        // its footprint trail.
        if (selectedToken != null) {
            selectedToken.draw(batch);
            selectedToken.drawFootPrint(batch);
        }

        sparkle.draw(batch);
        drawRanks(batch);

        // Runs every frame in these modes; besides the lobby overlay it also starts the next
        // queued snapshot.
        if (playMode == Mode.ONLINE || playMode == Mode.FACEBOOK) {
            handleOnline(batch);
        }


    }

    /**
     * Reused result of filterMoves6and1; its contents change on every call, so callers must not
     * keep it.
     */
    ArrayList<Integer> entryMovesBuffer = new ArrayList<>();

    private void handleOnline(Batch batch) {

        switch (onlineStatus) {
            case WAITING:
                // While waiting nobody holds the turn; the trays are cleared on every frame.
                blueTray.setTurn(false);
                redTray.setTurn(false);
                greenTray.setTurn(false);
                orangeTray.setTurn(false);

                drawShade(batch, game.renderer, game.camera);
                game.loading.draw(batch);
                // Remaining seconds are the limit minus elapsed seconds: with the 30-second ONLINE
                // limit and 12 seconds elapsed the text shows 18.
                if (!notify) {
                    game.fb64.draw(batch, "Waiting for other players to join within\n" + (getMaxTimeAllowed() - getEllapsedTime()) + "\nseconds...", 0, 600, 720, Align.center, true);
                }

                // Once time is up, fewer than two seated players ends the wait, once thanks to
                // notify; two or more start the game.
                if ((getMaxTimeAllowed() - getEllapsedTime()) <= 0) {
                    if (getNoOfActiveTray() < 2 && !notify) {
                        notify = true;
                        onWaitingTimeEllapsed();
                    } else if (getNoOfActiveTray() >= 2) {
                        game.startCurrentGame();
                        // Restarting the clock pushes the remaining time above zero again, so
                        // startCurrentGame is not called on every following frame while the status
                        // is still WAITING.
                        gameStateChangedTime = System.currentTimeMillis();

                    }
                }
                break;

            case RUNNING:
                Tray turnTray;

                // The first tray reporting the turn is used; null when none holds it.
                if (blueTray.turn()) {
                    turnTray = blueTray;
                } else if (redTray.turn()) {
                    turnTray = redTray;
                } else if (greenTray.turn()) {
                    turnTray = greenTray;
                } else if (orangeTray.turn()) {
                    turnTray = orangeTray;
                } else {
                    turnTray = null;
                }
                // Lights up the tray on turn when a pending 1 or 6 could bring one of its
                // remaining tray tokens out; every other tray's highlight is switched off.
                if (turnTray != null && !turnTray.isOnHighlight() && moves.size() > 0 && turnTray.getRemainingTokenCount() > 0 && (moves.contains(1) || moves.contains(6))) {
                    turnTray.setHiglightOn(true);
                }
                if (turnTray != blueTray) {
                    blueTray.setHiglightOn(false);
                }

                if (turnTray != redTray) {
                    redTray.setHiglightOn(false);
                }

                if (turnTray != greenTray) {
                    greenTray.setHiglightOn(false);
                }

                if (turnTray != orangeTray) {
                    orangeTray.setHiglightOn(false);
                }

                break;
        }
        // Starts the oldest queued snapshot once the previous one has finished; updateBoard
        // removes it from the queue when its last step is done, so snapshots are applied one at a
        // time.
        if (updateArray.size() > 0 && !isUpdating) {
            updateBoard(updateArray.get(0));
        }

    }

    /**
     * 30 seconds for ONLINE; other modes that reach the waiting screen get MAX_FRIEND_WAIT_TIME.
     */
    private long getMaxTimeAllowed() {
        return playMode == Mode.ONLINE ? 30 : MAX_FRIEND_WAIT_TIME;
    }

    /**
     * Without a connection nothing happens, and because notify is already set the timeout is not
     * handled again for this wait.
     */
    private void onWaitingTimeEllapsed() {
        if (game.isInternetConnected()) {
            game.leaveGameSilently();
            new NoOnlinePlayerAvailableDialog(game).show(game.stage);
        }
    }

    private void drawShade(Batch batch, ShapeRenderer renderer, OrthographicCamera camera) {
        // ShapeRenderer cannot draw while the batch is active, so the batch is ended here and
        // begun again at the end; blending has to be on for the 0.7 alpha to dim the board instead
        // of painting it black.
        batch.end();
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        renderer.setProjectionMatrix(camera.combined);
        renderer.begin(ShapeRenderer.ShapeType.Filled);
        renderer.setColor(Color.BLACK);
        renderer.getColor().a = 0.7f;
        // Inset by 15 pixels at each side and 10 at top and bottom.
        renderer.rect(getX() + 15, getY() + 10, getWidth() - 30, getHeight() - 20);
        renderer.end();
        batch.begin();
    }

    /**
     * Medals are centred on each ranked tray over the sparkle, scaled 1.5 times and rotated by
     * angle. Ranks are read as keys 1 up to the map size; only ranks 1 to 3 have a medal sprite.
     */
    private void drawRanks(Batch batch) {
        if (rankList != null && rankList.size() != 0) {
            angle++;
            for (int i = 0; i < rankList.size(); i++) {
                Tray rankedTray = rankList.get(i + 1);
                if (rankedTray != null) {

                    Sprite sprite = null;
                    switch (i + 1) {
                        case 1:
                            sprite = rank1Sprite;
                            break;
                        case 2:
                            sprite = rank2Sprite;
                            break;
                        case 3:
                            sprite = rank3Sprite;
                            break;
                    }
                    if (sprite != null) {
                        batch.draw(sparkle, rankedTray.getX() + rankedTray.getWidth() / 2 - sparkle.getWidth() / 2, rankedTray.getY() + rankedTray.getHeight() / 2 - sparkle.getHeight() / 2, sparkle.getWidth() / 2, sparkle.getHeight() / 2, sparkle.getWidth(), sparkle.getHeight(), 1.5f, 1.5f, angle);
                        batch.draw(sprite, rankedTray.getX() + rankedTray.getWidth() / 2 - sprite.getWidth() / 2, rankedTray.getY() + rankedTray.getHeight() / 2 - sprite.getHeight() / 2);
                    }
                }
            }
        }
    }

    /**
     * The same moves list goes to all four trays while its monitor is held; which tray shows the
     * values is decided in Tray.drawMoves.
     */
    private void drawMoves(Batch batch) {

        synchronized (moves) {
            blueTray.drawMoves(batch, moves);
            redTray.drawMoves(batch, moves);
            greenTray.drawMoves(batch, moves);
            orangeTray.drawMoves(batch, moves);
        }
    }

    /**
     * Outlines each track node in red and fills a 20-pixel-radius circle on safe nodes;
     * setAutoShapeType(true) is what allows set() to switch between line and filled shapes inside
     * one begin and end.
     */
    private void drawPath(Batch batch) {
        batch.end();
        game.renderer.setProjectionMatrix(game.camera.combined);
        game.renderer.setAutoShapeType(true);
        game.renderer.begin(ShapeRenderer.ShapeType.Line);
        game.renderer.setColor(Color.RED);
        for (int i = 0; i < path.size(); i++) {
            Node p = path.get(i);
            game.renderer.rect(p.x, p.y, p.width, p.height);
            if (p.isSafe()) {
                game.renderer.set(ShapeRenderer.ShapeType.Filled);
                game.renderer.circle(p.x + p.width / 2, p.y + p.height / 2, 20);
                game.renderer.set(ShapeRenderer.ShapeType.Line);
            }
        }
        game.renderer.end();
        batch.begin();
    }

    /**
     * Moving the board rebuilds the whole track at the new offset because node coordinates are
     * absolute; trays and sparkle move with it.
     */
    @Override
    public void setPosition(float x, float y) {
        super.setPosition(x, y);
        resetTrayPosition();
        generatePath();
    }

    /**
     * Clears each tray's arrow, then calls setTurn(true) again on the tray that holds the turn so
     * its arrow is set up afresh. When no tray holds the turn, the orange fallback fails the check
     * and no arrow is set.
     */
    public void updateArrowPosition() {
        blueTray.resetArrow();
        redTray.resetArrow();
        greenTray.resetArrow();
        orangeTray.resetArrow();

        Tray turnTray;

        if (blueTray.turn()) {
            turnTray = blueTray;
        } else if (redTray.turn()) {
            turnTray = redTray;
        } else if (greenTray.turn()) {
            turnTray = greenTray;
        } else {
            turnTray = orangeTray;
        }
        if (turnTray.turn()) {
            turnTray.setTurn(true);
        }
    }

    /**
     * Trays sit 55 pixels in from the sides and 70 from the bottom or top: blue lower left, red
     * upper left, orange lower right, green upper right, with y growing upward as in generatePath.
     * The sparkle is centred on the board for the home animation.
     */
    private void resetTrayPosition() {
        blueTray.setPosition(getX() + 55, getY() + 70);
        redTray.setPosition(getX() + 55, getY() + getHeight() - 70 - redTray.getHeight());
        orangeTray.setPosition(getX() + getWidth() - 55 - orangeTray.getWidth(), getY() + 70);
        greenTray.setPosition(getX() + getWidth() - 55 - greenTray.getWidth(), getY() + getHeight() - 70 - redTray.getHeight());
        sparkle.setPosition(getX() + getWidth() / 2 - sparkle.getWidth() / 2, getY() + getHeight() / 2 - sparkle.getHeight() / 2);
    }

    public void keyUp(int keycode) {
    }

    /**
     * Returns true when the touch is ignored: an online game with fewer than two players,
     * snapshots queued or being applied, or a token in motion. Otherwise it returns false after
     * either rolling the dice of the player on turn, when not yet rolled and the dice was hit, or
     * handing the touch to handleTouchFor once rolled.
     */
    public boolean touchUp(float x, float y) {


        if (((playMode == Mode.ONLINE || playMode == Mode.FACEBOOK) && getNoOfActiveTray() < 2) || updateArray.size() > 0 || selectedToken != null) {
            return true;
        }

        Tray turnTray;

        if (blueTray.turn()) {
            turnTray = blueTray;
        } else if (redTray.turn()) {
            turnTray = redTray;
        } else if (greenTray.turn()) {
            turnTray = greenTray;
        } else {
            turnTray = orangeTray;
        }


        // A player with nothing left in the tray or on the board passes the turn first; the
        // branches below test each tray's turn() afresh, so they see the new holder.
        if (turnTray.getRemainingTokenCount() == 0 && getActiveTokens(turnTray.nodeColor).size() == 0) {
            changeTurn();
        }

        // Each branch requires that no roll has happened yet, that the tray holds the turn with
        // its dice enabled, and that game.isValidTouch accepts this device acting for that player
        // id; the rolled value goes to handleMoveOf with the tray's colour.
        if (!isRolled && blueTray.turn() && blueTray.isDiceEnabled()) {
            if (game.isValidTouch(playMode, blueTray.getPlayerId())) {
                if (blueTray.isTouchedOnDice(x, y)) {
                    // rollDice receives 0 here, whereas updateDice and updateDiceFromMoves pass
                    // the value taken from a snapshot.
                    blueTray.rollDice(0, new RollListener() {
                        @Override
                        public void onRolled(int currentValue) {
                            handleMoveOf(Node.NodeColor.BLUE, currentValue);
                        }
                    });
                }
            }

        } else if (!isRolled && redTray.turn() && redTray.isDiceEnabled()) {
            if (game.isValidTouch(playMode, redTray.getPlayerId())) {
                if (redTray.isTouchedOnDice(x, y)) {
                    redTray.rollDice(0, new RollListener() {
                        @Override
                        public void onRolled(int currentValue) {
                            handleMoveOf(Node.NodeColor.RED, currentValue);
                        }
                    });
                }
            }

        } else if (!isRolled && greenTray.turn() && greenTray.isDiceEnabled()) {
            if (game.isValidTouch(playMode, greenTray.getPlayerId())) {
                if (greenTray.isTouchedOnDice(x, y)) {
                    greenTray.rollDice(0, new RollListener() {
                        @Override
                        public void onRolled(int currentValue) {
                            handleMoveOf(Node.NodeColor.GREEN, currentValue);
                        }
                    });
                }
            }

        } else if (!isRolled && orangeTray.turn() && orangeTray.isDiceEnabled()) {

            if (game.isValidTouch(playMode, orangeTray.getPlayerId())) {
                if (orangeTray.isTouchedOnDice(x, y)) {
                    orangeTray.rollDice(0, new RollListener() {
                        @Override
                        public void onRolled(int currentValue) {
                            handleMoveOf(Node.NodeColor.ORANGE, currentValue);
                        }
                    });
                }
            }

        } else if (isRolled) {
            // After a roll, touches select tokens of currentTray's colour.
            switch (currentTray) {
                case BLUE:
                    handleTouchFor(blueTray, x, y);
                    break;
                case RED:
                    handleTouchFor(redTray, x, y);
                    break;
                case GREEN:
                    handleTouchFor(greenTray, x, y);
                    break;
                case ORANGE:
                    handleTouchFor(orangeTray, x, y);
                    break;
            }
        }
        return false;
    }

    /**
     * Counts trays flagged active, from 0 to 4; online play and the game-over check use it as the
     * number of seated players.
     */
    public int getNoOfActiveTray() {
        int count = 0;
        if (blueTray.isActiveTray) {
            count++;
        }
        if (redTray.isActiveTray) {
            count++;
        }
        if (greenTray.isActiveTray) {
            count++;
        }
        if (orangeTray.isActiveTray) {
            count++;
        }
        return count;
    }

    /**
     * Same count, taken from the tray flags of a received snapshot instead of the live trays.
     */
    public int getNoOfActiveTray(RawGame rawGame) {
        int count = 0;
        if (rawGame.blueTray.active) {
            count++;
        }
        if (rawGame.redTray.active) {
            count++;
        }
        if (rawGame.greenTray.active) {
            count++;
        }
        if (rawGame.orangeTray.active) {
            count++;
        }
        return count;
    }

    /**
     * Resolves a touch after a roll. A highlighted tray with tokens left is tested first, so
     * tapping a tray token brings it out; otherwise, or on a miss, the touch is matched against
     * the current colour's board tokens, and tokens of another colour are ignored.
     */
    private void handleTouchFor(Tray tray, float x, float y) {
        Token token;
        boolean isFromTray = false;
        if (tray.isOnHighlight() && tray.getRemainingTokenCount() > 0) {
            token = tray.getSelectedToken(x, y);
            if (token != null) {
                isFromTray = true;
            } else {
                token = getSelectedActiveToken(x, y);
            }
        } else {
            token = getSelectedActiveToken(x, y);
        }

        if (isFromTray && token != null) {
            // Choosing a token clears the replay value, so snapshots stop carrying a roll that is
            // being used.
            lastRolledDice = 0;
            Node startNode = tray.getStartNode();
            // Only a 1 or a 6 can bring a token out; with both pending, for example moves [6, 1],
            // the dialog lets the player choose which value to spend.
            ArrayList<Integer> list = filterMoves6and1();
            if (list.size() > 1) {
                Token t = token;
                new DicePickerDialog(game, tray.nodeColor, list, x, y, new DicePickerDialog.DicePickerListener() {
                    @Override
                    public void onDiceSelected(int i) {
                        if (i > 0) {
                            // Boxing the value selects remove(Object), so the first matching value
                            // is removed rather than the element at that index: with moves [6, 1]
                            // and i = 1 the list becomes [6].
                            moves.remove(new Integer(i));
                            animateTo(t, startNode);
                        } else {
                            // A value of 0 or below means no choice was made; the token is
                            // animated back into the tray and both highlights return so the player
                            // can choose again.
                            tray.addTokenByAnimation(t);
                            highlighActiveTokens = true;
                            tray.setHiglightOn(true);
                        }
                    }
                }).show(game.stage);
            } else {
                // list.get(0) is an Integer, so this call also removes by value.
                moves.remove(list.get(0));
                animateTo(token, startNode);
            }

            // Cleared for both branches; the dialog's cancel path sets them back.
            highlighActiveTokens = false;
            tray.setHiglightOn(false);
        } else if (token != null) {
            // Own token: it is lifted off its node into selectedToken before the value is chosen,
            // and put back if the move is cancelled or refused.
            if (token.color == tray.nodeColor) {
                selectedToken = token;
                selectedToken.getCurrentNode().removeToken(selectedToken);
                highlighActiveTokens = false;
                tray.setHiglightOn(false);

                lastRolledDice = 0;

                // With several pending values the player picks one in a dialog; a single value is
                // applied directly, after checking that the token can walk that far.
                if (moves.size() > 1) {
                    new DicePickerDialog(game, tray.nodeColor, moves, x, y, new DicePickerDialog.DicePickerListener() {
                        @Override
                        public void onDiceSelected(int i) {
                            if (i > 0) {
                                moves.remove(new Integer(i));
                                moveSelectedToken(i);
                            } else {
                                if (selectedToken != null) {
                                    Node currentNode = selectedToken.getCurrentNode();
                                    synchronized (currentNode) {
                                        currentNode.addToken(selectedToken);
                                        selectedToken = null;
                                    }
                                }
                                highlighActiveTokens = true;
                                tray.setHiglightOn(true);
                            }
                        }
                    }).show(game.stage);

                } else if (moves.size() > 0) {
                    // moves.remove(0) removes by index and returns the value, so the value is
                    // spent only when canMove accepts it; otherwise handleWrongToken decides
                    // between asking again and passing the turn.
                    if (canMove(selectedToken, moves.get(0))) {
                        moveSelectedToken(moves.remove(0));
                    } else {
                        handleWrongToken();
                    }
                } else if (isRolled) {
                    // No value left after a roll means nothing can be played, so the turn passes.
                    changeTurn();
                }
            }
        }
    }

    /**
     * Collects the pending values that may bring a token out of the tray, keeping their order and
     * duplicates: moves [6, 3, 6] gives [6, 6]. Returns the shared entryMovesBuffer.
     */
    private ArrayList<Integer> filterMoves6and1() {
        entryMovesBuffer.clear();
        for (int i = 0; i < moves.size(); i++) {
            if (moves.get(i) == 6 || moves.get(i) == 1) {
                entryMovesBuffer.add(moves.get(i));
            }
        }
        return entryMovesBuffer;
    }

    /**
     * Returns the first board token of currentTray's colour whose bounding rectangle contains the
     * touch point, or null; tokens of other colours are not hit-tested.
     */
    private Token getSelectedActiveToken(float x, float y) {

        ArrayList<Token> tokens = getActiveTokens(currentTray);

        for (int i = 0; i < tokens.size(); i++) {
            if (tokens.get(i).getBoundingRectangle().contains(x, y)) {
                return tokens.get(i);
            }
        }
        return null;
    }

    /**
     * Walks selectedToken k nodes along currentTray's route as one tween sequence. Each step's
     * position tween updates the token's node and moveCount when it ends, so moveCount counts the
     * steps taken. If the route ends before k steps nothing is animated, k returns to the front of
     * moves and handleWrongToken decides what follows. On completion the token lands, may cut, and
     * the turn continues.
     */
    private void moveSelectedToken(int k) {
        // Recorded for snapshots before the walk starts.
        selectedMove = k;
        Node node = selectedToken.getCurrentNode();
        Timeline timeline = Timeline.createSequence();
        boolean cantmove = false;
        for (int j = 0; j < k; j++) {
            // The successor depends on the colour on turn, so the token turns into its own home
            // column; null means the home node was reached with steps to spare.
            Node n = node.getNextNode(currentTray);

            if (n == null) {
                cantmove = true;
                break;
            }

            timeline.beginParallel();
            // The target is offset by −10 and +5 from the node's corner, the same offset animateTo
            // and moveToken use, so tokens line up on their nodes.
            timeline.push(Tween.to(selectedToken, SpriteAccessor.POS_XY, TOKEN_SPEED).target(n.x - 10, n.y + 5).setCallback(new TweenCallback() {
                @Override
                public void onEvent(int type, BaseTween<?> source) {
                    SoundManager.token();
                    selectedToken.setCurrentNode(n);
                    selectedToken.updateFootPrintPosition(game.tweenManager);
                    selectedToken.moveCount++;
                }
            }));

            // Beside each step, a 0.1 s grow to 1.3 and a 0.1 s shrink to 0.8 make the token hop;
            // the two end() calls close the inner sequence and then the parallel.
            timeline.beginSequence();
            timeline.push(Tween.to(selectedToken, SpriteAccessor.SCALE_XY, 0.1f).target(1.3f, 1.3f));
            timeline.push(Tween.to(selectedToken, SpriteAccessor.SCALE_XY, 0.1f).target(0.8f, 0.8f));
            timeline.end();
            timeline.end();

            node = n;
        }
        if (!cantmove) {
            // Runs when the whole walk ends; the token is put on its final node before any cut is
            // resolved.
            timeline.start(game.tweenManager).setCallback(new TweenCallback() {
                @Override
                public void onEvent(int type, BaseTween<?> source) {
                    selectedToken.updateFootPrintPosition(game.tweenManager);
                    final Node currentNode = selectedToken.getCurrentNode();
                    synchronized (currentNode) {
                        currentNode.addToken(selectedToken);
                    }
                    // Home nodes never cut. Elsewhere the first token of another colour on a node
                    // not marked safe goes back to its tray; the loop stops after one token.
                    if (!currentNode.isHome()) {
                        ArrayList<Token> tokens = currentNode.getTokens();
                        boolean isHitted = false;
                        for (int i = 0; i < tokens.size(); i++) {
                            if (tokens.get(i).color != selectedToken.color && !currentNode.isSafe()) {
                                Token token = tokens.get(i);
                                synchronized (currentNode) {
                                    currentNode.removeToken(token);
                                }
                                activeTokens.remove(token);
                                addToTray(token);
                                isHitted = true;
                                break;
                            }
                        }
                        Tray turnTray;
                        if (blueTray.turn()) {
                            turnTray = blueTray;
                        } else if (redTray.turn()) {
                            turnTray = redTray;
                        } else if (greenTray.turn()) {
                            turnTray = greenTray;
                        } else {
                            turnTray = orangeTray;
                        }

                        // A cut earns another roll: skippThriceSix is set so three sixes will not
                        // end the turn, a bot rolls again after 1 s in ONLINE_SERVER and FACEBOOK
                        // modes or 0.5 s otherwise, and a human gets isRolled cleared to tap the
                        // dice again. Values still pending in moves are kept.
                        if (isHitted) {
                            skippThriceSix = true;
                            selectedToken = null;

                            if ("Bot".equals(turnTray.getPlayerId()) || (turnTray.getPlayerId() != null && turnTray.getPlayerId().startsWith("Bot_"))) {
                                Timeline.createParallel().delay(playMode == Mode.ONLINE_SERVER || playMode == Mode.FACEBOOK ? 1 : 0.5f).setCallback(new TweenCallback() {
                                    @Override
                                    public void onEvent(int type, BaseTween<?> source) {
                                        playBotTurn();
                                    }
                                }).start(game.tweenManager);
                            } else {
                                isRolled = false;
                            }
                        } else {
                            // No cut: a bot plays its remaining values, and a human goes to
                            // handleNextMove, which asks for another token or passes the turn.
                            selectedToken = null;
                            if ("Bot".equals(turnTray.getPlayerId()) || (turnTray.getPlayerId() != null && turnTray.getPlayerId().startsWith("Bot_"))) {
                                handleBotMove();
                            } else {
                                handleNextMove();
                            }
                        }

                        onDataChanged();
                    } else {
                        // The snapshot is sent before the token leaves activeTokens, so it still
                        // lists the token, now on its home node; showHomeAnimation then finishes
                        // the move and checks whether the player is done.
                        onDataChanged();
                        activeTokens.remove(selectedToken);
                        showHomeAnimation(selectedToken.color);
                        selectedToken = null;

                    }
                }
            });
        } else {
            // The value goes back to the front of moves, so handleWrongToken tests it first.
            moves.add(0, k);
            handleWrongToken();
            onDataChanged();
        }
    }

    /**
     * Looks for any board token of currentTray's colour that can walk the first pending value. If
     * one exists, the lifted token returns to its node and the player is asked to choose again; if
     * none can, or no values remain, the turn passes.
     */
    private void handleWrongToken() {
        if (moves.size() > 0) {
            ArrayList<Token> list = getActiveTokens(currentTray);
            synchronized (list) {
                Token t = null;
                for (int i = 0; i < list.size(); i++) {
                    if (canMove(list.get(i), moves.get(0))) {
                        t = list.get(i);
                        break;
                    }
                }

                if (t != null) {
                    if (selectedToken != null) {
                        final Node currentNode = selectedToken.getCurrentNode();
                        synchronized (currentNode) {
                            currentNode.addToken(selectedToken);
                            selectedToken = null;
                        }
                    }
                    highlighActiveTokens = true;
                    game.showToast("Select another token");
                } else {
                    changeTurn();
                }
            }
        } else {
            changeTurn();
        }

    }

    /**
     * Counts successors along the token's own colour route, stopping at move; true only when that
     * many exist. Example: a token two nodes before its home with move 4 reaches c = 2, finds no
     * further successor and returns false. A move of 0 or less returns true.
     */
    private boolean canMove(Token token, Integer move) {
        int c = 0;
        Node node = token.getCurrentNode();
        while (node.getNextNode(token.color) != null) {
            node = node.getNextNode(token.color);
            c++;
            if (c >= move) {
                break;
            }
        }
        return c >= move;
    }

    /**
     * Token choice for bots: the first token that is off a safe node and can make the move;
     * failing that, the last token in the list that can make it, because the second loop does not
     * stop at a match. Null when no token can move.
     */
    private Token getBestAppropriateToken(ArrayList<Token> list, Integer move) {
        Token t = null;
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).getCurrentNode().isSafe() && canMove(list.get(i), move)) {
                t = list.get(i);
                break;
            }
        }

        if (t == null) {
            for (int i = 0; i < list.size(); i++) {
                if (canMove(list.get(i), move)) {
                    t = list.get(i);
                }
            }
        }
        return t;
    }

    /**
     * Returns true as soon as a move has been started, which consumes the pending move that hits.
     * When it returns false, moves and selectedToken are left untouched.
     */
    private boolean hitOpponent(ArrayList<Token> list) {
        // Works on the shared opponent buffer. The search runs over own tokens first, then pending
        // values in order, then opponents, and the first predicted hit is played at once.
        final ArrayList<Token> opponentTokens = getOpponentActiveTokens(currentTray);
        synchronized (opponentTokens) {
            for (int i = 0; i < list.size(); i++) {
                for (int k = 0; k < moves.size(); k++) {
                    for (int j = 0; j < opponentTokens.size(); j++) {
                        if (canHit(list.get(i), opponentTokens.get(j), moves.get(k))) {
                            selectedToken = list.get(i);
                            selectedToken.getCurrentNode().removeToken(selectedToken);
                            highlighActiveTokens = false;
                            moveSelectedToken(moves.remove(k));
                            return true;
                        }
                    }
                }
            }

            for (int i = 0; i < list.size(); i++) {
                for (int k = moves.size() - 1; k >= 0; k--) {
                    for (int j = 0; j < opponentTokens.size(); j++) {
                        if (canHit(list.get(i), opponentTokens.get(j), moves.get(k))) {
                            selectedToken = list.get(i);
                            selectedToken.getCurrentNode().removeToken(selectedToken);
                            highlighActiveTokens = false;
                            moveSelectedToken(moves.remove(k));
                            return true;
                        }
                    }
                }
            }

            return false;
        }
    }

    private boolean canHit(Token token, Token targetToken, Integer move) {
        // A hit is predicted by comparing step counts, not node positions. moveCount is reset to 0
        // when a token enters the board, so it counts steps from that colour's start node. getGap
        // shifts the mover's count into the target's frame. For example, moveCount 10, move 4 and
        // gap -13 require the target to have moveCount 1.
        return canMove(token, move) && (token.moveCount + move + getGap(token.color, targetToken.color) == targetToken.moveCount);
    }

    // offset in steps between the start nodes of two colours, 13 nodes per quarter
    private int getGap(Node.NodeColor color, Node.NodeColor other) {
        // Each case yields −13 × (ordinal of other − k) with k = 0, 1, 2, 3 for BLUE, RED, GREEN,
        // ORANGE; for example color GREEN and an other colour of ordinal 0 gives +26.
        switch (color) {
            case BLUE:
                return -other.ordinal() * 13;
            case RED:
                return -(other.ordinal() - 1) * 13;
            case GREEN:
                return -(other.ordinal() - 2) * 13;
            case ORANGE:
                return -(other.ordinal() - 3) * 13;
        }
        return 0;
    }

    /**
     * Reused result of getOpponentActiveTokens; cleared on every call.
     */
    ArrayList<Token> opponentTokensBuffer = new ArrayList<>();

    /**
     * Board tokens of each colour other than color, in activeTokens order.
     */
    private ArrayList<Token> getOpponentActiveTokens(Node.NodeColor color) {
        opponentTokensBuffer.clear();
        for (int i = 0; i < activeTokens.size(); i++) {
            if (activeTokens.get(i).color != color) {
                opponentTokensBuffer.add(activeTokens.get(i));
            }
        }
        return opponentTokensBuffer;
    }

    /**
     * Plays the home sound and sparkle: a 0.5 s grow to full size while fading in over 0.25 s,
     * then a 0.5 s fade-out. On completion the sparkle is hidden again, isRolled is cleared so the
     * same player can act again, and checkForGameOver decides whether the turn moves on.
     */
    public void showHomeAnimation(final Node.NodeColor color) {
        SoundManager.playatFort();
        Timeline.createSequence().beginParallel()
                .push(Tween.to(sparkle, SpriteAccessor.SCALE_XY, 0.5f).target(1, 1))
                .push(Tween.to(sparkle, SpriteAccessor.ALPHA, 0.25f).target(1))
                .end()
                .push(Tween.to(sparkle, SpriteAccessor.ALPHA, 0.5f).target(0)).start(game.tweenManager).setCallback(new TweenCallback() {
            @Override
            public void onEvent(int type, BaseTween<?> source) {
                sparkle.setScale(0);
                sparkle.setAlpha(0);
                isRolled = false;
                checkForGameOver(color);
            }
        }).start(game.tweenManager);
    }

    /**
     * Called after a token of color reaches home. When that colour's active tray has no tokens
     * left in the tray or on the board, it receives the next rank and the turn must move on; if
     * that player is the local online id, the completed-game count is raised.
     */
    protected void checkForGameOver(Node.NodeColor color) {
        if (!isGameOver) {
            int totalPlayer = getNoOfActiveTray();
            System.out.println("Board.checkForGameOver()");
            boolean haveToChangeTurn = false;
            switch (color) {
                case BLUE:
                    if (blueTray.isActiveTray && !rankList.containsKey(blueTray) && blueTray.getRemainingTokenCount() == 0 && getActiveTokens(Node.NodeColor.BLUE).size() == 0) {
                        rankList.put(rankList.size() + 1, blueTray);
                        haveToChangeTurn = true;
                        if(blueTray.getPlayerId().equals(game.getOnlineId())){
                            game.incrementGameCompleteCount();
                        }
                    }
                    break;

                case RED:
                    if (redTray.isActiveTray && !rankList.containsKey(redTray) && redTray.getRemainingTokenCount() == 0 && getActiveTokens(Node.NodeColor.RED).size() == 0) {
                        rankList.put(rankList.size() + 1, redTray);
                        haveToChangeTurn = true;
                        if(redTray.getPlayerId().equals(game.getOnlineId())){
                            game.incrementGameCompleteCount();
                        }
                    }
                    break;

                case GREEN:
                    if (greenTray.isActiveTray && !rankList.containsKey(greenTray) && greenTray.getRemainingTokenCount() == 0 && getActiveTokens(Node.NodeColor.GREEN).size() == 0) {
                        rankList.put(rankList.size() + 1, greenTray);
                        haveToChangeTurn = true;
                        if(greenTray.getPlayerId().equals(game.getOnlineId())){
                            game.incrementGameCompleteCount();
                        }
                    }
                    break;

                case ORANGE:
                    if (orangeTray.isActiveTray && !rankList.containsKey(orangeTray) && orangeTray.getRemainingTokenCount() == 0 && getActiveTokens(Node.NodeColor.ORANGE).size() == 0) {
                        rankList.put(rankList.size() + 1, orangeTray);
                        haveToChangeTurn = true;
                        if(orangeTray.getPlayerId().equals(game.getOnlineId())){
                            game.incrementGameCompleteCount();
                        }
                    }
                    break;
            }

            // With n players the game ends once n − 1 have finished: with 3 players and ranks 1
            // and 2 taken, the one remaining active tray is added as rank 3. In a two-player game
            // the first finish ends it.
            if (rankList.size() == totalPlayer - 1) {
                isGameOver = true;

                if (blueTray.isActiveTray && !contains(blueTray, rankList)) {
                    rankList.put(rankList.size() + 1, blueTray);
                } else if (redTray.isActiveTray && !contains(redTray, rankList)) {
                    rankList.put(rankList.size() + 1, redTray);
                } else if (greenTray.isActiveTray && !contains(greenTray, rankList)) {
                    rankList.put(rankList.size() + 1, greenTray);
                } else if (orangeTray.isActiveTray && !contains(orangeTray, rankList)) {
                    rankList.put(rankList.size() + 1, orangeTray);
                }
                blueTray.setTurn(false);
                redTray.setTurn(false);
                greenTray.setTurn(false);
                orangeTray.setTurn(false);
                SoundManager.playWin();
                new ResultDialog(game, rankList).show(game.stage);

            } else if (haveToChangeTurn) {
                changeTurn();
            } else {
                // Nobody finished, so the same player continues: a bot rolls again after the usual
                // delay, and a human reaching here from showHomeAnimation already has isRolled
                // cleared.
                Tray turnTray;

                if (blueTray.turn()) {
                    turnTray = blueTray;
                } else if (redTray.turn()) {
                    turnTray = redTray;
                } else if (greenTray.turn()) {
                    turnTray = greenTray;
                } else {
                    turnTray = orangeTray;
                }


                if ("Bot".equals(turnTray.getPlayerId()) || (turnTray.getPlayerId() != null && turnTray.getPlayerId().startsWith("Bot_"))) {
                    Timeline.createParallel().delay(playMode == Mode.ONLINE_SERVER || playMode == Mode.FACEBOOK ? 1 : 0.5f).setCallback(new TweenCallback() {
                        @Override
                        public void onEvent(int type, BaseTween<?> source) {
                            playBotTurn();
                        }
                    }).start(game.tweenManager);
                }
            }
        }
    }

    /**
     * Identity search over the rank values, because the map's keys are rank numbers.
     */
    private boolean contains(Tray tray, HashMap<Integer, Tray> rankList) {
        Iterator<Map.Entry<Integer, Tray>> iterator = rankList.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Tray> next = iterator.next();
            if (tray == next.getValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plays the cut sound and animates a cut token back into the tray of its own colour.
     */
    protected void addToTray(Token token) {
        SoundManager.tokenCut();
        switch (token.color) {
            case BLUE:
                blueTray.addTokenByAnimation(token);
                break;
            case RED:
                redTray.addTokenByAnimation(token);
                break;
            case GREEN:
                greenTray.addTokenByAnimation(token);
                break;
            case ORANGE:
                orangeTray.addTokenByAnimation(token);
                break;
        }
    }

    /**
     * Ends the current turn: pending values, the roll flag and the three-sixes exemption are
     * reset, and a lifted token is put back on its node. The turn then goes to the next tray in
     * the order blue, red, green, orange, skipping trays that are inactive or have no tokens in
     * the tray or on the board. No snapshot is sent here; callers do that.
     */
    public void changeTurn() {
        isRolled = false;
        moves.clear();
        skippThriceSix = false;

        if (selectedToken != null) {
            final Node currentNode = selectedToken.getCurrentNode();
            synchronized (currentNode) {
                currentNode.addToken(selectedToken);
                selectedToken = null;
            }
        }

        // Example: from blue, with red inactive and green still playing, green receives the turn;
        // if no other tray qualifies, the same tray keeps it.
        if (blueTray.turn()) {
            blueTray.setTurn(false);
            if (redTray.isActiveTray && (getActiveTokens(Node.NodeColor.RED).size() > 0 || redTray.getRemainingTokenCount() > 0)) {
                redTray.setTurn(true);
            } else if (greenTray.isActiveTray && (getActiveTokens(Node.NodeColor.GREEN).size() > 0 || greenTray.getRemainingTokenCount() > 0)) {
                greenTray.setTurn(true);
            } else if (orangeTray.isActiveTray && (getActiveTokens(Node.NodeColor.ORANGE).size() > 0 || orangeTray.getRemainingTokenCount() > 0)) {
                orangeTray.setTurn(true);
            } else {
                blueTray.setTurn(true);
            }

        } else if (redTray.turn()) {
            redTray.setTurn(false);
            if (greenTray.isActiveTray && (getActiveTokens(Node.NodeColor.GREEN).size() > 0 || greenTray.getRemainingTokenCount() > 0)) {
                greenTray.setTurn(true);
            } else if (orangeTray.isActiveTray && (getActiveTokens(Node.NodeColor.ORANGE).size() > 0 || orangeTray.getRemainingTokenCount() > 0)) {
                orangeTray.setTurn(true);
            } else if (blueTray.isActiveTray && (getActiveTokens(Node.NodeColor.BLUE).size() > 0 || blueTray.getRemainingTokenCount() > 0)) {
                blueTray.setTurn(true);
            } else {
                redTray.setTurn(true);
            }
        } else if (greenTray.turn()) {
            greenTray.setTurn(false);
            if (orangeTray.isActiveTray && (getActiveTokens(Node.NodeColor.ORANGE).size() > 0 || orangeTray.getRemainingTokenCount() > 0)) {
                orangeTray.setTurn(true);
            } else if (blueTray.isActiveTray && (getActiveTokens(Node.NodeColor.BLUE).size() > 0 || blueTray.getRemainingTokenCount() > 0)) {
                blueTray.setTurn(true);
            } else if (redTray.isActiveTray && (getActiveTokens(Node.NodeColor.RED).size() > 0 || redTray.getRemainingTokenCount() > 0)) {
                redTray.setTurn(true);
            } else {
                greenTray.setTurn(true);
            }
        } else if (orangeTray.turn()) {
            orangeTray.setTurn(false);
            if (blueTray.isActiveTray && (getActiveTokens(Node.NodeColor.BLUE).size() > 0 || blueTray.getRemainingTokenCount() > 0)) {
                blueTray.setTurn(true);
            } else if (redTray.isActiveTray && (getActiveTokens(Node.NodeColor.RED).size() > 0 || redTray.getRemainingTokenCount() > 0)) {
                redTray.setTurn(true);
            } else if (greenTray.isActiveTray && (getActiveTokens(Node.NodeColor.GREEN).size() > 0 || greenTray.getRemainingTokenCount() > 0)) {
                greenTray.setTurn(true);
            } else {
                orangeTray.setTurn(true);
            }
        } else {
            // When no tray held the turn only an error is printed, and the lookup below falls back
            // to the orange tray.
            System.err.println("Board.changeTurn() no player found to change turn");
        }
        Tray turnTray;
        if (blueTray.turn()) {
            turnTray = blueTray;
        } else if (redTray.turn()) {
            turnTray = redTray;
        } else if (greenTray.turn()) {
            turnTray = greenTray;
        } else {
            turnTray = orangeTray;
        }
        // currentTray follows the new holder so the next roll and token lookups use its colour.
        currentTray = turnTray.nodeColor;

        // A bot has the id Bot or an id starting with Bot_; its roll is scheduled after 1 s in
        // ONLINE_SERVER and FACEBOOK modes, 0.5 s otherwise.
        if ("Bot".equals(turnTray.getPlayerId()) || (turnTray.getPlayerId() != null && turnTray.getPlayerId().startsWith("Bot_"))) {
            Timeline.createParallel().delay(playMode == Mode.ONLINE_SERVER || playMode == Mode.FACEBOOK ? 1 : 0.5f).setCallback(new TweenCallback() {
                @Override
                public void onEvent(int type, BaseTween<?> source) {
                    playBotTurn();
                }
            }).start(game.tweenManager);
        }

        GameScreen screen = game.getGameScreen();

        // In ANDROID and ONLINE_SERVER modes a human's turn is signalled with a 100 ms vibration
        // when vibration is enabled.
        if ((screen.getMode() == Mode.ANDROID || screen.getMode() == Mode.ONLINE_SERVER) && !"Bot".equals(turnTray.getPlayerId()) && (turnTray.getPlayerId() == null || !turnTray.getPlayerId().startsWith("Bot_"))) {
            if (game.isVibrateOn()) {
                Gdx.input.vibrate(100);
            }
        }
    }

    /**
     * Rolls for the bot on turn and decides from the collected values: no possible move, or a
     * third six without the cut exemption, passes the turn; a 6 rolls again after a delay;
     * otherwise handleBotMove runs after a delay if a value can bring a token out or tokens are on
     * the board. Values pile up across re-rolls, so 6 then 4 gives [6, 4].
     */
    private void playBotTurn() {

        Tray tray;

        if (blueTray.turn()) {
            tray = blueTray;
        } else if (redTray.turn()) {
            tray = redTray;
        } else if (greenTray.turn()) {
            tray = greenTray;
        } else {
            tray = orangeTray;
        }

        // The call arrives after a delay, so the tray on turn is checked again when it runs.
        if ("Bot".equals(tray.getPlayerId()) || (tray.getPlayerId() != null && tray.getPlayerId().startsWith("Bot_"))) {
            tray.rollDice(0, new RollListener() {
                @Override
                public void onRolled(int currentValue) {
                    currentTray = tray.nodeColor;
                    moves.add(currentValue);

                    if (!canMoveAnyToken()) {
                        changeTurn();
                    } else if (!skippThriceSix && moves.size() == 3 && moves.get(0) == 6 && moves.get(1) == 6 && moves.get(2) == 6) {
                        changeTurn();
                    } else if (moves.size() > 0 && moves.get(moves.size() - 1) == 6) {
                        Timeline.createParallel().delay(playMode == Mode.ONLINE_SERVER || playMode == Mode.FACEBOOK ? 1 : 0.5f).setCallback(new TweenCallback() {
                            @Override
                            public void onEvent(int type, BaseTween<?> source) {
                                playBotTurn();
                            }
                        }).start(game.tweenManager);
                    } else if (moves.contains(1) || moves.contains(6) || getActiveTokens(currentTray).size() > 0) {
                        Timeline.createParallel().delay(playMode == Mode.ONLINE || playMode == Mode.FACEBOOK ? 1 : 0.5f).setCallback(new TweenCallback() {
                            @Override
                            public void onEvent(int type, BaseTween<?> source) {
                                handleBotMove();
                            }
                        }).start(game.tweenManager);
                    } else {
                        changeTurn();
                    }
                }
            });
        }
    }

    /**
     * Bot move order: first any move predicted to cut an opponent; then bringing a tray token out
     * when a 1 or 6 is pending, spending a 1 before a 6; then walking getBestAppropriateToken by
     * the first pending value. Each move continues the turn from its own completion callback; when
     * nothing applies the turn passes.
     */
    protected void handleBotMove() {

        Tray tray;
        if (blueTray.turn()) {
            tray = blueTray;
        } else if (redTray.turn()) {
            tray = redTray;
        } else if (greenTray.turn()) {
            tray = greenTray;
        } else {
            tray = orangeTray;
        }

        // list is the shared colour buffer; hitOpponent fills only the opponent buffer, so list
        // stays valid below.
        ArrayList<Token> list = getActiveTokens(currentTray);
        if (!hitOpponent(list)) {

            if ((moves.contains(1) || moves.contains(6)) && tray.getRemainingTokenCount() > 0) {
                if (moves.contains(1)) {
                    // Removes the value 1, not the element at index 1; with moves [6, 1] this
                    // leaves [6].
                    moves.remove(new Integer(1));
                } else if (moves.contains(6)) {
                    moves.remove(new Integer(6));
                }
                Token token = tray.getFirstToken();
                if (token != null) {
                    Node startNode = tray.getStartNode();
                    animateTo(token, startNode);
                } else {
                    changeTurn();
                }
            } else if (moves.size() > 0 && list.size() > 0) {
                Token token = getBestAppropriateToken(list, moves.get(0));
                if (token == null) {
                    changeTurn();
                } else {
                    selectedToken = token;
                    selectedToken.getCurrentNode().removeToken(selectedToken);
                    highlighActiveTokens = false;
                    tray.setHiglightOn(false);
                    moveSelectedToken(moves.remove(0));
                }
            } else {
                changeTurn();
            }
        }
    }

    /**
     * Continues a human turn after a move. A finished game stops here; with values pending and no
     * token lifted, the player is asked for a token; with no values left the turn passes.
     */
    private void handleNextMove() {
        if (isRolled) {
            if (isGameOver) {
                // Clearing pending values and every turn leaves nothing for any player to do.
                moves.clear();
                blueTray.setTurn(false);
                redTray.setTurn(false);
                greenTray.setTurn(false);
                orangeTray.setTurn(false);
                isRolled = false;

            } else if (moves.size() > 0) {
                if (selectedToken == null) {
                    askToSelectToken();
                } else if (moves.size() > 1) {
                    new DicePickerDialog(game, Node.NodeColor.BLUE, moves, selectedToken.getX(), selectedToken.getY(), new DicePickerDialog.DicePickerListener() {
                        @Override
                        public void onDiceSelected(int i) {
                            if (i < 1) {
                                selectedToken = null;
                            } else {
                                moves.remove(new Integer(i));
                                moveSelectedToken(i);
                            }
                        }
                    }).show(game.stage);
                } else if (moves.size() == 1) {
                    Integer integer = moves.get(0);
                    moves.remove(integer);
                    moveSelectedToken(integer);
                }
            } else {
                changeTurn();
            }
        }
    }

    /**
     * Prepares the choice for the pending values. With a 1 or 6 pending, the current tray is
     * highlighted and its tray token count kept in n. If the tray is empty with one board token,
     * or no entry value is pending, the code acts directly: one board token moves by the first
     * value, several are highlighted, none passes the turn. Otherwise board tokens are highlighted
     * as well and a snapshot is sent.
     */
    private void askToSelectToken() {
        int n = 0;
        if (moves.size() == 0) {
            changeTurn();
            onDataChanged();
        } else if (moves.contains(6) || moves.contains(1)) {
            switch (currentTray) {
                case BLUE:
                    blueTray.setHiglightOn(true);
                    n = blueTray.getRemainingTokenCount();

                    break;
                case RED:
                    redTray.setHiglightOn(true);
                    n = redTray.getRemainingTokenCount();
                    break;
                case GREEN:
                    greenTray.setHiglightOn(true);
                    n = greenTray.getRemainingTokenCount();
                    break;
                case ORANGE:
                    orangeTray.setHiglightOn(true);
                    n = orangeTray.getRemainingTokenCount();
                    break;

            }
        }
        Tray turnTray;

        if (blueTray.turn()) {
            turnTray = blueTray;
        } else if (redTray.turn()) {
            turnTray = redTray;
        } else if (greenTray.turn()) {
            turnTray = greenTray;
        } else {
            turnTray = orangeTray;
        }


        if ((turnTray.getRemainingTokenCount() == 0 && getActiveTokens(currentTray).size() == 1) || (!moves.contains(6) && !moves.contains(1))) {

            ArrayList<Token> list = getActiveTokens(currentTray);
            if (list.size() > 1) {
                highlighActiveTokens = true;
                onDataChanged();
            } else if (list.size() == 1) {
                // Example: moves [4] with a single board token moves it 4 steps at once; if it
                // cannot go that far, moveSelectedToken restores the value and handleWrongToken,
                // finding no other token, passes the turn.
                selectedToken = list.get(0);
                selectedToken.getCurrentNode().removeToken(selectedToken);
                moveSelectedToken(moves.remove(0));
            } else if (n == 0 || (!moves.contains(6) && !moves.contains(1))) {
                changeTurn();
                onDataChanged();
            }
        } else {
            highlighActiveTokens = true;
            onDataChanged();
        }

    }

    /**
     * Brings a tray token onto node, in the shown calls its colour's start node: a 0.2 s slide
     * with a 0.3 s hop, then the token is placed and joins activeTokens. No cut is checked, as
     * generatePath marks each start node safe. Pending values continue the turn for a bot or a
     * human, none left passes it, and a snapshot is sent either way.
     */
    private void animateTo(final Token token, final Node node) {
        // Setting selectedToken makes draw paint the token on top and makes touchUp ignore touches
        // until the slide ends.
        selectedToken = token;
        SoundManager.token();
        Timeline.createParallel().push(Tween.to(token, SpriteAccessor.POS_XY, 0.2f).target(node.x - 10, node.y + 5))
                .beginSequence()
                .push(Tween.to(selectedToken, SpriteAccessor.SCALE_XY, 0.15f).target(1.3f, 1.3f))
                .push(Tween.to(selectedToken, SpriteAccessor.SCALE_XY, 0.15f).target(0.8f, 0.8f))
                .end().start(game.tweenManager).setCallback(new TweenCallback() {
            @Override
            public void onEvent(int type, BaseTween<?> source) {
                selectedToken = null;
                token.setCurrentNode(node);
                // moveCount restarts so canHit's step arithmetic counts from this colour's start
                // node.
                token.moveCount = 0;
                synchronized (node) {
                    node.addToken(token);
                }
                activeTokens.add(token);
                if (moves.size() > 0) {
                    Tray tray;
                    if (blueTray.turn()) {
                        tray = blueTray;
                    } else if (redTray.turn()) {
                        tray = redTray;
                    } else if (greenTray.turn()) {
                        tray = greenTray;
                    } else {
                        tray = orangeTray;
                    }
                    if ("Bot".equals(tray.getPlayerId()) || (tray.getPlayerId() != null && tray.getPlayerId().startsWith("Bot_"))) {
                        handleBotMove();
                    } else {
                        handleNextMove();
                    }
                } else {
                    changeTurn();
                }
                onDataChanged();
            }
        });
    }

    /**
     * Handles a human roll: the value is appended and isRolled set. Then, in order: if the first
     * pending value allows no move the turn passes, with the value kept for peers; three sixes
     * without the cut exemption pass the turn; a 6 clears isRolled for another roll; any other
     * value records the roll and asks for a token. Example: 6, 6, 6 gives [6, 6, 6] and the turn
     * passes.
     */
    private void handleMoveOf(Node.NodeColor color, int currentValue) {
        isRolled = true;
        currentTray = color;
        moves.add(currentValue);
        if (!canMoveAnyToken()) {
            // changeTurn empties moves, so a snapshot with this value and no moves makes
            // updateDice replay the roll on other devices.
            lastRolledDice = currentValue;
            changeTurn();
            onDataChanged();
        } else if (!skippThriceSix && moves.size() == 3 && moves.get(0) == 6 && moves.get(1) == 6 && moves.get(2) == 6) {
            changeTurn();
            onDataChanged();
        } else if (moves.size() > 0 && moves.get(moves.size() - 1) == 6) {
            isRolled = false;
            onDataChanged();
        } else {
            lastRolledDice = currentValue;
            askToSelectToken();
        }
    }

    /**
     * Sends a full snapshot from getData to game.updateToServer after a local state change.
     */
    private void onDataChanged() {
        game.updateToServer(getData());
    }

    /**
     * Tests only the first pending value, so moves must not be empty; both callers append before
     * calling. True when it is a 6 and tokens remain in the tray, when it is a 1, or when a board
     * token of the colour on turn can walk that far. Example: moves [5] with every token in the
     * tray gives false.
     */
    private boolean canMoveAnyToken() {
        Tray turnTray;

        if (blueTray.turn()) {
            turnTray = blueTray;
        } else if (redTray.turn()) {
            turnTray = redTray;
        } else if (greenTray.turn()) {
            turnTray = greenTray;
        } else {
            turnTray = orangeTray;
        }


        ArrayList<Token> tokens = getActiveTokens(turnTray.nodeColor);

        if ((turnTray.getRemainingTokenCount() > 0 && moves.size() > 0 && moves.get(0) == 6) || moves.get(0) == 1) {
            return true;
        }

        if (tokens.size() > 0 && moves.size() > 0) {
            for (int i = 0; i < tokens.size(); i++) {
                if (canMove(tokens.get(i), moves.get(0))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reused result of getActiveTokens; cleared on every call, so a list held across another call
     * changes under its holder.
     */
    ArrayList<Token> colorTokensBuffer = new ArrayList<>();

    /**
     * Board tokens of one colour, in activeTokens order, written into colorTokensBuffer.
     */
    private ArrayList<Token> getActiveTokens(Node.NodeColor color) {
        colorTokensBuffer.clear();
        for (int i = 0; i < activeTokens.size(); i++) {
            if (activeTokens.get(i).color == color) {
                colorTokensBuffer.add(activeTokens.get(i));
            }
        }
        return colorTokensBuffer;
    }

    /**
     * Seats players for a new game and starts it. ANDROID and ONLINE_SERVER put the local player
     * in the chosen colour and a bot with id Bot in the opposite corner; other modes seat noPlayer
     * humans whose ids are P plus a zero-based index, with colours from the game settings.
     * initGame then picks who starts.
     */
    public void initMode(Mode playMode, int noPlayer) {
        this.playMode = playMode;
        this.notify = false;
        gameStateChangedTime = System.currentTimeMillis();

        if (playMode == Mode.ANDROID) {
            Tray playerTray = initTray("P1", game.getPlayerName(1), game.getSelectedColor(1));
            initPlayerImage(playerTray);
            // The bot colour follows the first active tray in this order: blue gets green, red
            // gets orange, orange gets red, green gets blue, the diagonally opposite corner in
            // resetTrayPosition.
            if (blueTray.isActiveTray) {
                initTray("Bot", "Android", "green").setPlayerImage(game.skin.getSprite("androif"));
            } else if (redTray.isActiveTray) {
                initTray("Bot", "Android", "orange").setPlayerImage(game.skin.getSprite("androif"));
            } else if (orangeTray.isActiveTray) {
                initTray("Bot", "Android", "red").setPlayerImage(game.skin.getSprite("androif"));
            } else if (greenTray.isActiveTray) {
                initTray("Bot", "Android", "blue").setPlayerImage(game.skin.getSprite("androif"));
            }
        } else if (playMode == Mode.ONLINE_SERVER) {
            Tray playerTray = initTray(game.getOnlineId(), game.getPlayerName(1), game.getSelectedColor(1));
            initPlayerImage(playerTray);
            if (blueTray.isActiveTray) {
                initTray("Bot", "Ludo Server", "green").setPlayerImage(game.skin.getSprite("androif"));
            } else if (redTray.isActiveTray) {
                initTray("Bot", "Ludo Server", "orange").setPlayerImage(game.skin.getSprite("androif"));
            } else if (orangeTray.isActiveTray) {
                initTray("Bot", "Ludo Server", "red").setPlayerImage(game.skin.getSprite("androif"));
            } else if (greenTray.isActiveTray) {
                initTray("Bot", "Ludo Server", "blue").setPlayerImage(game.skin.getSprite("androif"));
            }
        } else {
            for (int i = 0; i < noPlayer; i++) {
                Tray playerTray = initTray("P" + i, game.getPlayerName(i + 1), game.getSelectedColor(i + 1));
                // Only the first seated player receives the profile image.
                if (i + 1 == 1) {
                    initPlayerImage(playerTray);
                }
            }
        }
        initGame();
    }

    /**
     * Shows the locally selected avatar sprite first; when logged in, a downloaded online picture
     * replaces it at 100 × 100 pixels if the download yields a sprite.
     */
    private void initPlayerImage(final Tray tray) {
        tray.setPlayerImage(game.skin.getSprite(game.getSelectedImg() + "p"));
        if (game.isLoggedIn()) {
            game.getOnlinePlayerImage(new Util.DownloadListener() {
                @Override
                public void onDownloaded(Sprite sprite) {
                    if (sprite != null) {
                        sprite.setSize(100, 100);
                        tray.setPlayerImage(sprite);
                    }

                }
            });
        }
    }

    /**
     * Resets game-over state and ranks and gives the turn to a random active tray;
     * MathUtils.random includes both bounds, so three trays draw from 0 to 2. Only an id exactly
     * Bot is started here, after 2 s in ONLINE_SERVER and FACEBOOK modes or 1 s otherwise.
     */
    private void initGame() {
        ArrayList<Tray> activeTrays = new ArrayList<>();
        if (blueTray.isActiveTray) {
            activeTrays.add(blueTray);
        }
        if (redTray.isActiveTray) {
            activeTrays.add(redTray);
        }
        if (greenTray.isActiveTray) {
            activeTrays.add(greenTray);
        }
        if (orangeTray.isActiveTray) {
            activeTrays.add(orangeTray);
        }

        isGameOver = false;
        if (rankList != null) {
            rankList.clear();
        }

        if (activeTrays.size() > 0) {
            Tray tray = activeTrays.get(MathUtils.random(0, activeTrays.size() - 1));
            tray.setTurn(true);
            activeTrays.clear();

            if ("Bot".equals(tray.getPlayerId())) {
                Timeline.createParallel().delay(playMode == Mode.ONLINE_SERVER || playMode == Mode.FACEBOOK ? 2 : 1).setCallback(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        playBotTurn();
                    }
                }).start(game.tweenManager);
            }
        }
    }

    /**
     * Fills the tray of the named colour with four tokens and their glow sprites and sets the
     * player's id, name and a badge sprite picked by colour. Returns that tray, or null when color
     * is null or none of blue, red, green and orange.
     */
    private Tray initTray(String playerId, String playerName, String color) {
        Tray tray = null;
        if (color != null) {
            if (color.equals("blue")) {
                blueTray.addToken(new Sprite(getTokenFor(Node.NodeColor.BLUE, game.getTheme())), new Sprite(game.skin.getSprite("blue-glow")));
                blueTray.addToken(new Sprite(getTokenFor(Node.NodeColor.BLUE, game.getTheme())), new Sprite(game.skin.getSprite("blue-glow")));
                blueTray.addToken(new Sprite(getTokenFor(Node.NodeColor.BLUE, game.getTheme())), new Sprite(game.skin.getSprite("blue-glow")));
                blueTray.addToken(new Sprite(getTokenFor(Node.NodeColor.BLUE, game.getTheme())), new Sprite(game.skin.getSprite("blue-glow")));
                blueTray.setPlayerDetials(playerId, playerName, game.skin.getSprite("1p"));
                tray = blueTray;
            } else if (color.equals("red")) {
                redTray.addToken(new Sprite(getTokenFor(Node.NodeColor.RED, game.getTheme())), new Sprite(game.skin.getSprite("red-glow")));
                redTray.addToken(new Sprite(getTokenFor(Node.NodeColor.RED, game.getTheme())), new Sprite(game.skin.getSprite("red-glow")));
                redTray.addToken(new Sprite(getTokenFor(Node.NodeColor.RED, game.getTheme())), new Sprite(game.skin.getSprite("red-glow")));
                redTray.addToken(new Sprite(getTokenFor(Node.NodeColor.RED, game.getTheme())), new Sprite(game.skin.getSprite("red-glow")));
                redTray.setPlayerDetials(playerId, playerName, game.skin.getSprite("2p"));
                tray = redTray;
            } else if (color.equals("green")) {
                greenTray.addToken(new Sprite(getTokenFor(Node.NodeColor.GREEN, game.getTheme())), new Sprite(game.skin.getSprite("green-glow")));
                greenTray.addToken(new Sprite(getTokenFor(Node.NodeColor.GREEN, game.getTheme())), new Sprite(game.skin.getSprite("green-glow")));
                greenTray.addToken(new Sprite(getTokenFor(Node.NodeColor.GREEN, game.getTheme())), new Sprite(game.skin.getSprite("green-glow")));
                greenTray.addToken(new Sprite(getTokenFor(Node.NodeColor.GREEN, game.getTheme())), new Sprite(game.skin.getSprite("green-glow")));
                greenTray.setPlayerDetials(playerId, playerName, game.skin.getSprite("3p"));
                tray = greenTray;
            } else if (color.equals("orange")) {
                orangeTray.addToken(new Sprite(getTokenFor(Node.NodeColor.ORANGE, game.getTheme())), new Sprite(game.skin.getSprite("yellow-glow")));
                orangeTray.addToken(new Sprite(getTokenFor(Node.NodeColor.ORANGE, game.getTheme())), new Sprite(game.skin.getSprite("yellow-glow")));
                orangeTray.addToken(new Sprite(getTokenFor(Node.NodeColor.ORANGE, game.getTheme())), new Sprite(game.skin.getSprite("yellow-glow")));
                orangeTray.addToken(new Sprite(getTokenFor(Node.NodeColor.ORANGE, game.getTheme())), new Sprite(game.skin.getSprite("yellow-glow")));
                orangeTray.setPlayerDetials(playerId, playerName, game.skin.getSprite("4p"));
                tray = orangeTray;
            }
        }
        return tray;
    }

    /**
     * Swaps board and tray textures for themes 0 to 3; any other value keeps the current textures
     * but still refreshes tokens and layout.
     */
    public void updateTheme(int theme) {
        switch (theme) {
            case 0:
                set(game.skin.getSprite("ludo"));
                blueTray.set(game.skin.getSprite("blueTray"));
                redTray.set(game.skin.getSprite("redTray"));
                greenTray.set(game.skin.getSprite("greenTray"));
                orangeTray.set(game.skin.getSprite("yelloTray"));
                break;

            case 1:
                set(game.skin.getSprite("theme-1"));
                blueTray.set(game.skin.getSprite("theme1.3"));
                redTray.set(game.skin.getSprite("theme1.1"));
                greenTray.set(game.skin.getSprite("theme1.2"));
                orangeTray.set(game.skin.getSprite("theme1.4"));
                break;

            case 2:
                set(game.skin.getSprite("theme-2"));
                blueTray.set(game.skin.getSprite("theme2.3"));
                redTray.set(game.skin.getSprite("theme2.2"));
                greenTray.set(game.skin.getSprite("theme2.1"));
                orangeTray.set(game.skin.getSprite("theme2.4"));
                break;
            case 3:
                set(game.skin.getSprite("theme-3"));
                blueTray.set(game.skin.getSprite("theme.3.1"));
                redTray.set(game.skin.getSprite("theme.3.2"));
                greenTray.set(game.skin.getSprite("theme.3.4"));
                orangeTray.set(game.skin.getSprite("theme.3.3"));
                break;
        }
        // getTokenFor does not use its theme argument, so tokens get the same colour sprites under
        // every theme.
        blueTray.updateTokens(getTokenFor(Node.NodeColor.BLUE, theme));
        redTray.updateTokens(getTokenFor(Node.NodeColor.RED, theme));
        greenTray.updateTokens(getTokenFor(Node.NodeColor.GREEN, theme));
        orangeTray.updateTokens(getTokenFor(Node.NodeColor.ORANGE, theme));

        synchronized (activeTokens) {
            // Sprite.set copies geometry along with the texture, so the new sprite first takes the
            // token's size, scale, rotation and position; without that the token would take the
            // new sprite's own geometry.
            for (Token next : activeTokens) {
                Sprite s = new Sprite(getTokenFor(next.color, theme));
                s.setSize(next.getWidth(), next.getHeight());
                s.setScale(next.getScaleX(), next.getScaleY());
                s.setRotation(next.getRotation());
                s.setPosition(next.getX(), next.getY());
                next.set(s);
            }
        }
        // super.setPosition skips the override, so the track is not rebuilt and only the trays are
        // repositioned. With a height of 720 the board's y becomes 590 − 360 = 230.
        super.setSize(720, 720);
        super.setPosition(0, 590 - getHeight() / 2);
        resetTrayPosition();
    }

    /**
     * Maps each colour to its token sprite; the theme argument does not change the result.
     */
    private Sprite getTokenFor(Node.NodeColor color, int theme) {
        switch (color) {
            case BLUE:
                return game.skin.getSprite("gp-b");
            case RED:
                return game.skin.getSprite("gp-r");
            case GREEN:
                return game.skin.getSprite("gp-g");
            case ORANGE:
                return game.skin.getSprite("gp-o");
        }
        return null;
    }

    /**
     * Builds the RawGame snapshot sent by onDataChanged: status, the lifted token, the last move,
     * the highlight flag, pending values and the value to replay, the colour on turn in lower
     * case, each tray's seat, dice, highlight and four slots, and each board token.
     */
    public RawGame getData() {
        RawGame raw = new RawGame();
        raw.status = onlineStatus;
        raw.selectedToken = selectedToken == null ? null : new RawToken(selectedToken.color, selectedToken.node);
        raw.selectedMove = selectedMove;
        raw.highlighActiveTokens = highlighActiveTokens;
        // The live moves list is assigned, not copied, so the snapshot shares it with the board.
        raw.moves = moves;
        raw.lastRolledDice = lastRolledDice;

        // Falls back to orange when no tray holds the turn.
        String turn;
        if (blueTray.turn()) {
            turn = blueTray.nodeColor.toString();
        } else if (redTray.turn()) {
            turn = redTray.nodeColor.toString();
        } else if (greenTray.turn()) {
            turn = greenTray.nodeColor.toString();
        } else {
            turn = orangeTray.nodeColor.toString();
        }
        raw.currentTurn = turn.toLowerCase();
        Tray[] trays = {blueTray, redTray, greenTray, orangeTray};
        for (int i = 0; i < trays.length; i++) {
            RawTray rawTray = new RawTray();

            Tray tray = trays[i];
            rawTray.active = tray.isActiveTray;
            rawTray.playerId = tray.getPlayerId();
            rawTray.playerName = tray.getPlayerName();
            rawTray.diceEnabled = tray.isDiceEnabled();
            rawTray.highlight = tray.isOnHighlight();

            rawTray.token1 = tray.getToken(0) != null ? new RawToken(tray.getToken(0)) : null;
            rawTray.token2 = tray.getToken(1) != null ? new RawToken(tray.getToken(1)) : null;
            rawTray.token3 = tray.getToken(2) != null ? new RawToken(tray.getToken(2)) : null;
            rawTray.token4 = tray.getToken(3) != null ? new RawToken(tray.getToken(3)) : null;

            switch (tray.nodeColor) {
                case BLUE:
                    raw.blueTray = rawTray;
                    break;

                case RED:
                    raw.redTray = rawTray;
                    break;

                case GREEN:
                    raw.greenTray = rawTray;
                    break;

                case ORANGE:
                    raw.orangeTray = rawTray;
                    break;
            }
        }

        ArrayList<RawToken> rawTokens = new ArrayList<>();
        for (int i = 0; i < activeTokens.size(); i++) {
            rawTokens.add(new RawToken(activeTokens.get(i)));
        }
        raw.activeTokens = rawTokens;
        return raw;
    }

    /**
     * Joins the tokens' toString output with commas inside brackets: two tokens give [a,b], and
     * null or an empty list gives [].
     */
    private String toJsonString(ArrayList<Token> tokens) {
        if (tokens == null || tokens.size() == 0) {
            return "[]";
        } else {
            StringBuilder b = new StringBuilder();
            b.append("[");

            for (int i = 0; i < tokens.size(); i++) {
                b.append(tokens.get(i));
                if (i + 1 < tokens.size()) {
                    b.append(",");
                }
            }
            b.append("]");
            return b.toString();
        }
    }

    /**
     * Continuation callback that lets the snapshot steps run one after another, some only after
     * animations have finished.
     */
    public interface UpdateListener {
        void onUpdated();
    }


    /**
     * Queue of received snapshots; the head is the one being applied, and it is removed only when
     * its last step finishes.
     */
    ArrayList<RawGame> updateArray = new ArrayList<>();

    /**
     * Applies one received snapshot. One arriving while others are queued is appended and left for
     * handleOnline; otherwise it becomes the head and is applied now. The steps run as a chain:
     * dice, turn holder, then board tokens (RUNNING) or a cleared board (WAITING), then the four
     * trays, after which the snapshot leaves the queue and isUpdating is cleared.
     */
    public void updateBoard(final RawGame rawGame) {

        if (!updateArray.contains(rawGame)) {
            if (updateArray.size() > 0) {
                updateArray.add(rawGame);
                return;
            } else {
                updateArray.add(rawGame);
            }
        }
        isUpdating = true;

        // Only snapshots sent by this device, carrying no status change, are candidates for being
        // dropped.
        if (rawGame.status == this.onlineStatus && game.getOnlineId().equals(rawGame.updatedBy)) {
            final Tray turnTray;

            if (blueTray.turn()) {
                turnTray = blueTray;
            } else if (redTray.turn()) {
                turnTray = redTray;
            } else if (greenTray.turn()) {
                turnTray = greenTray;
            } else {
                turnTray = orangeTray;
            }

            // own updates echoed back by the server are ignored while it is still this player's turn
            if (turnTray.turn() && rawGame.status == this.onlineStatus && !turnTray.getPlayerId().startsWith("Bot_")) {
                isUpdating = false;
                updateArray.remove(rawGame);
                return;
            }
        }

        try {
            boolean hasStateChanged = false;
            // A status change restarts the wait clock and, on entering RUNNING, counts an online
            // game played.
            if (rawGame.status != this.onlineStatus) {
                gameStateChangedTime = System.currentTimeMillis();
                hasStateChanged = true;
                if (rawGame.status == RawGameStatus.RUNNING) {
                    game.incrementOnlineGamePlayCount();
                }
            }

            this.onlineStatus = rawGame.status;
            this.selectedMove = rawGame.selectedMove;
            this.highlighActiveTokens = rawGame.highlighActiveTokens;

            Tray tray = null;
            if (blueTray.turn()) {
                tray = blueTray;
            } else if (redTray.turn()) {
                tray = redTray;
            } else if (greenTray.turn()) {
                tray = greenTray;
            } else if (orangeTray.turn()) {
                tray = orangeTray;
            }

            final boolean finalHasStateChanged = hasStateChanged;
            // Previous turn holder, which can be null here; updateDice replays rolls on its dice.
            final Tray lastTray = tray;

            updateDice(lastTray, rawGame, new UpdateListener() {
                @Override
                public void onUpdated() {
                    // When the snapshot names another colour, the old holder loses the turn and
                    // local pending values are dropped before the named tray takes it; an
                    // unrecognised name leaves no tray on turn.
                    if (lastTray == null || !(lastTray.nodeColor.toString().toLowerCase().equals(rawGame.currentTurn))) {
                        if (lastTray != null) {
                            lastTray.setTurn(false);
                        }
                        moves.clear();

                        if ("blue".equals(rawGame.currentTurn)) {
                            blueTray.setTurn(true);
                        } else if ("red".equals(rawGame.currentTurn)) {
                            redTray.setTurn(true);
                        } else if ("green".equals(rawGame.currentTurn)) {
                            greenTray.setTurn(true);
                        } else if ("orange".equals(rawGame.currentTurn)) {
                            orangeTray.setTurn(true);
                        }
                    }

                    if (onlineStatus == RawGameStatus.RUNNING) {
                        updateActiveTokens(rawGame.activeTokens, new UpdateListener() {
                            @Override
                            public void onUpdated() {
                                updateTrayTokens(rawGame, finalHasStateChanged);
                            }
                        });
                    } else if (onlineStatus == RawGameStatus.WAITING) {
                        // Back in WAITING, each token leaves its node and activeTokens is emptied;
                        // the node sweep then removes any token still attached to a node.
                        synchronized (activeTokens) {
                            for (int i = 0; i < activeTokens.size(); i++) {
                                Token token = activeTokens.get(i);
                                Node currentNode = token.getCurrentNode();
                                currentNode.removeToken(token);
                                token.setCurrentNode(null);
                            }
                            activeTokens.clear();
                        }

                        removeAllTokensFromPathIfExists();
                        updateTrayTokens(rawGame, finalHasStateChanged);
                    } else {
                        updateTrayTokens(rawGame, finalHasStateChanged);
                    }
                }

            });

        } catch (Exception e) {
            // Exceptions thrown synchronously in this call land here: isUpdating is cleared but
            // the snapshot stays at the head of updateArray, so the next handleOnline frame
            // applies it again.
            e.printStackTrace();
            isUpdating = false;
        }

    }

    /**
     * Detaches each token still held by a node and clears its node reference, leaving the track
     * empty.
     */
    private void removeAllTokensFromPathIfExists() {
        synchronized (path) {
            for (int i = 0; i < path.size(); i++) {
                Node node = path.get(i);
                if (node.getTokens() != null && node.getTokens().size() > 0) {
                    Iterator<Token> iterator = node.getTokens().iterator();
                    while (iterator.hasNext()) {
                        Token next = iterator.next();
                        node.removeToken(next);
                        next.setCurrentNode(null);
                    }
                }
            }
        }
    }

    /**
     * Applies the four tray records in the order blue, red, green, orange. Each call invokes its
     * listener before returning, so the chain completes within this call; the last step handles
     * status transitions and then releases the snapshot from the queue.
     */
    private void updateTrayTokens(final RawGame rawGame, final boolean hasStateChanged) {
        updateTrayTokens(blueTray, rawGame.blueTray, new UpdateListener() {
            @Override
            public void onUpdated() {
                updateTrayTokens(redTray, rawGame.redTray, new UpdateListener() {
                    @Override
                    public void onUpdated() {
                        updateTrayTokens(greenTray, rawGame.greenTray, new UpdateListener() {
                            @Override
                            public void onUpdated() {
                                updateTrayTokens(orangeTray, rawGame.orangeTray, new UpdateListener() {
                                    @Override
                                    public void onUpdated() {
                                        // Entering WAITING resets each dice face to 1, and a
                                        // private game whose snapshot shows fewer than two seated
                                        // players is left.
                                        if (hasStateChanged && rawGame.status == RawGameStatus.WAITING) {
                                            blueTray.currentValue = 1;
                                            redTray.currentValue = 1;
                                            greenTray.currentValue = 1;
                                            orangeTray.currentValue = 1;

                                            if (getNoOfActiveTray(rawGame) < 2 && rawGame.isPrivate) {
                                                game.leaveGame();
                                            }
                                        } else if (hasStateChanged && rawGame.status == RawGameStatus.RUNNING && getNoOfActiveTray() == 2) {
                                            Tray turnTray;

                                            if (blueTray.turn()) {
                                                turnTray = blueTray;
                                            } else if (redTray.turn()) {
                                                turnTray = redTray;
                                            } else if (greenTray.turn()) {
                                                turnTray = greenTray;
                                            } else {
                                                turnTray = orangeTray;
                                            }

                                            if (turnTray.getPlayerId() != null && turnTray.getPlayerId().startsWith("Bot_")) {
                                                Timeline.createParallel().delay(2).setCallback(new TweenCallback() {
                                                    @Override
                                                    public void onEvent(int type, BaseTween<?> source) {
                                                        playBotTurn();
                                                    }
                                                }).start(game.tweenManager);
                                            }
                                        }

                                        isUpdating = false;
                                        updateArray.remove(rawGame);

                                    }
                                });
                            }
                        });
                    }
                });
            }
        });

    }

    public RawGameStatus getStatus() {
        return this.onlineStatus;
    }

    /**
     * Tray whose player id equals this device's online id, checked blue, red, green, orange; null
     * if none matches. The online id must not be null.
     */
    public Tray getMyOnlineTray() {
        String id = game.getOnlineId();
        return id.equals(blueTray.getPlayerId()) ? blueTray : id.equals(redTray.getPlayerId()) ? redTray : id
                .equals(greenTray.getPlayerId()) ? greenTray : id.equals(orangeTray.getPlayerId()) ? orangeTray : null;
    }

    /**
     * Offline counterpart that looks for the id P1.
     */
    private Tray getMyOfflineTray() {
        String id = "P1";
        return id.equals(blueTray.getPlayerId()) ? blueTray : id.equals(redTray.getPlayerId()) ? redTray : id
                .equals(greenTray.getPlayerId()) ? greenTray : id.equals(orangeTray.getPlayerId()) ? orangeTray : null;
    }

    /**
     * True when the local online player is seated with nothing left in the tray or on the board.
     */
    public boolean isMyGameComplete() {
        Tray onlineTray = getMyOnlineTray();
        return onlineTray != null && onlineTray.isActiveTray && getActiveTokens(onlineTray.nodeColor).size() == 0 && onlineTray.getRemainingTokenCount() == 0;
    }

    /**
     * ANDROID and NORMAL look up the P1 seat; the other modes use the online id.
     */
    public Tray getMyTray() {
        if (playMode == Mode.ANDROID || playMode == Mode.NORMAL) {
            return getMyOfflineTray();
        } else {
            return getMyOnlineTray();
        }
    }

    public Mode getMode() {
        return this.playMode;
    }

    /**
     * Finds the seat of a player id; senderId must not be null, and null is returned when no tray
     * matches.
     */
    public Tray getTray(String senderId) {

        return senderId.equals(blueTray.getPlayerId()) ? blueTray : senderId.equals(redTray.getPlayerId()) ? redTray : senderId
                .equals(greenTray.getPlayerId()) ? greenTray : senderId.equals(orangeTray.getPlayerId()) ? orangeTray : null;
    }

    /**
     * Turn timer expiry: the turn passes and a snapshot is sent.
     */
    public void onTimeEllapsed() {
        changeTurn();
        onDataChanged();
    }

    /**
     * ONLINE and FACEBOOK allow a move only while no received snapshot is queued; ANDROID, NORMAL
     * and ONLINE_SERVER always allow it; any other mode, or none set, does not.
     */
    public boolean canMakeMove() {
        if (((playMode == Mode.ONLINE || playMode == Mode.FACEBOOK) && updateArray.size() == 0)
                || playMode == Mode.ANDROID || playMode == Mode.NORMAL
                || playMode == Mode.ONLINE_SERVER) {
            return true;
        }
        return false;
    }

    /**
     * When the snapshot carries a roll that left no pending value, the roll is replayed on the
     * previous holder's dice with that value before the values are synced; otherwise syncing
     * starts at once. The local replay value is zeroed so later snapshots from here do not carry
     * it again.
     */
    private void updateDice(final Tray lastTray, final RawGame rawGame, final UpdateListener listener) {

        if (lastTray != null && rawGame.status == RawGameStatus.RUNNING && rawGame.lastRolledDice != 0 && rawGame.moves.size() == 0) {
            lastTray.rollDice(rawGame.lastRolledDice, new RollListener() {
                @Override
                public void onRolled(int currentValue) {
                    lastTray.currentValue = rawGame.lastRolledDice;
                    updateDiceFromMoves(lastTray, rawGame, listener);
                }
            });

            lastRolledDice = 0;
        } else {
            updateDiceFromMoves(lastTray, rawGame, listener);
        }
    }

    /**
     * Syncs pending values while the previous holder still has the turn. If the snapshot has more
     * values, a differing prefix is overwritten and each extra value is shown with a roll and
     * appended when it lands, the last landing replacing moves with the snapshot's list. Otherwise
     * moves is copied and the dice shows the last value. The listener is called without waiting
     * for roll animations.
     */
    private void updateDiceFromMoves(final Tray lastTray, final RawGame rawGame, final UpdateListener listener) {
        if (lastTray != null && lastTray.turn()) {
            if (moves.size() < rawGame.moves.size()) {
                // Example: local [6] and snapshot [6, 3]: index 0 matches, 3 is rolled and
                // appended, and the final roll callback sets moves to [6, 3].
                for (int i = 0; i < rawGame.moves.size(); i++) {
                    if (i < moves.size()) {
                        if (moves.get(i) != rawGame.moves.get(i)) {
                            moves.set(i, rawGame.moves.get(i));
                        }
                    } else {
                        int finalI = i;
                        lastTray.rollDice(rawGame.moves.get(i), new RollListener() {
                            @Override
                            public void onRolled(int currentValue) {
                                moves.add(currentValue);
                                lastTray.currentValue = currentValue;
                                if (finalI + 1 == rawGame.moves.size()) {
                                    moves.clear();
                                    moves.addAll(rawGame.moves);
                                }
                            }
                        });
                    }
                }
                listener.onUpdated();
            } else {
                moves.clear();
                moves.addAll(rawGame.moves);
                if (moves.size() > 0) {
                    lastTray.currentValue = moves.get(moves.size() - 1);
                }
                listener.onUpdated();
            }
        } else {
            listener.onUpdated();
        }
    }

    /**
     * Replays board tokens from a snapshot. Tokens already on the board walk to the snapshot's
     * node number, and the pending value equal to the step count is dropped; other tokens come out
     * of their tray by the slot number at the end of their id and then walk on. The listener runs
     * after 0.5 s plus 0.2 s per step walked, 1.3 s for one 4-step walk; an empty list calls it at
     * once.
     */
    private void updateActiveTokens(ArrayList<RawToken> tokens, final UpdateListener listener) {
        synchronized (activeTokens) {


            Iterator<RawToken> iterator = tokens.iterator();

            if (iterator.hasNext()) {
                float delay = 0.5f;
                while (iterator.hasNext()) {
                    RawToken rawToken = iterator.next();

                    if (existsInActiveTokens(rawToken)) {
                        Token token = getActiveToken(rawToken);

                        if (token.getCurrentNode().getNodeNo() != rawToken.nodeNo) {
                            try {
                                int diff = getStepCount(token.color, token.getCurrentNode(), rawToken.nodeNo);
                                delay += diff * 0.2f;
                                moveToken(token, diff);
                                if (moves.contains(diff)) {
                                    moves.remove(Integer.valueOf(diff));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                        }
                    } else {
                        Tray tray;

                        if (rawToken.color == Node.NodeColor.BLUE) {
                            tray = blueTray;
                        } else if (rawToken.color == Node.NodeColor.RED) {
                            tray = redTray;
                        } else if (rawToken.color == Node.NodeColor.GREEN) {
                            tray = greenTray;
                        } else {
                            tray = orangeTray;
                        }

                        try {
                            // The last character of the id is the slot counted from 1, so an id
                            // ending in 3 takes tray slot 2; a non-digit ends in the catch below.
                            int i = Integer.parseInt(rawToken.id.substring(rawToken.id.length() - 1));
                            Token token = tray.getToken(i - 1);
                            if (token != null) {
                                setTokenToStartNode(tray, token, rawToken);
                            } else {
                                System.err.println("token not found in tray");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                Timeline.createSequence().delay(delay).setCallback(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        listener.onUpdated();
                    }
                }).start(game.tweenManager);

            } else {
                listener.onUpdated();
            }
        }
    }

    /**
     * Entry of a tray token from a snapshot: the same slide and hop as animateTo, then the token
     * joins activeTokens with moveCount 0 and, if the snapshot puts it past the start node, walks
     * the remaining steps with moveToken. No turn logic runs and no snapshot is sent.
     */
    private void setTokenToStartNode(final Tray tray, final Token token, final RawToken rawToken) {
        SoundManager.token();
        final Node node = tray.getStartNode();
        selectedToken = token;
        Timeline.createParallel().push(Tween.to(token, SpriteAccessor.POS_XY, 0.2f).target(node.x - 10, node.y + 5))
                .beginSequence().push(Tween.to(selectedToken, SpriteAccessor.SCALE_XY, 0.15f).target(1.3f, 1.3f))
                .push(Tween.to(selectedToken, SpriteAccessor.SCALE_XY, 0.15f).target(0.8f, 0.8f)).end().start(game.tweenManager).setCallback(new TweenCallback() {
            @Override
            public void onEvent(int type, BaseTween<?> source) {
                token.setCurrentNode(node);
                token.moveCount = 0;
                synchronized (node) {
                    node.addToken(token);
                }
                activeTokens.add(token);
                selectedToken = null;
                if (rawToken.nodeNo != token.getCurrentNode().getNodeNo()) {
                    int diff = getStepCount(token.color, token.getCurrentNode(), rawToken.nodeNo);
                    moveToken(token, diff);
                }
            }
        });
    }

    /**
     * Snapshot counterpart of moveSelectedToken: walks the token k nodes along its own colour's
     * route, cutting at most one opposing token on a landing node not marked safe, or finishing at
     * home, without touching moves, the turn or snapshots. If the route ends early nothing is
     * animated.
     */
    private void moveToken(final Token token, int k) {
        Node node = token.getCurrentNode();
        selectedToken = token;

        Timeline timeline = Timeline.createSequence();
        boolean cantmove = false;
        for (int j = 0; j < k; j++) {
            final Node n = node.getNextNode(token.color);
            if (n == null) {
                cantmove = true;
                break;
            }

            timeline.beginParallel();
            timeline.push(Tween.to(token, SpriteAccessor.POS_XY, TOKEN_SPEED).target(n.x - 10, n.y + 5).setCallback(new TweenCallback() {
                @Override
                public void onEvent(int type, BaseTween<?> source) {
                    SoundManager.token();
                    n.removeToken(token);
                    token.setCurrentNode(n);
                    token.updateFootPrintPosition(game.tweenManager);
                    token.moveCount++;
                }
            }));

            timeline.beginSequence();
            timeline.push(Tween.to(token, SpriteAccessor.SCALE_XY, 0.1f).target(1.3f, 1.3f));
            timeline.push(Tween.to(token, SpriteAccessor.SCALE_XY, 0.1f).target(0.8f, 0.8f));
            timeline.end();
            timeline.end();

            node = n;
        }
        if (!cantmove) {
            // START lifts the token off its node, COMPLETE places it on the target node and resolves hits
            timeline.setCallbackTriggers(TweenCallback.START | TweenCallback.COMPLETE).setCallback(new TweenCallback() {
                @Override
                public void onEvent(int type, BaseTween<?> source) {

                    if (type == TweenCallback.START) {
                        if (token.getCurrentNode() != null) {
                            token.getCurrentNode().removeToken(token);
                        }
                    } else {
                        token.updateFootPrintPosition(game.tweenManager);
                        Node currentNode = token.getCurrentNode();
                        synchronized (currentNode) {
                            currentNode.addToken(token);
                        }
                        if (!currentNode.isHome()) {
                            ArrayList<Token> tokens = currentNode.getTokens();
                            for (int i = 0; i < tokens.size(); i++) {
                                if (tokens.get(i).color != token.color && !currentNode.isSafe()) {
                                    Token hitToken = tokens.get(i);
                                    currentNode.removeToken(hitToken);
                                    activeTokens.remove(hitToken);
                                    addToTray(hitToken);
                                    break;
                                }
                            }
                        } else {
                            activeTokens.remove(token);
                            showHomeAnimation(token.color);
                        }
                        selectedToken = null;
                    }
                }
            });

            timeline.start(game.tweenManager);
        }
    }

    /**
     * Counts steps along color's route from currentNode to the node numbered nodeNo, starting at 1
     * because reaching the first successor is one step. Example on the blue route from node 2 to
     * node 5: successors 3 and 4 fail the test, 5 ends the loop, result 3. A null currentNode
     * gives 0; a number never reached throws a NullPointerException once a successor is null.
     */
    private int getStepCount(Node.NodeColor color, Node currentNode, int nodeNo) {

        int n = 0;
        if (currentNode != null) {
            n++;
            while (currentNode.getNextNode(color).getNodeNo() != nodeNo) {
                n++;
                currentNode = currentNode.getNextNode(color);
            }
        }
        return n;
    }

    /**
     * Copies one tray record: seat flag, player id and name, avatar, highlight and the four slot
     * tokens, then calls the listener. A toast announces a player whose id has disappeared.
     */
    private void updateTrayTokens(final Tray tray, RawTray rawTray, final UpdateListener upListener) {
        tray.isActiveTray = rawTray.active;

        if (tray.getPlayerId() != null && tray.getPlayerName() != null && rawTray.playerId == null) {
            game.showToast(tray.getPlayerName() + " has left the game.");
        }
        tray.setPlayerId(rawTray.playerId);
        tray.setPlayerName(rawTray.playerName);

        // For other players' seats, or the local seat already showing the local online picture, a
        // picture is only fetched when a seated player has none, and an empty seat loses its
        // picture. The local seat otherwise gets the default badge and then the local online
        // picture, marked with setOnlineImage(true).
        if ((tray.isOnlineImage() && tray.getPlayerImage() != null) || !game.getOnlineId().equals(rawTray.playerId)) {
            if (tray.getPlayerImage() == null && tray.getPlayerId() != null && tray.getPlayerId().length() > 0) {
                tray.setPlayerImage(game.skin.getSprite(tray == blueTray ? "1p" : (tray == redTray) ? "2p" : tray == greenTray ? "3p" : "4p"));
                game.getOnlinePlayerImage(tray.getPlayerId(), new Util.DownloadListener() {
                    @Override
                    public void onDownloaded(Sprite sprite) {
                        if (sprite != null) {
                            tray.setPlayerImage(sprite);
                            tray.setOnlineImage(false);
                        }
                    }
                });
            } else if (tray.getPlayerId() == null || tray.getPlayerId().length() == 0) {
                tray.setPlayerImage(null);
                tray.setOnlineImage(false);
            }
        } else {
            tray.setPlayerImage(game.skin.getSprite(tray == blueTray ? "1p" : (tray == redTray) ? "2p" : tray == greenTray ? "3p" : "4p"));
            game.getOnlinePlayerImage(new Util.DownloadListener() {
                @Override
                public void onDownloaded(Sprite sprite) {
                    if (sprite != null) {
                        tray.setPlayerImage(sprite);
                        tray.setOnlineImage(true);
                    }
                }
            });
        }
        tray.setHiglightOn(rawTray.highlight);

        // A slot is created only when the snapshot has a token there, the slot is empty and
        // isTokenExist does not find the id; a slot the snapshot leaves empty is cleared. Because
        // isTokenExist returns true in RUNNING, slots are refilled only outside a running game.
        if (rawTray.token1 != null && tray.getToken(0) == null && !isTokenExist(rawTray.token1.id)) {
            tray.setToken(0, new Sprite(getTokenFor(rawTray.token1.color, game.getTheme())), new Sprite(game.skin.getSprite(getGlowName(rawTray.token1.color))));
            tray.getToken(0).id = rawTray.token1.id;
        } else if (rawTray.token1 == null && tray.getToken(0) != null) {
            tray.setToken(0, null, null);
        }

        if (rawTray.token2 != null && tray.getToken(1) == null && !isTokenExist(rawTray.token2.id)) {
            tray.setToken(1, new Sprite(getTokenFor(rawTray.token2.color, game.getTheme())), new Sprite(game.skin.getSprite(getGlowName(rawTray.token2.color))));
            tray.getToken(1).id = rawTray.token2.id;
        } else if (rawTray.token2 == null && tray.getToken(1) != null) {
            tray.setToken(1, null, null);
        }

        if (rawTray.token3 != null && tray.getToken(2) == null && !isTokenExist(rawTray.token3.id)) {
            tray.setToken(2, new Sprite(getTokenFor(rawTray.token3.color, game.getTheme())), new Sprite(game.skin.getSprite(getGlowName(rawTray.token3.color))));
            tray.getToken(2).id = rawTray.token3.id;
        } else if (rawTray.token3 == null && tray.getToken(2) != null) {
            tray.setToken(2, null, null);
        }

        if (rawTray.token4 != null && tray.getToken(3) == null && !isTokenExist(rawTray.token4.id)) {
            tray.setToken(3, new Sprite(getTokenFor(rawTray.token4.color, game.getTheme())), new Sprite(game.skin.getSprite(getGlowName(rawTray.token4.color))));
            tray.getToken(3).id = rawTray.token4.id;
        } else if (rawTray.token4 == null && tray.getToken(3) != null) {
            tray.setToken(3, null, null);
        }

        upListener.onUpdated();
    }

    /**
     * Whether a token id is already present locally: true in RUNNING; otherwise true when it is
     * the lifted token, a board token, or fills its tray slot, found from the id's first letter
     * (b, r, g or o in either case) and its last digit. Example: r2 checks redTray slot 1. An id
     * whose last character is not a digit gives false.
     */
    private boolean isTokenExist(String id) {

        if (onlineStatus == RawGameStatus.RUNNING) {
            return true;
        }

        if (id != null) {
            if (selectedToken != null && id.equals(selectedToken.id))
                return true;

            for (int i = 0; i < activeTokens.size(); i++) {
                if (id.equals(activeTokens.get(i).id))
                    return true;
            }

            try {
                int i = Integer.parseInt(id.substring(id.length() - 1)) - 1;

                if (id.startsWith("b") || id.startsWith("B")) {
                    return blueTray.getToken(i) != null;
                } else if (id.startsWith("r") || id.startsWith("R")) {
                    return redTray.getToken(i) != null;
                } else if (id.startsWith("g") || id.startsWith("G")) {
                    return greenTray.getToken(i) != null;
                } else if (id.startsWith("o") || id.startsWith("O")) {
                    return orangeTray.getToken(i) != null;
                }
            } catch (Exception e) {
            }
        }
        return false;

    }

    /**
     * Matches by id; board tokens need a non-null id.
     */
    private boolean existsInActiveTokens(RawToken token) {
        Iterator<Token> iterator = activeTokens.iterator();
        while (iterator.hasNext()) {
            Token next = iterator.next();
            if (next.id.equals(token.id))
                return true;
        }
        return false;
    }

    /**
     * Same id match, returning the token or null.
     */
    private Token getActiveToken(RawToken token) {
        Iterator<Token> iterator = activeTokens.iterator();
        while (iterator.hasNext()) {
            Token next = iterator.next();
            if (next.id.equals(token.id))
                return next;
        }
        return null;
    }

    /**
     * ORANGE, and any colour without a case, gets yellow-glow, the same glow initTray gives orange
     * tokens.
     */
    private String getGlowName(Node.NodeColor color) {
        switch (color)

        {
            case BLUE:
                return "blue-glow";

            case GREEN:
                return "green-glow";

            case RED:
                return "red-glow";
        }

        return "yellow-glow";
    }

    /**
     * Whole seconds since gameStateChangedTime; integer division truncates, so 2999 ms reads as 2.
     */
    public long getEllapsedTime() {
        return (System.currentTimeMillis() - gameStateChangedTime) / 1000;
    }

    /**
     * Turns the current game into one against a server bot: the bot takes the corner opposite the
     * first active tray, the mode becomes ONLINE_SERVER, the screen is told, a random first player
     * is picked, and game.leaveGameSilently is called last.
     */
    public void playWithBot() {
        if (blueTray.isActiveTray) {
            initTray("Bot", "Ludo Server", "green");
        } else if (redTray.isActiveTray) {
            initTray("Bot", "Ludo Server", "orange");
        } else if (orangeTray.isActiveTray) {
            initTray("Bot", "Ludo Server", "red");
        } else if (greenTray.isActiveTray) {
            initTray("Bot", "Ludo Server", "blue");
        }

        playMode = Mode.ONLINE_SERVER;
        game.getGameScreen().setMode(playMode, 1);
        initGame();
        game.leaveGameSilently();

    }
}
