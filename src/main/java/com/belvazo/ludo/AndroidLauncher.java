/*
 * Hosts the libGDX game on Android and answers its platform requests. Sign-in, online and friend
 * games, chat, leaderboard and chip data go to the FirebaseApi singleton, ads go to MyPokktAds and
 * analytics to Flurry, while store, share and mail go out as intents. Work that touches Android
 * views is moved onto the UI thread with runOnUiThread, and results for the game or its stage are
 * posted to the libGDX thread with Gdx.app.postRunnable. onCreate wires FirebaseApi, starts the
 * game view, lays the banner and the +1 button over it and registers the connectivity receiver
 * that onDestroy unregisters. Push intents are parsed both at creation and when a new intent
 * reaches the running activity.
 */
package com.belvazo.ludo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.belvazo.ludo.dialog.AppRater;
import com.belvazo.ludo.dialog.ComingSoonDialog;
import com.belvazo.ludo.dialogs.InvitationDialog;
import com.belvazo.ludo.dialogs.PlayWithFriendsDialog;
import com.belvazo.ludo.model.Node;
import com.belvazo.ludo.screens.GameScreen;
import com.belvazo.ludo.screens.HomeScreen;
import com.belvazo.ludo.utils.LeaderboardListener;
import com.belvazo.ludo.utils.RawGame;
import com.belvazo.ludo.utils.Util;
import com.pokkt.sdk.banners.PokktBannerView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The Android start: runs LudoGame and serves it as its ActionResolver through FirebaseApi,
 * MyPokktAds and Flurry. Pushes from the game's push server arrive as intents with the string
 * extras "message" and "data".
 */
public class AndroidLauncher extends AndroidApplication implements ActionResolver, FirebaseApi.FirebaseApiListener {

    /**
     * Placement name given to the ad loads, shows and availability checks in this class.
     */
    private static final String AD_SCREEN = "Home";
    /**
     * Prefix of the web store page; share appends the package name to it, while openStore uses the
     * market: scheme instead.
     */
    private static final String STORE_LINK = "https://play.google.com/store/apps/details?id=";
    private LudoGame game;
    private FirebaseApi firebaseApi;
    /**
     * Created in onCreate and kept for the later banner show, hide and visibility calls.
     */
    private PokktBannerView bannerView;
    /**
     * Overlay button that starts the rating flow; it starts hidden and the game toggles it through
     * showPlusOneButton and hidePlusOneButton.
     */
    private Button plusOneButton;
    /**
     * Runs once a sign-in started by playOnline or playWithFriends has connected.
     */
    private Runnable afterSignIn;
    /**
     * Fires on each connectivity broadcast; the state is read here and the game is told on its own
     * thread.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final boolean connected = FirebaseApi.isNetworkAvailable(context);
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    game.onNetworkConnectionChanged(connected);
                }
            });
        }
    };
    /**
     * Built once at construction and differing only in the flag passed on to
     * HomeScreen.onGameCreated: false for quick online games, true for the friend games of
     * sendGameRequest and acceptGameRequest.
     */
    private final FirebaseApi.GameResponseListener onlineGameListener = gameListener(false);
    private final FirebaseApi.GameResponseListener facebookGameListener = gameListener(true);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up before the game exists, since the game's resolver calls lead to firebaseApi.
        firebaseApi = FirebaseApi.getInstance(this);
        firebaseApi.setListener(this);
        // The interstitial and the video are requested at once, so they may already be loaded the
        // first time the game asks to show one.
        MyPokktAds.init(this, "YOUR_POKKT_APP_KEY", "YOUR_POKKT_SECURITY_KEY");
        MyPokktAds.loadInterstitialAd(AD_SCREEN, false);
        MyPokktAds.loadVideoAd(AD_SCREEN, false);

        game = new LudoGame(this);
        // initialize creates the game's view. The banner at the bottom and the button at the top
        // centre are added after it, so they sit on top.
        initialize(game, new AndroidApplicationConfiguration());

