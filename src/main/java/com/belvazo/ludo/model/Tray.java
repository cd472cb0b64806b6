package com.belvazo.ludo.model;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.TimeUtils;
import com.belvazo.ludo.LudoGame;
import com.belvazo.ludo.sound.SoundManager;
import com.belvazo.ludo.utils.SpriteAccessor;

import java.util.ArrayList;

/**
 * A player's seat in one corner of the board: four token slots inside the tray sprite, and beside
 * the board's edge the player's picture and name, the dice, the turn arrow and the pending moves.
 */
public class Tray extends Sprite {

    private static final float DICE_SIZE = 80;
    private static final float MOVE_SIZE = 40;
    private static final float ROLL_TIME = 0.5f;
    private static final long MESSAGE_TIME = 3000;

    Node.NodeColor nodeColor;
    boolean isActiveTray;
    /**
     * The face the dice shows.
     */
    int currentValue = 1;
    private final Board board;
    private final LudoGame game = (LudoGame) Gdx.app.getApplicationListener();
    private final Token[] tokens = new Token[4];
    private Node startNode;
    private String playerId;
    private String playerName;
    private Sprite playerImage;
    private boolean onlineImage;
    private boolean highlight;
    private boolean turn;
    private boolean diceEnabled;
    private boolean showArrow;
    private boolean rolling;
    private float rollAngle;
    private String faceSuffix = "";
    private Texture rollTexture;
    private String message;
    private long messageTime;

    public Tray(Sprite look, Board board) {
        super(look);
        this.board = board;
    }

    /**
     * Faces are the regions "1" to "6" with the colour's suffix; the roll shows dice1 to dice4 in
     * the order blue, red, green, orange.
     */
    public void setDice(Node.NodeColor color) {
        nodeColor = color;
        faceSuffix = color == Node.NodeColor.RED ? "r" : color == Node.NodeColor.GREEN ? "g" : color == Node.NodeColor.ORANGE ? "o" : "";
        rollTexture = game.skin.get("dice" + (color.ordinal() + 1), Texture.class);
    }

    public Node.NodeColor getNodeColor() {
        return nodeColor;
    }

    public void setStartNode(Node startNode) {
        this.startNode = startNode;
    }

    public Node getStartNode() {
        return startNode;
    }

    public void setPlayerDetials(String id, String name, Sprite picture) {
        playerId = id;
        playerName = name;
        playerImage = picture;
        isActiveTray = true;
    }

