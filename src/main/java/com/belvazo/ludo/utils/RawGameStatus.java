/*
 * Status values for RawGame; a new RawGame starts as WAITING.
 */
package com.belvazo.ludo.utils;

public enum RawGameStatus {
    WAITING, RUNNING, GAME_OVER
}
