/*
 * Holds one player's seat: who sits there, whether it is active, its dice and highlight flags, and
 * four token slots. toString leaves out the tokens.
 */
package com.belvazo.ludo.utils;

public class RawTray {

    public String playerId;
    public String playerName;
    public boolean active;

    public boolean diceEnabled;
    public boolean highlight;

    public RawToken token1;
    public RawToken token2;
    public RawToken token3;
    public RawToken token4;

    /**
     * Returns the tray to an empty, inactive seat with all four token slots null.
     */
    public void clear() {
        active = false;
        playerId = null;
        playerName = null;
        diceEnabled =false;
        highlight = false;
        token1 = null;
        token2 = null;
        token3 = null;
        token4 = null;
    }

    @Override
    public String toString() {
        return "Active : "+active
                +", Player Id : "+playerId
                +", Player Name : "+playerName
                +", Dice Enable : "+diceEnabled
                +", Highlight : "+highlight;
    }
}
