/*
 * Declares the calls through which the shared game code reaches the host platform: ads, analytics,
 * sharing, online play, chips, player images and leaving or exiting. LudoGame receives one
 * implementation in its constructor and checks that it is non-null before most calls, falling back
 * to local preferences or in-game code where it has a fallback. The interface extends
 * AppRater.ActionListener, so the same object can also be handed to the rating dialog as its
 * listener.
 */
package com.belvazo.ludo;

import com.belvazo.ludo.dialog.AppRater;
import com.belvazo.ludo.model.Node;
import com.belvazo.ludo.utils.LeaderboardListener;
import com.belvazo.ludo.utils.Util;

//Interface used to communicate with Android or project
public interface ActionResolver extends AppRater.ActionListener {
    void rate();

    void showToast(String text);

    void showInterstitialAd();

    void launchAppRater(boolean force);

    void startCurrentGame();

    void startCurrentGameWithBot(Node.NodeColor nodeColor);

    void pushMessage(String message);

    /**
     * LudoGame shows this name for player 1 only while isLoggedIn reports true.
     */
    String getPlayerName();

    void logEvent(String key, String value);

    void logEvent(String key, boolean value);

    void share();

    void incrementGameCompleteCount();

    void incrementOnlineGameIncompleteCount();

    void incrementOnlineGamePlayCount();

    boolean isInternetConnected();

    void leaveGameSilently();

    void leaveGame();

    void getLeaderBoardData(LeaderboardListener leaderboardListener);

    void removeAds();

    boolean isBannerAdsVisible();

    void hideBannerAds();

    void showBannerAds();

    void hidePlusOneButton();

    boolean isPlusOneButtonVisible();

    void showPlusOneButton();

    void showMoreApps();

    void showVideoAds();

    void playOnline();

    void updateGameData(Object data);

    void playWithFriends();

    boolean isLoggedIn();

    /**
     * Redeclared from AppRater.ActionListener; LudoGame.rate registers this resolver as the rating
     * dialog's listener.
     */
    @Override
    void openStore(String url);

    /**
     * LudoGame reads and writes the balance here only while isLoggedIn is true, and otherwise uses
     * its local preferences.
     */
    long getOnlineAmount();

    void setOnlineAmount(long playerChips);

    void getOnlinePlayerImage(Util.DownloadListener downloadListener);

    void getOnlinePlayerImage(String playerId, Util.DownloadListener downloadListener);

    @Override
    void sendMail(String email, String subject, String body);

    void exitGame();
}
