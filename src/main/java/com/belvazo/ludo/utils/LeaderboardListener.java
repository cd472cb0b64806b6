/*
 * Callback that receives a fetched list of leaders as untyped objects.
 */
package com.belvazo.ludo.utils;

import java.util.ArrayList;

public interface LeaderboardListener  {
    void onFetched(ArrayList<Object> leaders);
}
