/*
 * Holds a plain snapshot of one game: the privacy flag, status, who updated it and when, and whose
 * turn it is. It also has one RawTray per colour, plus the dice roll and move selection. Status
 * starts as WAITING, and both lists start empty. toString prints only the header fields and the
 * four trays, not the dice or move fields.
 */
package com.belvazo.ludo.utils;

import java.util.ArrayList;

public class RawGame {

    public boolean isPrivate;
    public RawGameStatus status = RawGameStatus.WAITING;

    public String updatedTime;
    public String updatedBy;
    public String currentTurn;

    public RawTray blueTray;
    public RawTray redTray;
    public RawTray greenTray;
    public RawTray orangeTray;

    public boolean highlighActiveTokens;
    public int lastRolledDice;
    public int selectedMove;
    public RawToken selectedToken;
    public ArrayList<Integer> moves = new ArrayList<>();
    public ArrayList<RawToken> activeTokens = new ArrayList<>();

    @Override
    public String toString() {
        return "Private : " + isPrivate
                + "\nUpdated by " + updatedBy
                + "\nUpdate time : " + updatedTime
                + "\nStatus : " + status
                + "\nCurrent turn : " + currentTurn
                + "\nBlue Tray : " + blueTray
                + "\nRed Tray : " + redTray
                + "\nGreen Tray : " + greenTray
                + "\nOrange Tray : " + orangeTray;
    }
}