    public String getPlayerId() {
        return playerId;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public Sprite getPlayerImage() {
        return playerImage;
    }

    public void setPlayerImage(Sprite playerImage) {
        this.playerImage = playerImage;
    }

    public boolean isOnlineImage() {
        return onlineImage;
    }

    public void setOnlineImage(boolean onlineImage) {
        this.onlineImage = onlineImage;
    }

    /**
     * Puts a new token in the first empty slot. Its id is the colour name and the 1-based slot,
     * such as "BLUE1". A full tray takes nothing.
     */
    public void addToken(Sprite token, Sprite glow) {
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i] == null) {
                setToken(i, token, glow);
                return;
            }
        }
    }

    /**
     * A null token empties the slot.
     */
    public void setToken(int slot, Sprite token, Sprite glow) {
        if (token == null) {
            tokens[slot] = null;
            return;
        }
        Token t = new Token(token, glow, nodeColor);
        t.id = nodeColor.name() + (slot + 1);
        tokens[slot] = t;
        placeInSlot(t, slot);
    }

    public Token getToken(int slot) {
        return tokens[slot];
    }

    public int getRemainingTokenCount() {
        int count = 0;
        for (Token token : tokens) {
            if (token != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * The tray token under the point, taken out of its slot, or null.
     */
    public Token getSelectedToken(float x, float y) {
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i] != null && tokens[i].getBoundingRectangle().contains(x, y)) {
                Token token = tokens[i];
                tokens[i] = null;
                return token;
            }
        }
        return null;
    }

    /**
     * The first token still in the tray, taken out of its slot, or null.
     */
    public Token getFirstToken() {
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i] != null) {
                Token token = tokens[i];
                tokens[i] = null;
                return token;
            }
        }
        return null;
    }

    /**
     * A captured or returned token leaves its node and slides back to its own slot, named by the
     * last digit of its id.
     */
    public void addTokenByAnimation(Token token) {
        int slot = Integer.parseInt(token.id.substring(token.id.length() - 1)) - 1;
        tokens[slot] = token;
        token.setCurrentNode(null);
        token.moveCount = 0;
        token.setScale(1);
        Tween.to(token, SpriteAccessor.POS_XY, 0.3f).target(slotX(token, slot), slotY(token, slot)).start(game.tweenManager);
    }

    public void setHiglightOn(boolean highlight) {
        this.highlight = highlight;
    }

    public boolean isOnHighlight() {
        return highlight;
    }

    public void updateTokens(Sprite look) {
        for (Token token : tokens) {
            if (token != null) {
                token.setRegion(look);
            }
        }
    }

    public boolean turn() {
        return turn;
    }

    /**
     * The turn also enables the dice and shows the arrow; losing it turns both off.
     */
    public void setTurn(boolean turn) {
        this.turn = turn;
        diceEnabled = turn && !rolling;
        showArrow = turn;
    }

    public void resetArrow() {
        showArrow = false;
    }

    public boolean isDiceEnabled() {
        return diceEnabled;
    }

    public boolean isTouchedOnDice(float x, float y) {
        return new Rectangle(diceX(), diceY(), DICE_SIZE, DICE_SIZE).contains(x, y);
    }

    /**
     * A value of 0 rolls a random face; any other value replays that face. The dice stays
     * disabled while it rolls.
     */
    public void rollDice(int value, final RollListener listener) {
        SoundManager.dice();
        diceEnabled = false;
        rolling = true;
        final int face = value == 0 ? MathUtils.random(1, 6) : value;
        Timeline.createParallel().delay(ROLL_TIME).setCallback(new TweenCallback() {
            @Override
            public void onEvent(int type, BaseTween<?> source) {
                rolling = false;
                currentValue = face;
                diceEnabled = turn;
                listener.onRolled(face);
            }
        }).start(game.tweenManager);
    }

    public void say(String message) {
        this.message = message;
        messageTime = TimeUtils.millis();
    }

    @Override
    public void setPosition(float x, float y) {
        super.setPosition(x, y);
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i] != null) {
                placeInSlot(tokens[i], i);
            }
        }
    }

    /**
     * Only the tray holding the turn shows the pending moves, as small faces past the arrow.
     */
    public void drawMoves(Batch batch, ArrayList<Integer> moves) {
        if (!turn) {
            return;
        }
        for (int i = 0; i < moves.size(); i++) {
            float x = isLeft() ? diceX() + DICE_SIZE + 50 + i * (MOVE_SIZE + 5) : diceX() - 50 - MOVE_SIZE - i * (MOVE_SIZE + 5);
            batch.draw(game.skin.getRegion(moves.get(i) + faceSuffix), x, diceY() + (DICE_SIZE - MOVE_SIZE) / 2, MOVE_SIZE, MOVE_SIZE);
        }
    }

    @Override
    public void draw(Batch batch) {
        super.draw(batch);
        for (Token token : tokens) {
            if (token != null) {
                token.draw(batch);
                if (highlight) {
                    token.update();
                    if (token.enable) {
                        batch.draw(token.glow, token.getX() + 8, token.getY() + 22, 30, 30);
                    }
                }
            }
        }
        if (!isActiveTray) {
            return;
        }
        float diceX = diceX();
        float diceY = diceY();
        float pictureX = isLeft() ? diceX - DICE_SIZE - 10 : diceX + DICE_SIZE + 10;
        if (playerImage != null) {
            batch.draw(playerImage, pictureX, diceY, DICE_SIZE, DICE_SIZE);
        }
        if (playerName != null) {
            game.s34.setColor(Color.WHITE);
            game.s34.draw(batch, playerName, pictureX - 20, isTop() ? diceY + DICE_SIZE + 25 : diceY - 10, DICE_SIZE + 40, Align.center, false);
        }
        if (rolling) {
            rollAngle += 25;
            batch.draw(rollTexture, diceX, diceY, DICE_SIZE / 2, DICE_SIZE / 2, DICE_SIZE, DICE_SIZE, 1, 1, rollAngle, 0, 0, rollTexture.getWidth(), rollTexture.getHeight(), false, false);
        } else {
            Color old = batch.getColor().cpy();
            batch.setColor(old.r, old.g, old.b, turn ? 1f : 0.5f);
            batch.draw(game.skin.getRegion(currentValue + faceSuffix), diceX, diceY, DICE_SIZE, DICE_SIZE);
            batch.setColor(old);
        }
        if (turn && showArrow) {
            Sprite arrow = game.skin.getSprite("arrow");
            // The arrow points right; on the right-hand trays it is mirrored to point at the dice.
            batch.draw(arrow, isLeft() ? diceX + DICE_SIZE + 5 : diceX - 5, diceY + (DICE_SIZE - 40) / 2, isLeft() ? 40 : -40, 40);
        }
        if (message != null && TimeUtils.timeSinceMillis(messageTime) < MESSAGE_TIME) {
            float y = isTop() ? diceY - 50 : diceY + DICE_SIZE + 10;
            game.skin.getDrawable("chat_text_bg").draw(batch, pictureX - 20, y, 2 * DICE_SIZE + 50, 40);
            game.ar21.draw(batch, message, pictureX - 20, y + 28, 2 * DICE_SIZE + 50, Align.center, false);
        }
    }

    private boolean isLeft() {
        return getX() + getWidth() / 2 < board.getX() + board.getWidth() / 2;
    }

    private boolean isTop() {
        return getY() + getHeight() / 2 > board.getY() + board.getHeight() / 2;
    }

    /**
     * The dice sits outside the board, above the top trays and below the bottom ones, on the
     * tray's side of the centre.
     */
    private float diceX() {
        return isLeft() ? board.getX() + 110 : board.getX() + board.getWidth() - 110 - DICE_SIZE;
    }

    private float diceY() {
        return isTop() ? board.getY() + board.getHeight() + 20 : board.getY() - 20 - DICE_SIZE;
    }

    private void placeInSlot(Token token, int slot) {
        token.setPosition(slotX(token, slot), slotY(token, slot));
    }

    private float slotX(Token token, int slot) {
        return getX() + getWidth() * (slot % 2 == 0 ? 0.28f : 0.72f) - token.getWidth() / 2;
    }

    private float slotY(Token token, int slot) {
        return getY() + getHeight() * (slot < 2 ? 0.72f : 0.28f) - token.getHeight() / 2;
    }
}