        bannerView = new PokktBannerView(this);
        MyPokktAds.addBanner(this, bannerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        MyPokktAds.loadBanner(AD_SCREEN, bannerView);

        plusOneButton = new Button(this);
        plusOneButton.setText("+1");
        plusOneButton.setVisibility(View.GONE);
        plusOneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rate();
            }
        });
        addContentView(plusOneButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Handles a push that launched the activity; pushes that arrive while it runs come through
        // onNewIntent.
        handlePush(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return this newest intent rather than the one the activity was created
        // with.
        setIntent(intent);
        handlePush(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        firebaseApi.onStart();
    }

    @Override
    protected void onStop() {
        firebaseApi.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        firebaseApi.onDestroy();
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded to FirebaseApi as well.
        firebaseApi.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The push's "data" names its kind in "action": the package name plus ".REQUEST",
     * ".REQUEST_REJECT" or ".MESSAGE".
     */
    private void handlePush(Intent intent) {
        // Intents without a "data" extra, such as a plain launch, are ignored.
        String json = intent == null ? null : intent.getStringExtra("data");
        if (json == null) {
            return;
        }
        // Any failure, whether malformed JSON or an unparsable timeStamp, is only printed; for a
        // chat message that means it never reaches the game.
        try {
            JSONObject data = new JSONObject(json);
            // A push whose action matches none of the three kinds below is dropped without notice.
            String action = data.optString("action");
            if ((getPackageName() + ".REQUEST").equals(action)) {
                new InvitationDialog(this, data).show();
            } else if ((getPackageName() + ".REQUEST_REJECT").equals(action)) {
                showToast(data.optString("rejectMessage"));
            } else if ((getPackageName() + ".MESSAGE").equals(action)) {
                // A chat message is rebuilt as a new JSON object holding only these fields, its
                // text taken from the intent's "message" extra rather than from the data.
                final JSONObject message = new JSONObject();
                message.put("gameId", data.optString("gameId"));
                message.put("senderId", data.optString("senderId"));
                message.put("senderName", data.optString("senderName"));
                message.put("imgUrl", data.optString("imgUrl"));
                message.put("message", intent.getStringExtra("message"));
                // The sender writes its time as text in FirebaseApi's date format.
                message.put("timeStamp", firebaseApi.dateFormat.parse(data.optString("timeStamp")).getTime());
                // The finished JSON string is handed to the game on the render thread.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        game.onMessageRecieved(message.toString());
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a listener that hands game events to the screens on the render thread; the facebook
     * flag is forwarded unchanged to HomeScreen.onGameCreated.
     */
    private FirebaseApi.GameResponseListener gameListener(final boolean facebook) {
        return new FirebaseApi.GameResponseListener() {
            @Override
            public void onGameCreated(String gameId) {
                // Uid and name are read before posting; getFirebaseUser must return a signed-in
                // user here.
                final String id = firebaseApi.getFirebaseUser().getUid();
                final String name = getPlayerName();
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        ((HomeScreen) game.getHomeScreen()).onGameCreated(id, name, facebook);
                    }
                });
            }

            @Override
            public void onGameError(String message) {
                // Errors are only shown as a toast.
                showToast(message);
            }

            @Override
            public void onGameLeaved() {
            }

            @Override
            public void onGameUpdated(final RawGame rawGame) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Updates that arrive while another screen is showing are dropped, not
                        // queued.
                        if (game.getScreen() instanceof GameScreen) {
                            game.getGameScreen().onGameUpdated(rawGame);
                        }
                    }
                });
            }
        };
    }

    /**
     * Listener for one-off tasks: success shows the given text and failure the error message, both
     * as toasts.
     */
    private FirebaseApi.TaskListener toastListener(final String done) {
        return new FirebaseApi.TaskListener() {
            @Override
            public void onComplete(Object data) {
                showToast(done);
            }

            @Override
            public void onError(String message) {
                showToast(message);
            }
        };
    }

    /**
     * Signed in, the action runs at once; signed out, after the Facebook sign-in connects.
     */
    private void whenSignedIn(final Runnable action) {
        // The check and the sign-in start run on the UI thread. A second call before the first
        // sign-in connects replaces the stored action, so only the latest one runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (firebaseApi.isLoggedIn()) {
                    action.run();
                } else {
                    afterSignIn = action;
                    firebaseApi.startLoginWithFacebook();
                }
            }
        });
    }

    /**
     * Creates a private game and, once it exists, pushes requests for it to the given Facebook
     * ids; every other callback is passed to facebookGameListener.
     */
    public void sendGameRequest(final String[] facebookIds) {
        firebaseApi.createPrivateGame(new FirebaseApi.GameResponseListener() {
            @Override
            public void onGameCreated(String gameId) {
                facebookGameListener.onGameCreated(gameId);
                // Requests go out only after creation, since they carry the new gameId.
                firebaseApi.pushRequests(gameId, toastListener("Game request sent."), facebookIds);
            }

            @Override
            public void onGameError(String message) {
                facebookGameListener.onGameError(message);
            }

            @Override
            public void onGameLeaved() {
            }

            @Override
            public void onGameUpdated(RawGame rawGame) {
                facebookGameListener.onGameUpdated(rawGame);
            }
        });
    }

    public void invite(List<String> ids) {
        firebaseApi.inviteFbFriends(ids, toastListener("Invitation sent."));
    }

    public void acceptGameRequest(JSONObject data) {
        // Joins the game named by the push's gameId with the friend-game listener.
        firebaseApi.joinGame(data.optString("gameId"), facebookGameListener);
    }

    public void rejectGameRequest(JSONObject data) {
        firebaseApi.rejectGameRequest(data);
    }

    @Override
    public void loginError(String message) {
        // Drops any waiting action so that a later, unrelated sign-in does not run it.
        afterSignIn = null;
        showToast(message);
    }

    @Override
    public void onConnected() {
        // Runs on every connection, whether or not an action was waiting.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // The home screen loads the picture itself when it shows.
                if (game.getScreen() instanceof HomeScreen)
                    ((HomeScreen) game.getScreen()).initPlayerImage();
            }
        });
        if (afterSignIn != null) {
            // Cleared before running, so the action runs once even if it leads to another
            // connection.
            Runnable action = afterSignIn;
            afterSignIn = null;
            action.run();
        }
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void rate() {
        // Rating opens this app's own store page.
        openStore(getPackageName());
    }

    @Override
    public void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AndroidLauncher.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void showInterstitialAd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When nothing is ready, this call shows no ad and only starts a load that a later
                // call can show.
                if (MyPokktAds.isAdAvailable(AD_SCREEN, false)) {
                    MyPokktAds.showInterstitialAd(AD_SCREEN, false);
                } else {
                    MyPokktAds.loadInterstitialAd(AD_SCREEN, false);
                }
            }
        });
    }

    @Override
    public void showVideoAds() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same pattern as the interstitial: show if ready, otherwise load for next time.
                if (MyPokktAds.isAdAvailable(AD_SCREEN, false)) {
                    MyPokktAds.showVideoAd(AD_SCREEN, false);
                } else {
                    MyPokktAds.loadVideoAd(AD_SCREEN, false);
                }
            }
        });
    }

    @Override
    public void launchAppRater(final boolean force) {
        // The rater is built on the render thread because it draws with the game's skin and is
        // handed game.stage; force goes straight to appLaunched.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                new AppRater.StarBuilder("Ludo", getPackageName())
                        .setBackground(game.skin.getDrawable("rateus"))
                        .setPositiveButton(game.skin.getDrawable("confirm"))
                        .setNegativeButton(game.skin.getDrawable("nosorry"))
                        .setNeutralButton(game.skin.getDrawable("later"))
                        .setListener(AndroidLauncher.this)
                        .minimumNumberOfStars(4)
                        .setFeedbackBackground(game.skin.getDrawable("suggestion"))
                        .setFeedbackMessage(null)
                        .setFeedbackTitle(null)
                        .setFeedbackYes(game.skin.getDrawable("yes"))
                        .setFeedbackNo(game.skin.getDrawable("no"))
                        .appLaunched(game.stage, force);
            }
        });
    }

    @Override
    public void startCurrentGame() {
        firebaseApi.startCurrentGame();
    }

    @Override
    public void startCurrentGameWithBot(Node.NodeColor nodeColor) {
        firebaseApi.startCurrentGameWithBot(nodeColor);
    }

    @Override
    public void pushMessage(String message) {
        // Chat messages go to whichever game FirebaseApi holds as current.
        firebaseApi.pushMessageOnGame(message, firebaseApi.getCurrentGameId());
    }

    @Override
    public String getPlayerName() {
        return firebaseApi.getFirebaseUser().getDisplayName();
    }

    @Override
    public void logEvent(String key, String value) {
        Flurry.logEvent(this, key, value);
    }

    @Override
    public void logEvent(String key, boolean value) {
        Flurry.logEvent(this, key, value);
    }

    @Override
    public void share() {
        // Shares the web store link, the prefix followed by this package name, as plain text
        // through the system chooser.
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, STORE_LINK + getPackageName());
        startActivity(Intent.createChooser(send, "Share"));
    }

    @Override
    public void incrementGameCompleteCount() {
        firebaseApi.incrementGameCompleteCount();
    }

    @Override
    public void incrementOnlineGameIncompleteCount() {
        firebaseApi.incrementOnlineGameIncompleteCount();
    }

    @Override
    public void incrementOnlineGamePlayCount() {
        firebaseApi.incrementOnlineGamePlayCount();
    }

    @Override
    public boolean isInternetConnected() {
        return FirebaseApi.isNetworkAvailable(this);
    }

    @Override
    public void leaveGameSilently() {
        // leaveGameSilently and leaveGame differ only in this flag.
        firebaseApi.leaveGame(true);
    }

    @Override
    public void leaveGame() {
        firebaseApi.leaveGame(false);
    }

    @Override
    public void getLeaderBoardData(final LeaderboardListener leaderboardListener) {
        firebaseApi.getLeaderBoardData(new FirebaseApi.TaskListener() {
            @Override
            public void onComplete(final Object data) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // The fetched data, which must be a List, is copied into a new ArrayList
                        // and delivered on the render thread.
                        leaderboardListener.onFetched(new ArrayList<Object>((List<?>) data));
                    }
                });
            }

            // On error the leaderboard listener is never called.
            @Override
            public void onError(String message) {
            }
        });
    }

    @Override
    public void removeAds() {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // Only shows a ComingSoonDialog on the game's stage.
                new ComingSoonDialog(game).show(game.stage);
            }
        });
    }

    @Override
    public boolean isBannerAdsVisible() {
        return MyPokktAds.isVisible(bannerView);
    }

    @Override
    public void hideBannerAds() {
        // The banner is an Android view, so changes to it go through the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyPokktAds.hidePokktBannerAd(bannerView);
            }
        });
    }

    @Override
    public void showBannerAds() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyPokktAds.showPokktBannerAd(bannerView);
            }
        });
    }

    @Override
    public void hidePlusOneButton() {
        setPlusOneVisibility(View.GONE);
    }

    @Override
    public boolean isPlusOneButtonVisible() {
        // Reads the view directly, so a show or hide still queued on the UI thread is not yet
        // reflected.
        return plusOneButton.getVisibility() == View.VISIBLE;
    }

    @Override
    public void showPlusOneButton() {
        setPlusOneVisibility(View.VISIBLE);
    }

    /**
     * Shared by show and hide; the change is posted to the UI thread.
     */
    private void setPlusOneVisibility(final int visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                plusOneButton.setVisibility(visibility);
            }
        });
    }

    @Override
    public void showMoreApps() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Belvazo")));
    }

    @Override
    public void playOnline() {
        // Starts a quick match once signed in; its events go to onlineGameListener.
        whenSignedIn(new Runnable() {
            @Override
            public void run() {
                firebaseApi.startQuickGame(onlineGameListener);
            }
        });
    }

    @Override
    public void updateGameData(Object data) {
        firebaseApi.updateGameData(data);
    }

    @Override
    public void playWithFriends() {
        whenSignedIn(new Runnable() {
            @Override
            public void run() {
                // The friends dialog opens only after sign-in has succeeded.
                new PlayWithFriendsDialog(AndroidLauncher.this).show();
            }
        });
    }

    @Override
    public boolean isLoggedIn() {
        return firebaseApi.isLoggedIn();
    }

    @Override
    public long getOnlineAmount() {
        // With no current user the amount is 0 chips.
        LudoUser user = firebaseApi.getCurrentUser();
        return user != null ? user.chips : 0;
    }

    @Override
    public void setOnlineAmount(long playerChips) {
        firebaseApi.setOnlineAmount(playerChips);
    }

    @Override
    public void getOnlinePlayerImage(Util.DownloadListener downloadListener) {
        String url = firebaseApi.getUserImageUrl();
        // Without a picture URL the listener gets null at once, on the calling thread.
        if (url == null) {
            downloadListener.onDownloaded(null);
        } else {
            Util.downloadSprite2(url, downloadListener);
        }
    }

    @Override
    public void getOnlinePlayerImage(String playerId, Util.DownloadListener downloadListener) {
        firebaseApi.getPlayerImage(playerId, downloadListener);
    }

    @Override
    public void openStore(String packageName) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    @Override
    public void sendMail(String email, String subject, String body) {
        // ACTION_SENDTO with a mailto: URI limits the choice to mail apps.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        mail.putExtra(Intent.EXTRA_SUBJECT, subject);
        mail.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(mail);
    }

    @Override
    public void exitGame() {
        // Finishing leads to onStop and onDestroy, which release FirebaseApi and the receiver.
        finish();
    }
}
