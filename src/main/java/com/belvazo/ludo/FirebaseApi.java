/*
 * Connects an Android activity to Firebase authentication, the Firebase Realtime Database and the
 * Facebook SDK to run online Ludo sessions. A Facebook login is turned into a Firebase credential;
 * once signed in, a live listener on the user's row keeps currentUser in sync and fires
 * onConnected. Quick, private and joined games seat this player on a colour tray, write the whole
 * RawGame back, and then watch that node through gameEventListener. The chosen game id is
 * remembered in private preferences, so the leave, update and resume calls take no id. Push
 * notifications go to device tokens stored on user rows through an HTTP push endpoint, with a
 * second endpoint tried on connection errors. onStart and onStop mark the user active or inactive,
 * leave games and prune stale game records.
 */
package com.belvazo.ludo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.belvazo.ludo.dialog.SelectColorDialog;
import com.belvazo.ludo.model.Node;
import com.belvazo.ludo.screens.GameScreen;
import com.belvazo.ludo.screens.Mode;
import com.belvazo.ludo.utils.FriendItem;
import com.belvazo.ludo.utils.RawGame;
import com.belvazo.ludo.utils.RawGameStatus;
import com.belvazo.ludo.utils.RawToken;
import com.belvazo.ludo.utils.RawTray;
import com.belvazo.ludo.utils.Util;

import java.io.IOException;
import java.net.NetworkInterface;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseApi
{
    public static final String FCM_PROJECT_SENDER_ID = "YOUR_FCM_SENDER_ID";
    /**
     * Root node holding every game record, each keyed by a push-generated id and stored as a whole
     * RawGame.
     */
    private static final String GAME_DATABASE = "LudoGame";
    /**
     * Default-preferences key for a JSON array of {id, date} objects, one per Facebook friend
     * already invited; updateDatabase appends to it and the constructor trims it.
     */
    private static final String INVITED_PEOPLE = "INVITED_PEOPLE";
    /**
     * Key, in the private "firebaseGame" preferences, of the game this device last created or
     * joined. Most game methods read it instead of taking a game id, and
     * removeCurrentPlayerFromGame deletes it.
     */
    private static final String LAST_PLAYED_GAME = "LAST_PLAYED_GAME";
    private static final String MESSAGE_DATABASE = "LudoMessages";
    private static final int RC_SIGN_IN = 1234;
    private static final String TAG = "FirebaseApi";
    /**
     * Root node of user rows, each keyed by the Firebase uid.
     */
    private static final String USER_DATABASE = "LudoUser";
    /**
     * Singleton set by the first getInstance(Activity) call; later calls ignore their argument.
     */
    private static FirebaseApi instance;
    /**
     * True between onStart and onStop. userChangeListener detaches itself if it fires while this
     * is false, and leaveGame shows its spinner only while it is true.
     */
    private boolean active;
    /**
     * Latest LudoUser read from the signed-in user's row. It is null until the first snapshot
     * arrives, and removeUserChangeListener clears it again.
     */
    private LudoUser currentUser;
    /**
     * Uid of the Firebase user's provider entry at index 1, set in updateUI; it seeds a new
     * LudoUser row and is written back to the row.
     */
    private String facebookId;
    private FirebaseUser firebaseUser;
    /**
     * Receiver of game events. Each join, quick or private game call replaces it, so only the
     * latest caller gets updates from gameEventListener.
     */
    GameResponseListener gameResponseListener;
    /**
     * Mirrors the spinner's visibility so repeated show and hide calls from any thread do nothing
     * extra.
     */
    boolean isShowing;
    private FirebaseApiListener listener;
    /**
     * Set by onStop's one-minute grace countdown and cleared when that countdown finishes. onStart
     * cancels it instead of calling markLogin whenever it is non-null.
     */
    private CountDownTimer timer;
    /**
     * Shared by the login callback and the game-request dialog callback. Neither fires unless
     * onActivityResult forwards results here.
     */
    private CallbackManager mCallbackManager = CallbackManager.Factory.create();
    /**
     * Live listener on the signed-in user's row. The first snapshot is adopted as currentUser and
     * triggers one-time setup ending in onConnected. Later snapshots refresh the cache only while
     * the row is active. A missing row is created from the Firebase profile.
     */
    ValueEventListener userChangeListener = new ValueEventListener() {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // A snapshot arriving after onStop is not applied: the listener detaches itself and
            // drops currentUser.
            if(active)
            {
                LudoUser user = dataSnapshot.getValue(LudoUser.class);
                if(user != null)
                {
                    // First snapshot since attaching. The row must become currentUser before the
                    // calls below, because setGcmToken reads currentUser.id and
                    // currentUser.gcmToken.
                    if(currentUser == null)
                    {
                        currentUser = user;
                        if(currentUser.name == null)
                            update("name", firebaseUser.getDisplayName());
                        // getToken can return null before a token has been issued; setGcmToken
                        // then does nothing.
                        String token = FirebaseInstanceId.getInstance().getToken();
                        setGcmToken(token);
                        // A stored chips value of -1 triggers setInitialAmount, which writes 500.
                        if(currentUser.chips == -1)
                            setInitialAmount();
                        // An inactive row is flipped to active and stamped with lastLoginAt.
                        if(!user.active)
                            markLogin();
                        if(listener != null)
                            listener.onConnected();
                    }
                    else if(user.active)
                    {
                        // Later snapshots replace the cache only while the row is active. An
                        // update that shows the row inactive leaves the previous copy in place.
                        currentUser = user;
                        String token = FirebaseInstanceId.getInstance().getToken();
                        setGcmToken(token);
                    }
                }
                else if(firebaseUser != null)
                {
                    // No row exists for this uid yet, so one is built from the Firebase profile.
                    // createUser writes it, and that write fires this listener again, which then
                    // takes the later-snapshot branch.
                    currentUser = new LudoUser(facebookId);
                    currentUser.name = firebaseUser.getDisplayName();
                    currentUser.email = firebaseUser.getEmail();
                    currentUser.contact = firebaseUser.getPhoneNumber();
                    createUser(currentUser);
                    if(listener != null)
                        listener.onConnected();
                }
            }
            else
            {
                removeUserChangeListener();
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {
            Log.e(TAG, "Failed to read user", error.toException());
        }
    };
    private String LEGACY_SERVER_KEY = "YOUR_LEGACY_SERVER_KEY";
    Calendar cal = Calendar.getInstance();
    /**
     * Shared timestamp format for updatedTime, lastLoginAt and push payloads. maintenanceCall
     * parses updatedTime with this same object, so the write and parse patterns must match for the
     * ten-minute age check to work.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy h:m:s a", Locale.US);
    /**
     * Live listener that assignOnTray and createNewGame attach to the current game node and
     * removeCurrentPlayerFromGame detaches. Each decoded RawGame goes to
     * gameResponseListener.onGameUpdated. A record that fails to decode is printed and dropped, so
     * the callback does not throw.
     */
    ValueEventListener gameEventListener = new ValueEventListener() {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            try {
                RawGame game = dataSnapshot.getValue(RawGame.class);
                if(game != null && gameResponseListener != null)
                    gameResponseListener.onGameUpdated(game);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            if(gameResponseListener != null)
                gameResponseListener.onGameError(databaseError.getDetails());
        }
    };
    /**
     * Content type of the body that postToFCM sends.
     */
    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private Activity activity;
    private FirebaseDatabase firebaseDatabase;
    /**
     * One non-cancelable spinner shared by every async call; showSpinner and hideSpinner guard it
     * with isShowing.
     */
    private final ProgressDialog progressDialog;
    private DatabaseReference mUserDatabase;
    private String macAddress;
    private final FirebaseAuth mAuth;
    private final SharedPreferences pref;

    /**
     * Binds to the activity. It builds the spinner, resolves the user node and Firebase auth,
     * opens the private "firebaseGame" preferences and initialises the Facebook SDK. It then
     * rewrites the invited-friends list, keeping entries dated less than 5 × 86,400,000 =
     * 432,000,000 ms ago. An entry whose date cannot be parsed is dropped, because it is never
     * added to the filtered array.
     */
    public FirebaseApi(Activity activity)
    {
        this.activity = activity;
        firebaseDatabase = FirebaseDatabase.getInstance();
        progressDialog = new ProgressDialog(activity, R.style.progress_bar_style);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        mUserDatabase = firebaseDatabase.getReference(USER_DATABASE);
        macAddress = getMacAddr();
        mAuth = FirebaseAuth.getInstance();
        this.pref = activity.getSharedPreferences("firebaseGame", Context.MODE_PRIVATE);
        FacebookSdk.sdkInitialize(activity);
        // The calendar and the shared format both use one fixed zone, so timestamps written by
        // devices in different zones parse to the same instants.
        cal.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        // keep only invites from the last 5 days
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        try
        {
            Date today = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            JSONArray filtered = new JSONArray();
            JSONArray array = new JSONArray(defaultPrefs.getString(INVITED_PEOPLE, "[]"));
            for(int i = 0; i < array.length(); i++)
            {
                String date = array.optJSONObject(i).optString("date");
                try
                {
                    // Dates parse to midnight, so today and the four previous calendar dates pass.
                    // A date four days back gives four days plus the time elapsed today, which is
                    // under 432,000,000 ms. A date five days back gives at least that much and is
                    // dropped.
                    if(today.getTime() - sdf.parse(date).getTime() < 432000000L)
                        filtered.put(array.optJSONObject(i));
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
            }
            // The trimmed array replaces the stored one each time an instance is built.
            defaultPrefs.edit().putString(INVITED_PEOPLE, filtered.toString()).apply();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Copies the uid, photo, email, name and phone of the Firebase user's provider entry at index
     * 1 into the user row with one updateChildren call. It needs firebaseUser, which updateUI
     * sets.
     */
    public void updateDataFromFacebook()
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
        UserInfo userInfo = firebaseUser.getProviderData().get(1);
        map.put("facebookId", userInfo.getUid());
        map.put("profilePic", userInfo.getPhotoUrl());
        map.put("email", userInfo.getEmail());
        map.put("name", userInfo.getDisplayName());
        map.put("contact", userInfo.getPhoneNumber());
        update(map);
    }

    /**
     * Creates the singleton on the first call. Later calls ignore their activity, so dialogs,
     * toasts and preferences keep using the first one.
     */
    public static FirebaseApi getInstance(Activity activity)
    {
        if(instance == null)
            instance = new FirebaseApi(activity);
        return instance;
    }

    /**
     * Returns null until getInstance(Activity) has run.
     */
    public static FirebaseApi getInstance()
    {
        return instance;
    }

    /**
     * True when the Facebook SDK holds an access token. This is independent of the Firebase
     * session that isLoggedIn checks.
     */
    public boolean isLoggedInWithFacebook()
    {
        return AccessToken.getCurrentAccessToken() != null;
    }

    /**
     * Reflects the Firebase user last passed to updateUI, not the Facebook token.
     */
    public boolean isLoggedIn()
    {
        return firebaseUser != null;
    }

    /**
     * Registers the login callback on mCallbackManager, then opens the Facebook login with
     * profile, email and friends read permissions. The result comes back through the activity, so
     * onActivityResult must forward it. Success hands the token to handleFacebookAccessToken;
     * cancel or error reaches listener.loginError.
     */
    public void startLoginWithFacebook()
    {
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.i(TAG, "Facebook login succeeded");
                handleFacebookAccessToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                if(listener != null)
                    listener.loginError("Login canceled");
            }

            @Override
            public void onError(FacebookException error) {
                if(listener != null)
                    listener.loginError(error.getMessage());
                Toast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email", "user_friends"));
    }

    /**
     * Exchanges the Facebook access token for a Firebase credential and signs in; the completion
     * listener is bound to the activity's lifecycle. Both outcomes end in updateUI, with null on
     * failure, so a failed sign-in leaves firebaseUser empty.
     */
    private void handleFacebookAccessToken(AccessToken token)
    {
        Log.d(TAG, "handleFacebookAccessToken:" + token);
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        mAuth.signInWithCredential(credential).addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {

            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if(task.isSuccessful())
                {
                    Log.d(TAG, "signInWithCredential:success");
                    FirebaseUser user = mAuth.getCurrentUser();
                    updateUI(user);
                }
                else
                {
                    Log.w(TAG, "signInWithCredential:failure", task.getException());
                    Toast.makeText(activity, "Authentication failed.", Toast.LENGTH_SHORT).show();
                    updateUI(null);
                }
            }
        });
    }

    /**
     * Records the Firebase user. When one is present, it takes the uid of the provider entry at
     * index 1 as facebookId, attaches userChangeListener and writes facebookId into the row. With
     * null it only clears firebaseUser.
     */
    private void updateUI(FirebaseUser user)
    {
        firebaseUser = user;
        if(firebaseUser != null)
        {
            facebookId = firebaseUser.getProviderData().get(1).getUid();
            addUserChangeListener();
            updateFacebookId(facebookId);
        }
    }

    /**
     * The row's facebookId is what pushRequests and pushMessage match on to find friends' device
     * tokens.
     */
    private void updateFacebookId(String facebookId)
    {
        if(firebaseUser != null)
            mUserDatabase.child(firebaseUser.getUid()).child("facebookId").setValue(facebookId);
    }

    /**
     * The hosting activity must call this from its own onActivityResult; otherwise neither the
     * login callback nor the game-request callback fires.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ends both the Firebase and the Facebook session, then clears firebaseUser through
     * updateUI(null).
     */
    public void signOut()
    {
        FirebaseAuth.getInstance().signOut();
        LoginManager.getInstance().logOut();
        updateUI(null);
    }

    /**
     * Scans network interfaces for eth0 and wlan0. If both are present, it keeps the address of
     * whichever comes later in the enumeration. It returns 02:00:00:00:00:00 when neither is found
     * or enumeration throws. An interface without a hardware address yields an empty string, which
     * is returned unchanged.
     */
    public static String getMacAddr()
    {
        String ethAddress = null;
        try
        {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for(NetworkInterface nif : all)
            {
                if(nif.getName().equalsIgnoreCase("eth0"))
                    ethAddress = parseAddress(nif);
                if(nif.getName().equalsIgnoreCase("wlan0"))
                    ethAddress = parseAddress(nif);
            }
        }
        catch (Exception e) {}
        if(ethAddress == null)
            ethAddress = "02:00:00:00:00:00";
        return ethAddress;
    }

    /**
     * Writes each byte as two upper-case hex digits plus a colon, then drops the trailing colon;
     * bytes 0x0A and 0x1B become "0A:1B". It returns the fixed default if reading throws, and an
     * empty string if the interface has no address.
     */
    private static String parseAddress(NetworkInterface nif)
    {
        String address = "02:00:00:00:00:00";
        try
        {
            byte[] macBytes = nif.getHardwareAddress();
            if(macBytes == null)
            {
                address = "";
            }
            else
            {
                StringBuilder res = new StringBuilder();
                for(byte b : macBytes)
                    res.append(String.format("%02X:", b));
                if(res.length() > 0)
                    res.deleteCharAt(res.length() - 1);
                address = res.toString();
            }
        }
        catch (Exception e) {}
        return address;
    }

    /**
     * Sets the row's id to the Firebase uid and overwrites the whole row; firebaseUser must be
     * set.
     */
    private void createUser(LudoUser user)
    {
        user.id = firebaseUser.getUid();
        mUserDatabase.child(firebaseUser.getUid()).setValue(user);
    }

    /**
     * Detaches the row listener and clears currentUser, so the next snapshot after reattaching is
     * treated as a first snapshot again.
     */
    private void removeUserChangeListener()
    {
        if(firebaseUser != null)
            mUserDatabase.child(firebaseUser.getUid()).removeEventListener(userChangeListener);
        currentUser = null;
    }

    /**
     * Does nothing before sign-in, since the row path needs the Firebase uid.
     */
    private void addUserChangeListener()
    {
        if(firebaseUser != null)
            mUserDatabase.child(firebaseUser.getUid()).addValueEventListener(userChangeListener);
    }

    /**
     * Attaches the row listener, then sets active to true and stamps lastLoginAt with the shared
     * format. getAllActiveUserList and registerForActivePlayers filter on this active flag.
     */
    private void markLogin()
    {
        addUserChangeListener();
        if(firebaseUser != null)
        {
            mUserDatabase.child(firebaseUser.getUid()).child("active").setValue(true);
            mUserDatabase.child(firebaseUser.getUid()).child("lastLoginAt").setValue(dateFormat.format(new Date()));
        }
    }

    /**
     * Clears the active flag on the row and notifies listener.onDisconnected; the cached
     * currentUser and the row listener stay as they are.
     */
    public void markLogout()
    {
        if(firebaseUser != null)
            mUserDatabase.child(firebaseUser.getUid()).child("active").setValue(false);
        if(listener != null)
            listener.onDisconnected();
    }

    public void setListener(FirebaseApiListener listener)
    {
        this.listener = listener;
    }

    public FirebaseUser getFirebaseUser()
    {
        return firebaseUser;
    }

    /**
     * Builds the public Graph picture address from the stored Facebook id. It returns null when
     * signed out or before the first row snapshot.
     */
    public String getUserImageUrl()
    {
        return isLoggedIn() && currentUser != null ? "http://graph.facebook.com/" + currentUser.facebookId + "/picture?type=normal" : null;
    }

    /**
     * Reads the player's row once and downloads that user's Facebook picture through
     * Util.downloadSprite2. A null id, a missing row or a cancelled read each report null to
     * downloadListener.
     */
    public void getPlayerImage(String playerId, final Util.DownloadListener downloadListener)
    {
        if(playerId != null)
        {
            mUserDatabase.child(playerId).addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    LudoUser user = dataSnapshot.getValue(LudoUser.class);
                    if(user != null)
                        Util.downloadSprite2(user.getFacebookImageUrl(), downloadListener);
                    else if(downloadListener != null)
                        downloadListener.onDownloaded(null);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if(downloadListener != null)
                        downloadListener.onDownloaded(null);
                }
            });
        }
        else if(downloadListener != null)
        {
            downloadListener.onDownloaded(null);
        }
    }

    /**
     * Returns null before the first row snapshot.
     */
    public String getGcmToken()
    {
        return currentUser != null ? currentUser.gcmToken : null;
    }

    /**
     * Sends a game invite to one, two or three Facebook friends; four or more, or none, are
     * rejected before any read. Matching rows' device tokens go to the token-based pushRequests
     * overload. Errors go to listener when one is given, otherwise to a toast. An empty user node
     * with no listener reports nothing.
     */
    public void pushRequests(final String gameId, final TaskListener listener, final String[] playerFbIds)
    {
        if(playerFbIds.length > 3)
        {
            if(listener != null)
                listener.onError("You can't send request more than 3 Players");
            else
                Toast.makeText(activity, "You can't send request more than 3 Players", Toast.LENGTH_SHORT).show();
        }
        else if(playerFbIds.length == 0)
        {
            if(listener != null)
                listener.onError("Minimum 1 player required to send game request.");
            else
                Toast.makeText(activity, "Minimum 1 player required to send game request.", Toast.LENGTH_SHORT).show();
        }
        else
        {
            showSpinner();
            // No equalTo filter is applied, so every user row is downloaded and filtered on the
            // client with containsInArray.
            Query query = mUserDatabase.orderByChild("facebookId");
            if(query != null)
            query.addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    hideSpinner();
                    if(dataSnapshot.getChildrenCount() > 0)
                    {
                        Iterator<DataSnapshot> iterate = dataSnapshot.getChildren().iterator();
                        ArrayList<String> tokens = new ArrayList<String>();
                        while(iterate.hasNext())
                        {
                            DataSnapshot next = iterate.next();
                            LudoUser user = next.getValue(LudoUser.class);
                            // Rows without a device token are skipped, so a friend who never
                            // registered a device cannot be reached here.
                            if(user != null && containsInArray(user.facebookId, playerFbIds) && user.gcmToken != null)
                                tokens.add(user.gcmToken);
                        }
                        if(tokens.size() > 0)
                            pushRequests(gameId, tokens, playerFbIds, listener);
                        else if(listener != null)
                            listener.onError("Unable to send game request. Try again later!");
                        else
                            Toast.makeText(activity, "Unable to send game request. Try again later!", Toast.LENGTH_SHORT).show();
                    }
                    else if(listener != null)
                    {
                        listener.onError("Oops Unable to request.");
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    hideSpinner();
                    if(listener != null)
                        listener.onError(databaseError.getDetails());
                    else
                        Toast.makeText(activity, databaseError.getDetails(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Joins the game with the given id. checkForLastGame first starts removing this player from
     * the previously remembered game. After a one-second CountDownTimer, the listener is swapped
     * in and the target game is read once. A missing game reports that the opponent left; a
     * present one goes to assignOnGame for colour selection.
     */
    public void joinGame(final String gameId, final GameResponseListener listener)
    {
        final DatabaseReference ludoGame = firebaseDatabase.getReference(GAME_DATABASE);
        String lastPlayedGameId = getCurrentGameId();
        checkForLastGame(ludoGame, lastPlayedGameId);
        showSpinner();
        new CountDownTimer(1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                gameResponseListener = listener;
                ludoGame.child(gameId).addListenerForSingleValueEvent(new ValueEventListener() {

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        hideSpinner();
                        RawGame rawGame = dataSnapshot.getValue(RawGame.class);
                        if(rawGame != null)
                            assignOnGame(gameId, rawGame, ludoGame);
                        else if(gameResponseListener != null)
                            gameResponseListener.onGameError("Oops! Your opponent has leaved the game.");
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        hideSpinner();
                        if(gameResponseListener != null)
                            gameResponseListener.onGameError(databaseError.getDetails());
                    }
                });
            }
        }.start();
    }

    /**
     * Reads the requester's row, using requesterId from the push payload. If that row has a device
     * token, it posts a REQUEST_REJECT push with this user's Facebook id, uid, the game id and the
     * rejection text. It needs currentUser and firebaseUser. A requester without a token gets
     * nothing, and nothing is reported.
     */
    public void rejectGameRequest(final JSONObject data)
    {
        final String msg = currentUser.name + " rejected to play Ludo with you.";
        String requester = data.optString("requesterId");
        mUserDatabase.child(requester).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // hideSpinner does nothing when no spinner is showing, so calling it here without
                // a matching showSpinner is harmless.
                hideSpinner();
                LudoUser user = dataSnapshot.getValue(LudoUser.class);
                if(user != null && user.gcmToken != null)
                {
                    try
                    {
                        JSONObject details = new JSONObject();
                        details.put("fbId", currentUser.facebookId);
                        details.put("id", firebaseUser.getUid());
                        details.put("gameId", data.optString("gameId"));
                        details.put("action", activity.getPackageName() + ".REQUEST_REJECT");
                        details.put("rejectMessage", msg);
                        AndroidNetworking.post("http://gcm.example/push.php")
                        .setPriority(Priority.HIGH)
                        .setTag("GCM")
                        .addBodyParameter("pkg", activity.getPackageName())
                        .addBodyParameter("d", user.gcmToken)
                        .addBodyParameter("title", activity.getString(R.string.app_name))
                        .addBodyParameter("message", msg)
                        .addBodyParameter("data", details.toString())
                        .build()
                        .getAsJSONObject(new JSONObjectRequestListener() {

                            @Override
                            public void onResponse(JSONObject response) {
                                hideSpinner();
                                Toast.makeText(activity, "Rejected...", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onError(ANError anError) {
                                hideSpinner();
                                Toast.makeText(activity, anError.getErrorDetail(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        hideSpinner();
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                hideSpinner();
                Toast.makeText(activity, databaseError.getDetails(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns null after a leave, because removeCurrentPlayerFromGame deletes the key.
     */
    public String getCurrentGameId()
    {
        return pref.getString(LAST_PLAYED_GAME, null);
    }

    /**
     * Loads the remembered game, picks a random starting colour through startThisGame and writes
     * the result back with updateGameData. With fewer than two occupied trays, startThisGame
     * changes nothing, and the write only refreshes updatedBy and updatedTime. A read error shows
     * a toast and leaves the game.
     */
    public void startCurrentGame()
    {
        DatabaseReference ludoGame = firebaseDatabase.getReference(GAME_DATABASE);
        if(getCurrentGameId() != null)
        {
            showSpinner();
            ludoGame.child(getCurrentGameId()).addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    hideSpinner();
                    RawGame raw = dataSnapshot.getValue(RawGame.class);
                    if(raw != null)
                    {
                        startThisGame(raw);
                        updateGameData(raw);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    hideSpinner();
                    Toast.makeText(activity, databaseError.getDetails(), Toast.LENGTH_SHORT).show();
                    leaveGame(false);
                }
            });
        }
    }

    public LudoUser getCurrentUser()
    {
        return currentUser;
    }

    /**
     * Reads the game once and sends msg to the playerIds of every active tray, the sender's own
     * included. Read errors are ignored.
     */
    public void pushMessageOnGame(final String msg, final String gameId)
    {
        try
        {
            DatabaseReference ludoGame = firebaseDatabase.getReference(GAME_DATABASE);
            ludoGame.child(gameId).addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    RawGame rawGame = dataSnapshot.getValue(RawGame.class);
                    if(rawGame != null)
                    {
                        ArrayList<String> ids = new ArrayList<String>();
                        if(rawGame.blueTray != null && rawGame.blueTray.active)
                            ids.add(rawGame.blueTray.playerId);
                        if(rawGame.redTray != null && rawGame.redTray.active)
                            ids.add(rawGame.redTray.playerId);
                        if(rawGame.greenTray != null && rawGame.greenTray.active)
                            ids.add(rawGame.greenTray.playerId);
                        if(rawGame.orangeTray != null && rawGame.orangeTray.active)
                            ids.add(rawGame.orangeTray.playerId);
                        if(ids.size() > 0)
                            pushMessageByPlayerIds(gameId, msg, ids.toArray(new String[ids.size()]));
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Puts the bot on the given colour's tray, picks the starter, stamps the game as updated by
     * "server" and writes it. The remembered id is read again just before writing, so a leave that
     * happens during the read skips the write.
     */
    public void startCurrentGameWithBot(final Node.NodeColor color)
    {
        DatabaseReference ludoGame = firebaseDatabase.getReference(GAME_DATABASE);
        if(getCurrentGameId() != null)
        {
            showSpinner();
            ludoGame.child(getCurrentGameId()).addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    hideSpinner();
                    RawGame raw = dataSnapshot.getValue(RawGame.class);
                    if(raw != null)
                    {
                        assignBotOnTray(raw, color.name().toLowerCase());
                        startThisGame(raw);
                        raw.updatedBy = "server";
                        raw.updatedTime = dateFormat.format(new Date());
                        DatabaseReference gameDatabase = firebaseDatabase.getReference(GAME_DATABASE);
                        String lastPlayedGameId = pref.getString(LAST_PLAYED_GAME, null);
                        if(lastPlayedGameId != null)
                            gameDatabase.child(lastPlayedGameId).setValue(raw);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    hideSpinner();
                    Toast.makeText(activity, databaseError.getDetails(), Toast.LENGTH_SHORT).show();
                    leaveGame(false);
                }
            });
        }
    }

    /**
     * Gives the chosen colour's tray four fresh tokens, the bot id and its display name. Any
     * string other than blue, red or green falls through to orange.
     */
    private void assignBotOnTray(RawGame game, String selectedColor)
    {
        if("blue".equals(selectedColor))
        {
            initTray(game.blueTray, Node.NodeColor.BLUE);
            game.blueTray.playerId = "Bot_b";
            game.blueTray.playerName = "Ludo Server";
        }
        else if("red".equals(selectedColor))
        {
            initTray(game.redTray, Node.NodeColor.RED);
            game.redTray.playerId = "Bot_b";
            game.redTray.playerName = "Ludo Server";
        }
        else if("green".equals(selectedColor))
        {
            initTray(game.greenTray, Node.NodeColor.GREEN);
            game.greenTray.playerId = "Bot_b";
            game.greenTray.playerName = "Ludo Server";
        }
        else
        {
            initTray(game.orangeTray, Node.NodeColor.ORANGE);
            game.orangeTray.playerId = "Bot_b";
            game.orangeTray.playerName = "Ludo Server";
        }
    }

    /**
     * Writes the cached count plus one; userChangeListener then refreshes currentUser from the
     * resulting row change.
     */
    public void incrementOnlineGamePlayCount()
    {
        if(currentUser != null)
            update("gamePlayCount", currentUser.gamePlayCount + 1);
    }

    public void incrementOnlineGameIncompleteCount()
    {
        if(currentUser != null)
            update("gameInCompleteCount", currentUser.gameInCompleteCount + 1);
    }

    public void incrementGameCompleteCount()
    {
        if(currentUser != null)
            update("gameCompleteCount", currentUser.gameCompleteCount + 1);
    }

    /**
     * Marks the user inactive. If the screen shows an online or Facebook game with data, it
     * silently removes this player, using the screen's copy of the game instead of a fresh read.
     * Any exception, including a failed cast of the Gdx listener, is printed and ignored.
     */
    public void onDestroy()
    {
        try
        {
            markLogout();
            DatabaseReference ludoGame = firebaseDatabase.getReference(GAME_DATABASE);
            String lastPlayedGameId = pref.getString(LAST_PLAYED_GAME, null);
            if(lastPlayedGameId != null)
            {
                LudoGame game = (LudoGame)Gdx.app.getApplicationListener();
                if(game.getScreen() instanceof GameScreen)
                {
                    Mode mode = game.getGameScreen().getMode();
                    if(mode == Mode.ONLINE || mode == Mode.FACEBOOK)
                    {
                        RawGame gameData = game.getGameScreen().getGameData();
                        if(gameData != null)
                            removeCurrentPlayerFromGame(lastPlayedGameId, gameData, ludoGame, true);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Marks the instance active and refreshes the Firebase user through updateUI. With no grace
     * timer it marks a fresh login. Otherwise it cancels the countdown and keeps the screen on, so
     * a running online game carries on. Every start also prunes stale games with maintenanceCall.
     */
    public void onStart()
    {
        active = true;
        FirebaseUser user = mAuth.getCurrentUser();
        updateUI(user);
        if(timer == null)
        {
            markLogin();
        }
        else
        {
            timer.cancel();
            keepScreenOn(activity);
        }
        maintenanceCall();
    }

    /**
     * A null activity is ignored.
     */
    public static void keepScreenOn(Activity activity)
    {
        if(activity != null)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void stopKeepingScreenOn(Activity activity)
    {
        if(activity != null)
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Marks the instance inactive and leaves. A running online or Facebook game on a device that
     * passes isFeatureAvailable gets a 60,000 ms countdown, ticking every 1,000 ms with ticks
     * unused, before it leaves and marks logout. Every other case leaves and marks logout at once.
     * Each stop also runs maintenanceCall.
     */
    public void onStop()
    {
        active = false;
        LudoGame game = (LudoGame)Gdx.app.getApplicationListener();
        if(game.getScreen() instanceof GameScreen && isFeatureAvailable())
        {
            Mode mode = game.getGameScreen().getMode();
            RawGameStatus status = game.getGameScreen().getStatus();
            if((mode != Mode.ONLINE && mode != Mode.FACEBOOK) || status != RawGameStatus.RUNNING)
            {
                leaveGame(false);
                markLogout();
            }
            else
            {
                // give a running online game one minute before leaving it
                timer = new CountDownTimer(60000, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        leaveGame(false);
                        markLogout();
                        timer = null;
                    }
                };
                timer.start();
            }
        }
        else
        {
            leaveGame(false);
            markLogout();
        }
        maintenanceCall();
    }

    /**
     * False for two device brands, matched case-insensitively against Build.BRAND. On those
     * devices onStop leaves the game at once instead of starting the grace countdown.
     */
    private boolean isFeatureAvailable()
    {
        return !Build.BRAND.equalsIgnoreCase("xiaomi") && !Build.BRAND.equalsIgnoreCase("huawei");
    }

    /**
     * Merges the given keys into the user row with updateChildren, leaving other fields untouched.
     * It does nothing when signed out or when map is null.
     */
    public void update(HashMap<String, Object> map)
    {
        if(firebaseUser != null && map != null)
        {
            DatabaseReference row = mUserDatabase.child(firebaseUser.getUid());
            row.updateChildren(map);
        }
    }

    /**
     * Overwrites one child of the user row; a null value removes that child, as setValue(null)
     * does in Firebase.
     */
    public void update(String key, Object value)
    {
        if(firebaseUser != null && key != null)
        {
            DatabaseReference row = mUserDatabase.child(firebaseUser.getUid());
            row.child(key).setValue(value);
        }
    }

    /**
     * Stores the device token on the row and backfills the row id when it is missing. It registers
     * the token with the push server only when it differs from currentUser.gcmToken, so an
     * unchanged token causes no network call. currentUser must already be set; userChangeListener
     * ensures this before each call.
     */
    public void setGcmToken(String token)
    {
        if(firebaseUser != null && token != null)
        {
            mUserDatabase.child(firebaseUser.getUid()).child("gcmToken").setValue(token);
            if(currentUser.id == null)
                mUserDatabase.child(firebaseUser.getUid()).child("id").setValue(firebaseUser.getUid());
            if(!token.equals(currentUser.gcmToken))
                pushGcmToken(activity, token, firebaseUser.getUid(), getUserCountry(activity));
        }
    }

    /**
     * Starting balance of 500 chips, written when the row holds -1.
     */
    public void setInitialAmount()
    {
        if(firebaseUser != null)
            mUserDatabase.child(firebaseUser.getUid()).child("chips").setValue(500);
    }

    public void setOnlineAmount(long amount)
    {
        if(firebaseUser != null)
            mUserDatabase.child(firebaseUser.getUid()).child("chips").setValue(amount);
    }

    /**
     * Requests the invitable-friends edge and hands the JSON to parseResponse, which follows
     * paging. Without a Facebook token it reports "Login error".
     */
    public void getFBInvitableFriendList(final TaskListener listener)
    {
        if(isLoggedInWithFacebook())
        {
            Bundle params = new Bundle();
            new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/invitable_friends", params, HttpMethod.GET, new GraphRequest.Callback() {

                @Override
                public void onCompleted(GraphResponse response) {
                    if(response.getError() != null)
                    {
                        if(listener != null)
                            listener.onError(response.getError().getErrorMessage());
                    }
                    else
                    {
                        JSONObject jsonObject = response.getJSONObject();
                        if(jsonObject != null)
                            parseResponse(jsonObject, null, listener);
                        else if(listener != null)
                            listener.onError("Unable to fetch friend list ");
                    }
                }
            }).executeAsync();
        }
        else if(listener != null)
        {
            listener.onError("Login error");
        }
    }

    /**
     * Requests the friends edge with the id, name and picture fields and maps each entry to a
     * FriendItem. Only the first page is read, and the list is delivered in response order.
     */
    public void getFBAppFriendsList(final TaskListener listener)
    {
        if(isLoggedInWithFacebook())
        {
            AccessToken token = AccessToken.getCurrentAccessToken();
            GraphRequest request = new GraphRequest(token, "/me/friends", null, HttpMethod.GET, new GraphRequest.Callback() {

                @Override
                public void onCompleted(GraphResponse graphResponse) {
                    FacebookRequestError error = graphResponse.getError();
                    if(error == null)
                    {
                        JSONObject jsonObject = graphResponse.getJSONObject();
                        try
                        {
                            JSONArray friends = jsonObject.getJSONArray("data");
                            ArrayList<FriendItem> list = new ArrayList<FriendItem>();
                            for(int i = 0; i < friends.length(); i++)
                            {
                                JSONObject user = friends.getJSONObject(i);
                                FriendItem item = new FriendItem();
                                item.setId(user.optString("id"));
                                item.setName(user.optString("name"));
                                // Each entry keeps its picture address under picture.data.url.
                                item.setPicture(user.optJSONObject("picture").optJSONObject("data").optString("url"));
                                list.add(item);
                            }
                            if(listener != null)
                                listener.onComplete(list);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            if(listener != null)
                                listener.onError(e.getMessage());
                        }
                    }
                    else if(listener != null)
                    {
                        listener.onError(error.getErrorMessage());
                    }
                }
            });
            Bundle param = new Bundle();
            param.putString("fields", "id,name,picture");
            request.setParameters(param);
            request.executeAsync();
        }
        else if(listener != null)
        {
            listener.onError("Login error");
        }
    }

    /**
     * Reads the app's achievements edge and hands the raw JSON to listener. Without a Facebook
     * token nothing happens and listener is not called.
     */
    public void getAchievements(final TaskListener listener)
    {
        if(isLoggedInWithFacebook())
        {
            AccessToken token = AccessToken.getCurrentAccessToken();
            new GraphRequest(token, "/" + token.getApplicationId() + "/achievements", null, HttpMethod.GET, new GraphRequest.Callback() {

                @Override
                public void onCompleted(GraphResponse response) {
                    FacebookRequestError error = response.getError();
                    if(error != null)
                    {
                        if(listener != null)
                            listener.onError(error.getErrorMessage());
                    }
                    else
                    {
                        JSONObject object = response.getJSONObject();
                        if(listener != null)
                            listener.onComplete(object);
                    }
                }
            }).executeAsync();
        }
    }

    /**
     * Posts the configured achievement for the current user; without a Facebook token listener is
     * not called.
     */
    public void postAchievements(final TaskListener listener)
    {
        if(isLoggedInWithFacebook())
        {
            Bundle params = new Bundle();
            params.putString("achievement", "http://example.com/achievement/");
            AccessToken token = AccessToken.getCurrentAccessToken();
            new GraphRequest(token, "/" + token.getApplicationId() + "/achievements", params, HttpMethod.POST, new GraphRequest.Callback() {

                @Override
                public void onCompleted(GraphResponse response) {
                    FacebookRequestError error = response.getError();
                    if(error != null)
                    {
                        if(listener != null)
                            listener.onError(error.getErrorMessage());
                    }
                    else
                    {
                        JSONObject object = response.getJSONObject();
                        if(listener != null)
                            listener.onComplete(object);
                    }
                }
            }).executeAsync();
        }
    }

    /**
     * Deletes the configured achievement for the current user; without a Facebook token listener
     * is not called.
     */
    public void deleteAchievements(final TaskListener listener)
    {
        if(isLoggedInWithFacebook())
        {
            Bundle params = new Bundle();
            params.putString("achievement", "http://example.com/achievement/");
            AccessToken token = AccessToken.getCurrentAccessToken();
            new GraphRequest(token, "/" + token.getApplicationId() + "/achievements", params, HttpMethod.DELETE, new GraphRequest.Callback() {

                @Override
                public void onCompleted(GraphResponse response) {
                    FacebookRequestError error = response.getError();
                    if(error != null)
                    {
                        if(listener != null)
                            listener.onError(error.getErrorMessage());
                    }
                    else
                    {
                        JSONObject object = response.getJSONObject();
                        if(listener != null)
                            listener.onComplete(object);
                    }
                }
            }).executeAsync();
        }
    }

    /**
     * Deletes the user's score; without a Facebook token nothing is reported.
     */
    public void deleteMyScoreFromFB(final TaskListener listener)
    {
        if(isLoggedInWithFacebook())
        {
            GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/scores");
            graphRequest.setHttpMethod(HttpMethod.DELETE);
            graphRequest.setCallback(new GraphRequest.Callback() {

                @Override
                public void onCompleted(GraphResponse response) {
                    FacebookRequestError error = response.getError();
                    if(error != null)
                    {
                        if(listener != null)
                            listener.onError(error.getErrorMessage());
                    }
                    else
                    {
                        JSONObject object = response.getJSONObject();
                        if(listener != null)
                            listener.onComplete(object);
                    }
                }
            });
            graphRequest.executeAsync();
        }
    }

    /**
     * Reads the app's scores edge; without a Facebook token nothing is reported.
     */
    public void getAllScores(final TaskListener listener)
    {
        if(isLoggedInWithFacebook())
        {
            AccessToken token = AccessToken.getCurrentAccessToken();
            GraphRequest graphRequest = new GraphRequest(token, "/" + token.getApplicationId() + "/scores");
            graphRequest.setCallback(new GraphRequest.Callback() {

                @Override
                public void onCompleted(GraphResponse response) {
                    FacebookRequestError error = response.getError();
                    if(error != null)
                    {
                        if(listener != null)
                            listener.onError(error.getErrorMessage());
                    }
                    else
                    {
                        JSONObject object = response.getJSONObject();
                        if(listener != null)
                            listener.onComplete(object);
                    }
                }
            });
            graphRequest.executeAsync();
        }
    }

    /**
     * Rejects a score of zero or less before checking login. A positive score with no Facebook
     * token does nothing and reports nothing.
     */
    public void postMyScoreOnFB(int score, final TaskListener listener)
    {
        if(score > 0)
        {
            if(isLoggedInWithFacebook())
            {
                GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/scores");
                graphRequest.setHttpMethod(HttpMethod.POST);
                Bundle bundle = new Bundle();
                bundle.putInt("score", score);
                graphRequest.setParameters(bundle);
                graphRequest.setCallback(new GraphRequest.Callback() {

                    @Override
                    public void onCompleted(GraphResponse response) {
                        FacebookRequestError error = response.getError();
                        if(error != null)
                        {
                            if(listener != null)
                                listener.onError(error.getErrorMessage());
                        }
                        else
                        {
                            JSONObject object = response.getJSONObject();
                            if(listener != null)
                                listener.onComplete(object);
                        }
                    }
                });
                graphRequest.executeAsync();
            }
        }
        else if(listener != null)
        {
            listener.onError("score can't  be less than or equal to 0.");
        }
    }

    /**
     * Posts message as the notification template to the given Facebook user; without a token
     * nothing is reported.
     */
    public void postFBNotification(String playerFacebookId, String message, final TaskListener listener)
    {
        if(isLoggedInWithFacebook())
        {
            GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + playerFacebookId + "/notifications");
            request.setHttpMethod(HttpMethod.POST);
            Bundle bundle = new Bundle();
            bundle.putString("template", message);
            request.setParameters(bundle);
            request.setCallback(new GraphRequest.Callback() {

                @Override
                public void onCompleted(GraphResponse response) {
                    FacebookRequestError error = response.getError();
                    if(error == null)
                    {
                        JSONObject object = response.getJSONObject();
                        if(listener != null)
                            listener.onComplete(object);
                    }
                    else if(listener != null)
                    {
                        listener.onError(error.getErrorMessage());
                    }
                }
            });
            request.executeAsync();
        }
    }

    /**
     * Turns one page of Graph friend data into FriendItems appended to friendsList, creating the
     * list on the first page. A bad entry is skipped without failing the page. When a paging block
     * exists, the "after" cursor goes to the private getFBFriendsList, which calls back here with
     * the same list. Otherwise listener gets the accumulated list.
     */
    private void parseResponse(JSONObject friends, ArrayList<FriendItem> friendsList, TaskListener listener)
    {
        if(friendsList == null)
            friendsList = new ArrayList<FriendItem>();
        try
        {
            JSONArray friendsArray = (JSONArray)friends.get("data");
            if(friendsArray != null)
            {
                for(int i = 0; i < friendsArray.length(); i++)
                {
                    FriendItem item = new FriendItem();
                    try
                    {
                        item.setId("" + friendsArray.getJSONObject(i).get("id"));
                        item.setName("" + friendsArray.getJSONObject(i).get("name"));
                        // The picture value is parsed again from its string form, and data.url is
                        // then read from the nested object.
                        JSONObject picObject = new JSONObject("" + friendsArray.getJSONObject(i).get("picture"));
                        String picURL = (String)new JSONObject(picObject.get("data").toString()).get("url");
                        item.setPicture(picURL);
                        friendsList.add(item);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                // getString throws when cursors.after is absent, so a paging block without it
                // lands in the outer catch and reports onError.
                if(friends.has("paging"))
                {
                    String next = friends.getJSONObject("paging").getJSONObject("cursors").getString("after");
                    if(next != null)
                        getFBFriendsList(next, friendsList, listener);
                    else if(listener != null)
                        listener.onComplete(friendsList);
                }
                else if(listener != null)
                {
                    listener.onComplete(friendsList);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            if(listener != null)
                listener.onError(e.getMessage());
        }
    }

    /**
     * Fetches the first page of taggable friends and passes it to parseResponse. Without a
     * Facebook token nothing is reported.
     */
    public void getFBFriendsList(final TaskListener listener)
    {
        if(isLoggedInWithFacebook())
        {
            GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "/me/taggable_friends", new GraphRequest.Callback() {

                @Override
                public void onCompleted(GraphResponse response) {
                    if(response.getError() != null)
                    {
                        if(listener != null)
                            listener.onError(response.getError().getErrorMessage());
                    }
                    else
                    {
                        JSONObject jsonObject = response.getJSONObject();
                        if(jsonObject != null)
                            parseResponse(jsonObject, null, listener);
                        else if(listener != null)
                            listener.onError("Unable to fetch friend list ");
                    }
                }
            }).executeAsync();
        }
    }

    /**
     * Fetches the page after the given cursor and feeds it to parseResponse together with the list
     * gathered so far. If the request fails or returns no JSON, any friends already gathered are
     * delivered as a success; only an empty list turns into an error.
     */
    private void getFBFriendsList(String next, final ArrayList<FriendItem> friendsList, final TaskListener listener)
    {
        GraphRequest graphRequest = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "/me/invitable_friends", new GraphRequest.Callback() {

            @Override
            public void onCompleted(GraphResponse response) {
                if(response.getError() != null)
                {
                    if(listener != null)
                    {
                        if(friendsList != null && friendsList.size() > 0)
                            listener.onComplete(friendsList);
                        else
                            listener.onError(response.getError().getErrorMessage());
                    }
                }
                else
                {
                    JSONObject jsonObject = response.getJSONObject();
                    if(jsonObject != null)
                    {
                        parseResponse(jsonObject, friendsList, listener);
                    }
                    else if(listener != null)
                    {
                        if(friendsList != null && friendsList.size() > 0)
                            listener.onComplete(friendsList);
                        else
                            listener.onError("Unable to fetch friend list ");
                    }
                }
            }
        });
        Bundle bundle = new Bundle();
        bundle.putString("after", next);
        graphRequest.setParameters(bundle);
        graphRequest.executeAsync();
    }

    public void getAllActiveUserList(final TaskListener listener)
    {
        if(isLoggedIn())
        {
            // The equalTo(true) filter runs on the server, so only active rows are downloaded; the
            // signed-in user's own row is then dropped by key. An empty result reports "no user
            // found", and read errors are only printed.
            mUserDatabase.orderByChild("active").equalTo(true).addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot.getChildrenCount() > 0)
                    {
                        ArrayList<LudoUser> list = new ArrayList<LudoUser>();
                        Iterator<DataSnapshot> iterate = dataSnapshot.getChildren().iterator();
                        while(iterate.hasNext())
                        {
                            DataSnapshot snapshot = iterate.next();
                            LudoUser user = snapshot.getValue(LudoUser.class);
                            if(user.active && !snapshot.getKey().equals(firebaseUser.getUid()))
                                list.add(user);
                        }
                        if(listener != null)
                            listener.onComplete(list);
                    }
                    else if(listener != null)
                    {
                        listener.onError("no user found");
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    System.out.println(databaseError);
                }
            });
        }
    }

    public void getAllUserList(final TaskListener listener)
    {
        if(isLoggedIn())
        {
            // Reads every row, drops the signed-in user's own by key, and returns the rest. Read
            // errors are only printed and listener is not called.
            mUserDatabase.orderByChild("active").addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot.getChildrenCount() > 0)
                    {
                        ArrayList<LudoUser> list = new ArrayList<LudoUser>();
                        Iterator<DataSnapshot> iterate = dataSnapshot.getChildren().iterator();
                        while(iterate.hasNext())
                        {
                            DataSnapshot snapshot = iterate.next();
                            LudoUser user = snapshot.getValue(LudoUser.class);
                            if(!snapshot.getKey().equals(firebaseUser.getUid()))
                                list.add(user);
                        }
                        // active users first
                        Collections.sort(list, new Comparator<LudoUser>() {
                            @Override
                            public int compare(LudoUser lhs, LudoUser rhs) {
                                // Collections.sort is stable, so the original order holds within
                                // each group. For example, [inactive A, active B, inactive C]
                                // becomes [B, A, C].
                                return lhs.active == rhs.active ? 0 : lhs.active ? -1 : 1;
                            }
                        });
                        if(listener != null)
                            listener.onComplete(list);
                    }
                    else if(listener != null)
                    {
                        listener.onError("no user found");
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    System.out.println(databaseError);
                }
            });
        }
    }

    /**
     * Stamps the game with this uid and the current time, then overwrites the remembered game node
     * with the whole object. It is ignored when signed out, when data is not a RawGame, or when no
     * id is remembered. The updatedTime written here is what maintenanceCall checks for staleness.
     */
    public void updateGameData(Object data)
    {
        if(isLoggedIn() && data instanceof RawGame)
        {
            RawGame game = (RawGame)data;
            game.updatedBy = firebaseUser.getUid();
            game.updatedTime = dateFormat.format(new Date());
            DatabaseReference ludoGame = firebaseDatabase.getReference(GAME_DATABASE);
            String lastPlayedGameId = pref.getString(LAST_PLAYED_GAME, null);
            if(lastPlayedGameId != null)
                ludoGame.child(lastPlayedGameId).setValue(game);
        }
    }

    /**
     * Matchmaking. It first starts removing this player from the previous game, then reads every
     * game once. It joins the first public WAITING game that has a free tray; when none qualifies,
     * or there are no games at all, it creates a new public game.
     */
    public void startQuickGame(final GameResponseListener listener)
    {
            final DatabaseReference ludoGame = firebaseDatabase.getReference(GAME_DATABASE);
            String lastPlayedGameId = getCurrentGameId();
            checkForLastGame(ludoGame,lastPlayedGameId);
            gameResponseListener = listener;
            showSpinner();
            // A value listener that removes itself on its first callback acts as a single read of
            // the whole game node.
            ludoGame.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    ludoGame.removeEventListener(this);
                    if(dataSnapshot.getChildrenCount() != 0)
                    {
                        Iterator<DataSnapshot> iterate = dataSnapshot.getChildren().iterator();
                        boolean assigned = false;
                        while (iterate.hasNext()) {
                            DataSnapshot snapshot = iterate.next();
                            RawGame game  = snapshot.getValue(RawGame.class);
                            // Bot trays are cleared on this local copy before the free-seat test,
                            // so a waiting game whose other seat holds a bot counts as having
                            // room. That change reaches the database only if this player is then
                            // seated in that game.
                            removeBotIfExist(game);
                            // A free seat is any tray with a null playerId. For example, a waiting
                            // public game with only blue and red taken qualifies.
                            if(game !=null && !game.isPrivate && game.status == RawGameStatus.WAITING && (game.blueTray.playerId == null || game.redTray.playerId == null || game.greenTray.playerId ==null || game.orangeTray.playerId==null))
                            {
                                hideSpinner();
                                assignOnGame(snapshot.getKey(),game,ludoGame);
                                assigned = true;
                                break;
                            }
                        }
                        if(!assigned)
                        {
                            hideSpinner();
                            createNewGame(ludoGame,false);
                        }
                    }
                    else
                    {
                        hideSpinner();
                        createNewGame(ludoGame,false);
                    }
                }
                
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    hideSpinner();
                    if(gameResponseListener!=null)
                    gameResponseListener.onGameError(databaseError.getDetails());
                }
            });
    }
    
    /**
     * Collects the occupied colours. With three taken, the single free colour is assigned
     * directly; for example, blue, red and orange taken gives green. Otherwise a colour dialog
     * that excludes the taken colours is posted to the Gdx render thread, and its choice goes to
     * assignOnTray.
     */
    private void assignOnGame(final String key, final RawGame game, final DatabaseReference ludoGame)
        {
            final LudoGame lGame = (LudoGame)Gdx.app.getApplicationListener();
            final ArrayList<String> selected = new ArrayList<String>();
            if(game.blueTray.playerId !=null)
                selected.add("blue");
            if(game.redTray.playerId != null)
                selected.add("red");
            if(game.greenTray.playerId != null)
                selected.add("green");
            if(game.orangeTray.playerId != null)
                selected.add("orange");
            if(selected.size() == 3)
            {
                String assignColor = "";
                if(!selected.contains("blue"))
                    assignColor = "blue";
                else if(!selected.contains("red"))
                    assignColor = "red";
                else if(!selected.contains("green"))
                    assignColor = "green";
                else assignColor = "orange";
                assignOnTray(key,game,ludoGame,assignColor);
            }
            else{
                Gdx.app.postRunnable(new Runnable() {

                    @Override
                    public void run() {
                        SelectColorDialog dialog = new SelectColorDialog(lGame, 1, selected,new SelectColorDialog.SelectionListener() {
                        
                            @Override
                            public void onSelectionDone(int selectedPlayerCount) {
                                showSpinner();
                                String selectedColor = lGame.getSelectedColor(1);
                                assignOnTray(key,game,ludoGame,selectedColor);
                            }
                        
                        });
                        dialog.show(lGame.stage);
                    }
                
                });
            }
        }
    
    /**
     * Seats this player on the chosen colour in the local copy, then reads the stored game again
     * to check that tray. Only if its playerId is still null is the id remembered, the local copy
     * written in full, onGameCreated fired and gameEventListener attached. Otherwise a taken tray
     * produces a toast, and a full or missing game produces onGameError.
     */
    private void assignOnTray(final String key, final RawGame game, final DatabaseReference ludoGame, final String selectedColor)
        {
            initPlayer(game, selectedColor);
            game.updatedBy = "server";
            game.updatedTime = dateFormat.format(new Date());
            ludoGame.child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    hideSpinner();
                    RawGame rawGame = dataSnapshot.getValue(RawGame.class);
                    if(rawGame != null && (rawGame.blueTray.playerId == null || rawGame.redTray.playerId == null || rawGame.greenTray.playerId ==null || rawGame.orangeTray.playerId==null))
                    {
                        RawTray tray;
                // Colour strings other than blue, red and green map to the orange tray, matching
                // initPlayer.
                if(selectedColor.equals("blue"))
                    tray = rawGame.blueTray;
                else if(selectedColor.equals("red"))
                    tray = rawGame.redTray;
                else if(selectedColor.equals("green"))
                    tray = rawGame.greenTray;
                else
                    tray = rawGame.orangeTray;
                        if(tray.playerId == null)
                            {
                                // The id is remembered only after the seat check passes, so a
                                // refused seat keeps the previously remembered id.
                                pref.edit().putString(LAST_PLAYED_GAME, key).apply();
                                ludoGame.child(key).setValue(game);
                                if(gameResponseListener!=null)
                                gameResponseListener.onGameCreated(key);
                                // From here on, every change to this game reaches
                                // gameResponseListener.onGameUpdated.
                                ludoGame.child(key).addValueEventListener(gameEventListener);
                            }
                            else
                            {
                                // A taken seat only shows a toast when a listener is registered,
                                // and sends no listener callback.
                                if(gameResponseListener!=null)
                                Toast.makeText(activity, "Unable to assign with "+ selectedColor + ". Try on other game.", Toast.LENGTH_SHORT).show();
                            }
                    }
                    else{
                        if(gameResponseListener!=null)
                        gameResponseListener.onGameError("Unable to assign. Try again!");
                    }
                }
                
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    hideSpinner();
                    if(gameResponseListener!=null)
                    gameResponseListener.onGameError(databaseError.getDetails());
                }
            });
        }
    
    /**
     * With at least two occupied trays, it picks a random occupied colour as currentTurn. That
     * tray gets its dice enabled, is marked active and un-highlighted, and the game becomes
     * RUNNING. With fewer trays nothing changes.
     */
    private void startThisGame(RawGame game)
        {
            ArrayList<String> selected = new ArrayList<String>();
            if(game.blueTray.playerId !=null)
                selected.add("blue");
            if(game.redTray.playerId != null)
                selected.add("red");
            if(game.greenTray.playerId != null)
                selected.add("green");
            if(game.orangeTray.playerId != null)
                selected.add("orange");
            if(selected.size()>=2)
            {
                // a random occupied colour starts
                String starter = selected.get(MathUtils.random(0, selected.size()-1));
                game.currentTurn = starter;
                RawTray tray;
                if(starter == "blue")
                    tray = game.blueTray;
                else if("red" == starter)
                    tray = game.redTray;
                else if(starter == "green")
                    tray = game.greenTray;
                else
                    tray = game.orangeTray;
                tray.diceEnabled = true;
                tray.active = true;
                tray.highlight = false;
                game.status = RawGameStatus.RUNNING;
            }
        }
    
    /**
     * Reads the remembered game once and removes this player from it; silent suppresses the
     * gameResponseListener callback. Without a remembered id it does nothing.
     */
    public void leaveGame(final boolean silent)
        {
            final DatabaseReference ludoGame = firebaseDatabase.getReference(GAME_DATABASE);
            final String lastPlayedGameId = pref.getString(LAST_PLAYED_GAME, null);
            if(lastPlayedGameId != null)
            {
                if(active)
                showSpinner();
                ludoGame.child(lastPlayedGameId).addListenerForSingleValueEvent(new ValueEventListener() {
                    
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        hideSpinner();
                        RawGame game = dataSnapshot.getValue(RawGame.class);
                        if(game !=null)
                        removeCurrentPlayerFromGame(lastPlayedGameId, game, ludoGame,silent);
                    }
                    
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        hideSpinner();
                    }
                });
            }
        }
    
    /**
     * If it is this player's turn, the turn passes on first. Each tray holding this uid is reset
     * and its board tokens removed, bot trays are cleared, and the live game listener is detached.
     * If other players remain, the status is checked again and the game written back. If none
     * remain, the node is deleted. The remembered id is then cleared.
     */
    private void removeCurrentPlayerFromGame(String lastPlayedGameId, RawGame game, DatabaseReference ludoGame,boolean silent)
        {
            // Resolves the tray named by currentTurn, with any unknown value mapping to orange,
            // and passes the turn only if that tray belongs to this uid.
            if(game.currentTurn!= null && firebaseUser.getUid().equals(("blue".equals(game.currentTurn) ? game.blueTray : "red".equals(game.currentTurn) ? game.redTray : "green".equals(game.currentTurn) ? game.greenTray : game.orangeTray).playerId))
            changeTurn(game);
            boolean meExists = false;
            if(firebaseUser.getUid().equals(game.blueTray.playerId))
            {
                resetTray(game.blueTray);
                removeTokensIfExists(game,Node.NodeColor.BLUE);
                meExists = true;
            }
            if(firebaseUser.getUid().equals(game.redTray.playerId))
            {
                resetTray(game.redTray);
                removeTokensIfExists(game,Node.NodeColor.RED);
                meExists = true;
            }
            if(firebaseUser.getUid().equals(game.greenTray.playerId))
            {
                resetTray(game.greenTray);
                removeTokensIfExists(game,Node.NodeColor.GREEN);
                meExists = true;
            }
            if(firebaseUser.getUid().equals(game.orangeTray.playerId))
            {
                resetTray(game.orangeTray);
                removeTokensIfExists(game,Node.NodeColor.ORANGE);
                meExists = true;
            }
            removeBotIfExist(game);
            if(gameEventListener!=null)
            ludoGame.child(lastPlayedGameId).removeEventListener(gameEventListener);
            // Bots were cleared just above, so a game left with only a bot is deleted rather than
            // written back.
            if(meExists && (game.blueTray.playerId !=null || game.redTray.playerId != null || game.greenTray.playerId != null || game.orangeTray.playerId != null))
            {
                validateGameStatus(game);
                updateGameData(game);
            }
            else if(meExists){
                ludoGame.child(lastPlayedGameId).removeValue();
            }
            pref.edit().remove(LAST_PLAYED_GAME).apply();
            if(!silent)
            if(gameResponseListener!=null)
            {
                // Unless silent, the listener hears onGameLeaved, or an error when this uid held
                // no tray in the game.
                if(meExists)
                gameResponseListener.onGameLeaved();
                else
                gameResponseListener.onGameError("You have already leaved this game.");
            }
        }
    
    /**
     * Clears the current tray's highlight and dice and the pending move state. It then gives the
     * turn to the next tray, in the cyclic order blue, red, green, orange, that is active and
     * still has a token on the board or in its tray. If none qualifies, the same colour keeps the
     * turn with its dice enabled again. For example, green to move with orange inactive and blue
     * active and holding tokens gives blue.
     */
    private void changeTurn(RawGame game)
        {
            if(game.currentTurn!=null)
            if("blue".equals(game.currentTurn))
            {
                game.blueTray.highlight = false;
                game.blueTray.diceEnabled = false;
                game.selectedMove = 0;
                game.selectedToken = null;
                game.moves.clear();
                game.lastRolledDice = 0;
                if(game.redTray.active && (getActiveTokens(Node.NodeColor.RED,game.activeTokens).size()>0 || game.redTray.token1 !=null || game.redTray.token2 != null || game.redTray.token3 !=null || game.redTray.token4 !=null))
                {
                    game.currentTurn = "red";
                    game.redTray.diceEnabled = true;
                }
                else if(game.greenTray.active && (getActiveTokens(Node.NodeColor.GREEN,game.activeTokens).size()>0 || game.greenTray.token1 !=null || game.greenTray.token2 != null || game.greenTray.token3 !=null || game.greenTray.token4 !=null))
                {
                    game.currentTurn = "green";
                    game.greenTray.diceEnabled = true;
                }
                else if(game.orangeTray.active && (getActiveTokens(Node.NodeColor.ORANGE,game.activeTokens).size()>0 || game.orangeTray.token1 !=null || game.orangeTray.token2 != null || game.orangeTray.token3 !=null || game.orangeTray.token4 !=null))
                {
                    game.currentTurn = "orange";
                    game.orangeTray.diceEnabled = true;
                }
                else{
                    game.currentTurn = "blue";
                    game.blueTray.diceEnabled = true;
                }
            }
            else if("red".equals(game.currentTurn))
            {
                game.redTray.highlight = false;
                game.redTray.diceEnabled = false;
                game.selectedMove = 0;
                game.selectedToken = null;
                game.moves.clear();
                game.lastRolledDice = 0;
                if(game.greenTray.active && (getActiveTokens(Node.NodeColor.GREEN,game.activeTokens).size()>0|| game.greenTray.token1 !=null || game.greenTray.token2 != null || game.greenTray.token3 !=null || game.greenTray.token4 !=null))
                {
                    game.currentTurn = "green";
                    game.greenTray.diceEnabled = true;
                }
                else if(game.orangeTray.active && (getActiveTokens(Node.NodeColor.ORANGE,game.activeTokens).size()>0 || game.orangeTray.token1 !=null || game.orangeTray.token2 != null || game.orangeTray.token3 !=null || game.orangeTray.token4 !=null))
                {
                    game.currentTurn = "orange";
                    game.orangeTray.diceEnabled = true;
                }
                else if(game.blueTray.active && (getActiveTokens(Node.NodeColor.BLUE,game.activeTokens).size()>0|| game.blueTray.token1 !=null || game.blueTray.token2 != null || game.blueTray.token3 !=null || game.blueTray.token4 !=null))
                {
                    game.currentTurn = "blue";
                    game.blueTray.diceEnabled = true;
                }
                else
                {
                    game.currentTurn = "red";
                    game.redTray.diceEnabled = true;
                }
            }
            else if("green".equals(game.currentTurn))
            {
                game.greenTray.highlight = false;
                game.greenTray.diceEnabled = false;
                game.selectedMove = 0;
                game.selectedToken = null;
                game.moves.clear();
                game.lastRolledDice = 0;
                if(game.orangeTray.active && (getActiveTokens(Node.NodeColor.ORANGE,game.activeTokens).size()>0 || game.orangeTray.token1 !=null || game.orangeTray.token2 != null || game.orangeTray.token3 !=null || game.orangeTray.token4 !=null))
                {
                    game.currentTurn = "orange";
                    game.orangeTray.diceEnabled = true;
                }
                else if(game.blueTray.active && (getActiveTokens(Node.NodeColor.BLUE,game.activeTokens).size()>0 || game.blueTray.token1 !=null || game.blueTray.token2 != null || game.blueTray.token3 !=null || game.blueTray.token4 !=null))
                {
                    game.currentTurn = "blue";
                    game.blueTray.diceEnabled = true;
                }
                else if(game.redTray.active && (getActiveTokens(Node.NodeColor.RED,game.activeTokens).size()>0 || game.redTray.token1 !=null || game.redTray.token2 != null || game.redTray.token3 !=null || game.redTray.token4 !=null))
                {
                    game.currentTurn = "red";
                    game.redTray.diceEnabled = true;
                }
                else
                {
                    game.currentTurn = "green";
                    game.greenTray.diceEnabled = true;
                }
            }
            else if("orange".equals(game.currentTurn))
            {
                game.orangeTray.highlight = false;
                game.orangeTray.diceEnabled = false;
                game.selectedMove = 0;
                game.selectedToken = null;
                game.moves.clear();
                game.lastRolledDice = 0;
                if(game.blueTray.active && (getActiveTokens(Node.NodeColor.BLUE,game.activeTokens).size()>0|| game.blueTray.token1 !=null || game.blueTray.token2 != null || game.blueTray.token3 !=null || game.blueTray.token4 !=null))
                {
                    game.currentTurn = "blue";
                    game.blueTray.diceEnabled = true;
                }
                else if(game.redTray.active && (getActiveTokens(Node.NodeColor.RED,game.activeTokens).size()>0 || game.redTray.token1 !=null || game.redTray.token2 != null || game.redTray.token3 !=null || game.redTray.token4 !=null))
                {
                    game.currentTurn = "red";
                    game.redTray.diceEnabled = true;
                }
                else if(game.greenTray.active && (getActiveTokens(Node.NodeColor.GREEN,game.activeTokens).size()>0 || game.greenTray.token1 !=null || game.greenTray.token2 != null || game.greenTray.token3 !=null || game.greenTray.token4 !=null))
                {
                    game.currentTurn = "green";
                    game.greenTray.diceEnabled = true;
                }
                else
                {
                    game.currentTurn = "orange";
                    game.orangeTray.diceEnabled = true;
                }
            }
        }
    
    /**
     * Filters the board tokens by colour; changeTurn only uses the size of the result.
     */
    private ArrayList getActiveTokens(Node.NodeColor color, ArrayList<RawToken> activeTokens)
        {
            ArrayList<RawToken> list = new ArrayList<RawToken>();
            for(int i=0;i<activeTokens.size();i++)
            {
                if(activeTokens.get(i).color == color)
                    list.add(activeTokens.get(i));
            }
            return list;
        }
    
    /**
     * Any playerId starting with "Bot" marks a bot tray, and that tray is reset; this prefix also
     * covers "Bot_".
     */
    private void removeBotIfExist(RawGame game)
        {
            if(game.blueTray.playerId !=null && (game.blueTray.playerId.startsWith("Bot_") || game.blueTray.playerId.startsWith("Bot")))
                resetTray(game.blueTray);
            if(game.redTray.playerId != null&& (game.redTray.playerId.startsWith("Bot_")||game.redTray.playerId.startsWith("Bot")))
                resetTray(game.redTray);
            if(game.greenTray.playerId != null&& (game.greenTray.playerId.startsWith("Bot_")||game.greenTray.playerId.startsWith("Bot")))
                resetTray(game.greenTray);
            if(game.orangeTray.playerId != null&& (game.orangeTray.playerId.startsWith("Bot_")||game.orangeTray.playerId.startsWith("Bot")))
                resetTray(game.orangeTray);
        }
    
    /**
     * With fewer than two occupied trays, the game returns to WAITING, the board is emptied and
     * the remaining trays get fresh tokens, so the next joiner starts a clean game.
     */
    private void validateGameStatus(RawGame game)
        {
            ArrayList<String> activeList = new ArrayList<String>();
            if(game.blueTray.playerId !=null)
                activeList.add("blue");
            if(game.redTray.playerId !=null)
                activeList.add("red");
            if(game.greenTray.playerId !=null)
                activeList.add("green");
            if(game.orangeTray.playerId !=null)
                activeList.add("orange");
            if(activeList.size()<2)
            {
                
                game.status = RawGameStatus.WAITING;
                game.activeTokens.clear();
                reInitializeActiveTrays(game);
            }
        }
    
    /**
     * Occupied trays get four fresh tokens, and their players' stored gamePlayCount drops by one
     * each; empty trays are cleared through RawTray.clear.
     */
    private void reInitializeActiveTrays(RawGame game)
        {
            if(game.blueTray.playerId !=null)
            {
                initTray(game.blueTray,Node.NodeColor.BLUE);
                decrementGamePlayCountOf(game.blueTray.playerId);
            }
            else
                game.blueTray.clear();
            if(game.redTray.playerId != null)
            {
                initTray(game.redTray,Node.NodeColor.RED);
                decrementGamePlayCountOf(game.redTray.playerId);
            }
            else
                game.redTray.clear();
            if(game.greenTray.playerId != null)
            {
                initTray(game.greenTray,Node.NodeColor.GREEN);
                decrementGamePlayCountOf(game.greenTray.playerId);
            }
            else
                game.greenTray.clear();
            if(game.orangeTray.playerId != null)
            {
                initTray(game.orangeTray,Node.NodeColor.ORANGE);
                decrementGamePlayCountOf(game.orangeTray.playerId);
            }
            else
                game.orangeTray.clear();
        }
    
    /**
     * Reads the player's stored count once and writes it back minus one; for example, 7 becomes 6.
     * It does nothing when signed out or when the id is null or empty.
     */
    private void decrementGamePlayCountOf(final String playerId)
        {
            if(firebaseUser!= null && playerId !=null && playerId.length()>0)
            {
                final DatabaseReference row = mUserDatabase.child(playerId);
                row.child("gamePlayCount").addListenerForSingleValueEvent(new ValueEventListener() {
                    
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        int gamePlayCount = dataSnapshot.getValue(Integer.class);
                        row.child("gamePlayCount").setValue(gamePlayCount - 1);
                    }
                    
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    
                    }
                });
            }
        }
    
    /**
     * Removes through the iterator, so deleting during the walk does not throw
     * ConcurrentModificationException; a null token list is left alone.
     */
    private void removeTokensIfExists(RawGame game,Node.NodeColor color)
        {
            if(game.activeTokens != null)
            {
                Iterator<RawToken> tokenIterator = game.activeTokens.iterator();
                while (tokenIterator.hasNext())
                {
                    RawToken token = tokenIterator.next();
                    if(token.color == color)
                        tokenIterator.remove();
                }
            }
        }
    
    /**
     * Frees the seat completely: owner, name, all four tokens and the active, highlight and dice
     * flags.
     */
    private void resetTray(RawTray tray)
        {
            tray.playerId=null;
            tray.token1=null;
            tray.token2=null;
            tray.token3=null;
            tray.token4=null;
            tray.playerName=null;
            tray.active=false;
            tray.highlight=false;
            tray.diceEnabled=false;
        }
    
        /**
         * Reserves a push key and remembers it as the current game before anything is stored. It
         * then asks for a colour on the Gdx render thread. After the choice, this player is
         * seated, the game is stamped and written. On success, onGameCreated fires and
         * gameEventListener is attached; on failure, onGameError reports the write error. Nothing
         * exists under the key until the dialog completes.
         */
        private void createNewGame(final DatabaseReference ludoGame, final boolean isPrivate)
        {
            final String key = ludoGame.push().getKey();
            pref.edit().putString(LAST_PLAYED_GAME, key).apply();
            final RawGame game  = new RawGame();
            game.isPrivate = isPrivate;
            game.blueTray = new RawTray();
            game.redTray = new RawTray();
            game.greenTray = new RawTray();
            game.orangeTray = new RawTray();
            hideSpinner();
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    final LudoGame lGame = (LudoGame)Gdx.app.getApplicationListener();
                    SelectColorDialog dialog = new SelectColorDialog(lGame, 1,new SelectColorDialog.SelectionListener() {
                    
                        @Override
                        public void onSelectionDone(int selectedPlayerCount) {
                            showSpinner();
                            String selectedColor = lGame.getSelectedColor(1);
                            initPlayer(game, selectedColor);
                            game.updatedBy = "server";
                            game.updatedTime = dateFormat.format(new Date());
                            ludoGame.child(key).setValue(game, new DatabaseReference.CompletionListener() {
                            
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                    hideSpinner();
                                    if(databaseError == null)
                                    {
                                        if(gameResponseListener!=null)
                                            gameResponseListener.onGameCreated(key);
                                    try {
                                        // databaseReference is the node just written, so its key
                                        // equals key.
                                        ludoGame.child(databaseReference.getKey()).addValueEventListener(gameEventListener);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    }
                                    else{
                                        if(gameResponseListener!=null)
                                        gameResponseListener.onGameError(databaseError.getDetails());
                                    }
                                }
                            
                            });
                        }
                    });
                    dialog.show(lGame.stage);
                }
            });
        }
    
        /**
         * Defaults to blue when no colour was chosen and removes this uid from any tray it already
         * holds. It then gives the chosen tray fresh tokens plus this user's uid and name; any
         * unknown colour lands on orange. currentUser is needed for the name.
         */
        private void initPlayer(RawGame game,String selectedColor)
        {
            if(selectedColor==null)
                selectedColor = "blue";
            removeFromThisGameIfAlreadyPlaying(game);
            if("blue".equals(selectedColor))
            {
                initTray(game.blueTray,Node.NodeColor.BLUE);
                game.blueTray.playerId = firebaseUser.getUid();
                game.blueTray.playerName = currentUser.name;
            }
            else if("red".equals(selectedColor))
            {
                initTray(game.redTray,Node.NodeColor.RED);
                game.redTray.playerId = firebaseUser.getUid();
                game.redTray.playerName = currentUser.name;
            }
            else if("green".equals(selectedColor))
            {
                initTray(game.greenTray,Node.NodeColor.GREEN);
                game.greenTray.playerId = firebaseUser.getUid();
                game.greenTray.playerName = currentUser.name;
            }
            else
            {
                initTray(game.orangeTray,Node.NodeColor.ORANGE);
                game.orangeTray.playerId = firebaseUser.getUid();
                game.orangeTray.playerName = currentUser.name;
                game.orangeTray.active = true;
            }
        }
    
    /**
     * Keeps one uid from holding two trays in the same game.
     */
    private void removeFromThisGameIfAlreadyPlaying(RawGame game)
        {
            if(firebaseUser.getUid().equals(game.blueTray.playerId))
                resetTray(game.blueTray);
            if(firebaseUser.getUid().equals(game.redTray.playerId))
                resetTray(game.redTray);
            if(firebaseUser.getUid().equals(game.greenTray.playerId))
                resetTray(game.greenTray);
            if(firebaseUser.getUid().equals(game.orangeTray.playerId))
                resetTray(game.orangeTray);
        }
    
    /**
     * Marks the tray active with dice and highlight off, and gives it four new tokens whose ids
     * are the colour's toString followed by 1, 2, 3 and 4.
     */
    private void initTray(RawTray tray,Node.NodeColor color)
        {
            tray.active = true;
            tray.diceEnabled = false;
            tray.highlight = false;
            tray.token1 = new RawToken(color,null);
            tray.token1.id = color.toString() + "1";
            tray.token2 = new RawToken(color,null);
            tray.token2.id = color.toString() + "2";
            tray.token3 = new RawToken(color,null);
            tray.token3.id = color.toString() + "3";
            tray.token4 = new RawToken(color,null);
            tray.token4.id = color.toString() + "4";
        }
    
    /**
     * Starts an asynchronous cleanup of the previously remembered game. Only the first tray
     * holding this uid, in blue, red, green, orange order, is reset and its tokens removed. The
     * game is then written back, or deleted if now empty. It neither passes the turn nor forgets
     * the id; the calling flows overwrite the id once a new seat is taken.
     */
    private void checkForLastGame(final DatabaseReference ludoGame, final String lastPlayedGameId)
        {
            if(lastPlayedGameId !=null) {
                ludoGame.child(lastPlayedGameId).addListenerForSingleValueEvent(new ValueEventListener() {
                    
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        RawGame game = dataSnapshot.getValue(RawGame.class);
                        if(game !=null)
                        {
                            boolean meExists = false;
                            if(firebaseUser.getUid().equals(game.blueTray.playerId))
                            {
                                resetTray(game.blueTray);
                                removeTokensIfExists(game,Node.NodeColor.BLUE);
                                meExists = true;
                            }
                            else if(firebaseUser.getUid().equals(game.redTray.playerId))
                            {
                                resetTray(game.redTray);
                                removeTokensIfExists(game,Node.NodeColor.RED);
                                meExists = true;
                            }
                            else if(firebaseUser.getUid().equals(game.greenTray.playerId))
                            {
                                resetTray(game.greenTray);
                                removeTokensIfExists(game,Node.NodeColor.GREEN);
                                meExists = true;
                            }
                            else if(firebaseUser.getUid().equals(game.orangeTray.playerId))
                            {
                                resetTray(game.orangeTray);
                                removeTokensIfExists(game,Node.NodeColor.ORANGE);
                                meExists = true;
                            }
                            // With other players left, the game is written back through
                            // updateGameData, which targets the remembered id.
                            if(meExists && (game.blueTray.playerId !=null || game.redTray.playerId != null || game.greenTray.playerId != null || game.orangeTray.playerId != null))
                            {
                                updateGameData(game);
                            }
                            else if(meExists){
                                ludoGame.child(lastPlayedGameId).removeValue();
                            }
                        }
                    }
                    
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    
                    }
                });
            }
        }
    
    /**
     * Reads the whole game node once. It deletes each game that has no updatedTime or whose
     * updatedTime is more than 600,000 ms old. For example, a game stamped eleven minutes ago
     * differs by 660,000 ms and is removed, while one stamped nine minutes ago stays. An
     * unreadable record or timestamp is printed and left in place.
     */
    private void maintenanceCall()
        {
            final DatabaseReference ludoGame = firebaseDatabase.getReference(GAME_DATABASE);
            ludoGame.addListenerForSingleValueEvent(new ValueEventListener() {
                
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Iterable<DataSnapshot> snapshots = dataSnapshot.getChildren();
                    if(snapshots!=null)
                    {
                        final Iterator<DataSnapshot> iterate = snapshots.iterator();
                        Date now = new Date();
                        // remove games without an update in the last 10 minutes
                        while (iterate.hasNext())
                        {
                            DataSnapshot snapshot = iterate.next();
                            RawGame game = snapshot.getValue(RawGame.class);
                            try {
                                if (game.updatedTime == null)
                                    ludoGame.child(snapshot.getKey()).removeValue();
                                else {
                                    Date updatedAt = dateFormat.parse(game.updatedTime);
                                    long difference = now.getTime() - updatedAt.getTime();
                                    if (difference > (10 * 60 * 1000))
                                        ludoGame.child(snapshot.getKey()).removeValue();
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                
                @Override
                public void onCancelled(DatabaseError databaseError) {
                
                }
            });
        }
    
    /**
     * Opens the Facebook game-request dialog for the given ids when it can be shown; otherwise
     * nothing happens and listener is never called. Recipients actually sent to are stored with
     * today's date through updateDatabase. The result arrives through mCallbackManager, so
     * onActivityResult forwarding is required.
     */
    public void inviteFbFriends(List<String> ids, final TaskListener listener)
        {
            if(GameRequestDialog.canShow())
            {
                showSpinner();
                GameRequestContent content = new GameRequestContent.Builder().setRecipients(ids).setTitle(activity.getString(R.string.app_name)).setMessage("Play online ludo with me").build();
                GameRequestDialog dialog = new GameRequestDialog(activity);
                dialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
                    
                    @Override
                    public void onSuccess(GameRequestDialog.Result result) {
                        hideSpinner();
                        System.out.println(result);
                        // Only recipients the request actually went to are listed here, so only
                        // they are recorded.
                        List<String> list = result.getRequestRecipients();
                        if(list.size()>0)
                        updateDatabase(list);
                        if(listener!=null)
                        {
                            listener.onComplete(result);
                        }
                    }
                    
                    @Override
                    public void onCancel() {
                        hideSpinner();
                        if(listener!=null)
                        {
                            listener.onError("Cancel");
                        }
                    }
                    
                    @Override
                    public void onError(FacebookException error) {
                        hideSpinner();
                        System.out.println(error.getMessage());
                        if(listener!=null)
                        {
                            listener.onError(error.getMessage());
                        }
                    }
                });
                // show can throw at once; that error goes to listener.
                try
                {
                    dialog.show(content);
                }
                catch (Exception e)
                {
                    if(listener!=null)
                    {
                        listener.onError(e.getMessage());
                    }
                }
            }
        
        }
    
    /**
     * Appends an {id, date} entry, dated dd/MM/yyyy, for each id not already stored; an id already
     * present keeps its original date. The constructor later drops entries five or more calendar
     * days old.
     */
    private void updateDatabase(List<String> list)
        {
            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy",Locale.US);
            String date = sdf.format(new Date());
            try
            {
                JSONArray array = new JSONArray(defaultPrefs.getString(INVITED_PEOPLE,new JSONArray().toString()));
                for(String id : list)
                {
                    if(!exists(array,id))
                    {
                        JSONObject obj = new JSONObject();
                        obj.put("id",id);
                        obj.put("date",date);
                        array.put(obj);
                    }
                }
                defaultPrefs.edit().putString(INVITED_PEOPLE,array.toString()).apply();
            } catch (JSONException e) {
                e.printStackTrace();
                
            }
        
        }
    
    /**
     * Linear scan comparing each stored entry's id string.
     */
    private boolean exists(JSONArray array, String id)
        {
            boolean found = false;
            for(int i = 0;i<array.length();i++)
            {
                JSONObject obj = array.optJSONObject(i);
                if(obj.optString("id").equals(id))
                {
                    found = true;
                    break;
                }
            }
            return found;
        }
    
    /**
     * Returns the stored ids in insertion order; a parse failure returns an empty list.
     */
    private ArrayList<String> getInvitedFriendList()
        {
            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
            ArrayList<String> listdata = new ArrayList<String>();
            try {
                JSONArray array = new JSONArray(defaultPrefs.getString(INVITED_PEOPLE,"[]"));
                for(int i = 0;i<array.length();i++)
                {
                    JSONObject obj = array.optJSONObject(i);
                    listdata.add(obj.optString("id"));
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return listdata;
        }
    
    /**
     * Dismisses on the UI thread, posting the dismissal when called from another thread. When
     * posted, isShowing is cleared only once the runnable runs.
     */
    private void hideSpinner()
        {
            if(progressDialog != null && isShowing)
            {
                if(isUiThread())
                {
                    isShowing = false;
                    progressDialog.dismiss();
                }
                else{
                    activity.runOnUiThread(new Runnable() {
                    
                        @Override
                        public void run() {
                            isShowing = false;
                            progressDialog.dismiss();
                        }
                    });
                }
            }
        }
    
    /**
     * Shows the spinner on the UI thread. isShowing is read back from the dialog, so it stays
     * false if the show did not take effect. From another thread the flag is set inside the posted
     * runnable.
     */
    private void showSpinner()
        {
            if(progressDialog != null && !isShowing)
            {
                if(isUiThread())
                {
                    progressDialog.show();
                    isShowing = progressDialog.isShowing();
                }
                else{
                    activity.runOnUiThread(new Runnable() {
                    
                        @Override
                        public void run() {
                            progressDialog.show();
                            isShowing = progressDialog.isShowing();
                        }
                    });
                }
            }
        }
    
    /**
     * Compares the calling thread with the main looper's thread.
     */
    private boolean isUiThread()
        {
           return Looper.getMainLooper().getThread() == Thread.currentThread();
        }
    
    /**
     * Prefers the SIM's two-letter country code, then the network's code on non-CDMA phones, each
     * upper-cased in Locale.US. If neither is a two-letter code, or the telephony lookup throws,
     * it falls back to the configured locale's country.
     */
    public static String getUserCountry(Context context) {
       try {
           final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
           final String simCountry = tm.getSimCountryIso();
           if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
               return simCountry.toUpperCase(Locale.US);
           }
           else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA device
               String networkCountry = tm.getNetworkCountryIso();
               if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                   return networkCountry.toUpperCase(Locale.US);
               }
           }
       }
       catch (Exception e) { }
       return context.getResources().getConfiguration().locale.getCountry();
    }
    
    /**
     * Registers the token with the push server by HTTP GET. Before any token has been saved it
     * sends an add command. After that it sends an update that names both the saved token and the
     * new one. A "success" reply, or one mentioning a duplicate entry, saves the new token and id
     * and sets SENT_TOKEN_TO_SERVER, so the next call becomes an update.
     */
    public static void pushGcmToken(final Context context, final String token, final String id, final String userCountry) {
       String endpoint = "";
       final String savedToken = PreferenceManager.getDefaultSharedPreferences(context).getString("token",null);
       if(savedToken == null)
           endpoint = "posttoken.php?cmd=add&pkg=" + context.getPackageName() + "&token=" + token+"&country="+userCountry+"&id="+id;
       else
           endpoint = "posttoken.php?cmd=update&pkg=" + context.getPackageName()+"&token="+savedToken+"&newtoken="+token+"&country="+userCountry+"&id="+id;
       String url = "http://gcm.example/"+endpoint;
       AndroidNetworking.get(url)
       .setPriority(Priority.HIGH)
       .build()
       .getAsString(new StringRequestListener() {
           @Override
           public void onResponse(String response) {
               if("success".equals(response) || response.contains("Duplicate entry"))
               {
                   SharedPreferences.Editor editor =  PreferenceManager.getDefaultSharedPreferences(context).edit();
                   editor.putString("token",token);
                   editor.putString("id",id);
                   editor.commit();
                   PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("SENT_TOKEN_TO_SERVER", true).apply();
               }
               System.out.println(response);
           }
           @Override
           public void onError(ANError anError) {
               System.err.println(anError.getErrorDetail());
           }
       });
    
    }
    
    /**
     * Returns true only when Google Play services are available. A user-recoverable problem shows
     * the library's resolution dialog. Any other problem shows a long toast and finishes the
     * activity. Both failure paths return false.
     */
    public static boolean checkPlayServices(Activity activity) {
       int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
       if (resultCode != ConnectionResult.SUCCESS) {
           if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
               GooglePlayServicesUtil.getErrorDialog(resultCode, activity,9000).show();
           } else {
               Toast.makeText(activity, "This device doesn't support Play services, App will not work normally",Toast.LENGTH_LONG).show();
               activity.finish();
           }
           return false;
       }
       return true;
    }
    
    /**
     * Starts cleanup of the previous game, registers listener and goes straight to creating a
     * private game without the matchmaking read. startQuickGame never picks private games.
     */
    public void createPrivateGame(final GameResponseListener listener)
        {
            DatabaseReference ludoGame = firebaseDatabase.getReference(GAME_DATABASE);
            String lastPlayedGameId = getCurrentGameId();
            checkForLastGame(ludoGame,lastPlayedGameId);
            gameResponseListener = listener;
            createNewGame(ludoGame,true);
        }
    
    /**
     * Builds a REQUEST payload with the game id, the requester's uid, name and Facebook id, the
     * request time and an Accept prompt, and pushes it to the given tokens. If the push fails, it
     * falls back to a Facebook game request to the same Facebook ids. Results go to listener, or
     * to a toast when there is none.
     */
    public void pushRequests(final String gameId,final ArrayList<String> tokens, final String[] playerFbIds, final TaskListener listener)
        {
            try {
                showSpinner();
                String msg = currentUser.name+" want to play Ludo with you.";
                String desc = msg + " To Play, tap on \"Accept\" ";
                JSONObject data = new JSONObject();
                data.put("gameId",gameId);
                data.put("requesterId",firebaseUser.getUid());
                data.put("requesterName",currentUser.name);
                data.put("requestTime",dateFormat.format(new Date()));
                data.put("requesterFbId",currentUser.facebookId);
                data.put("action",activity.getPackageName()+".REQUEST");
                data.put("requestMessage",desc);
                pushMessage(msg,tokens,data,new TaskListener() {
                
                    @Override
                    public void onComplete(Object data) {
                        hideSpinner();
                        if(listener != null)
                        {
                            listener.onComplete(data);
                        }
                        else{
                            Toast.makeText(activity, "Requested", Toast.LENGTH_SHORT).show();
                        }
                    }
                
                    @Override
                    public void onError(String message) {
                        hideSpinner();
                        // fall back to a Facebook game request
                        inviteFbFriends(Arrays.asList(playerFbIds), new TaskListener() {
                        
                            @Override
                            public void onComplete(Object data) {
                                JSONObject response;
                                try
                                {
                                    response = new JSONObject();
                                    // The fallback's result becomes a JSON object holding the
                                    // recipient count; three recipients reach listener as
                                    // {"success":3}. An exception here is swallowed and listener
                                    // is not called.
                                    response.put("success",((GameRequestDialog.Result)data).getRequestRecipients().size());
                                    if(listener != null)
                                    {
                                        listener.onComplete(response);
                                    }
                                    else{
                                        Toast.makeText(activity, "Requested", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                catch (Exception e)
                                {
                                
                                }
                            }
                        
                            @Override
                            public void onError(String message) {
                                if(listener != null)
                                {
                                    listener.onError(message);
                                }
                                else{
                                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
            catch (Exception e)
            {
                hideSpinner();
                e.printStackTrace();
            }
        }
    
    /**
     * Runs one facebookId query per id; each matching set of rows gets its own push request
     * through parseAndSendMessage. Read errors are ignored.
     */
    public void pushMessage(final String message, String ...playerFbIds)
        {
            // one query per player: a query takes a single equalTo
            for(int i=0;i<playerFbIds.length;i++)
            mUserDatabase.orderByChild("facebookId").equalTo(playerFbIds[i]).addListenerForSingleValueEvent(new ValueEventListener() {
            
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    parseAndSendMessage(dataSnapshot,message);
                }
            
                @Override
                public void onCancelled(DatabaseError databaseError) {
    
                }
            });
        }
    
    /**
     * Sends a MESSAGE payload with no token list, so the push request carries no "d" parameter. It
     * needs a signed-in user and currentUser; any exception is swallowed.
     */
    public void broadcastMessageToAll(String message)
        {
            try {
                JSONObject obj = new JSONObject();
                obj.putOpt("action", activity.getPackageName() + ".MESSAGE");
                obj.putOpt("senderId", firebaseUser.getUid());
                obj.putOpt("senderName", currentUser.name);
                obj.putOpt("imgUrl", currentUser.getFacebookImageUrl());
                pushMessage(message, null, obj, null);
            }
            catch (Exception e){}
        }
    
    /**
     * Collects the device tokens of the matched rows and pushes a single MESSAGE payload with the
     * sender's uid, name and picture. Nothing is sent when no matched row has a token.
     */
    private void parseAndSendMessage(DataSnapshot dataSnapshot, String message)
        {
            if(dataSnapshot.getChildrenCount()>0)
            {
                Iterator<DataSnapshot> iterate = dataSnapshot.getChildren().iterator();
                ArrayList<String> tokens = new ArrayList<String>();
                while(iterate.hasNext())
                {
                    DataSnapshot next = iterate.next();
                    LudoUser user = next.getValue(LudoUser.class);
                    if(user != null && user.gcmToken!=null)
                    tokens.add(user.gcmToken);
                }
                if(tokens.size()>0)
                {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.putOpt("action", activity.getPackageName() + ".MESSAGE");
                        obj.putOpt("senderId", firebaseUser.getUid());
                        obj.putOpt("senderName", currentUser.name);
                        obj.putOpt("imgUrl", currentUser.getFacebookImageUrl());
                        pushMessage(message, tokens, obj, null);
                    }
                    catch (Exception e){}
                }
            }
        }
    
    /**
     * Reads every row ordered by id and keeps those whose key is one of the given uids and that
     * have a token. It then pushes one MESSAGE payload with the game id and a timestamp. Bot ids
     * match no row and are skipped. A null or empty id list does nothing.
     */
    public void pushMessageByPlayerIds(final String gameId, final String message, final String...playerGameIds)
        {
            if(playerGameIds !=null && playerGameIds.length>0)
            {
                final Query query = mUserDatabase.orderByChild("id");

                query.addListenerForSingleValueEvent(new ValueEventListener() {
                
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if(dataSnapshot.getChildrenCount()>0)
                        {
                            Iterator<DataSnapshot> iterate = dataSnapshot.getChildren().iterator();
                            ArrayList<String> tokens = new ArrayList<String>();
                            while(iterate.hasNext())
                            {
                                DataSnapshot next = iterate.next();
                                if(containsInArray(next.getKey(),playerGameIds))
                                {
                                    LudoUser user = next.getValue(LudoUser.class);
                                    if(user != null && user.gcmToken!=null)
                                    tokens.add(user.gcmToken);
                                }
                            }
                            if(tokens.size()>0)
                            {
                                try {
                                    JSONObject obj = new JSONObject();
                                    obj.putOpt("action",activity.getPackageName()+".MESSAGE");
                                    obj.putOpt("senderId",firebaseUser.getUid());
                                    obj.putOpt("gameId",gameId);
                                    obj.putOpt("senderName",currentUser.name);
                                    obj.putOpt("imgUrl",currentUser.getFacebookImageUrl());
                                    obj.putOpt("timeStamp",dateFormat.format(new Date()));
                                    pushMessage(message,tokens,obj,null);
                                }
                                catch (Exception e){}
                            }
                        }
                    }
                
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
    
                    }
                });
            }
        }
    
    /**
     * Linear equality scan; a null key never matches.
     */
    private boolean containsInArray(String key, String[] playerGameIds)
        {
            boolean contains = false;
            for(int i=0;i<playerGameIds.length;i++)
            {
                if(playerGameIds[i].equals(key))
                {
                    contains = true;
                    break;
                }
            }
            return contains;
        }
    
    /**
     * Posts to the primary push endpoint, with tokens joined by commas in "d" and the JSON payload
     * in "data". The reply's "result" field is itself JSON text holding success and failure
     * counts. A connectionError retries through pushMessageFallback; other network errors go to
     * listener.
     */
    private void pushMessage(final String message, final ArrayList<String> gcmTokens, final JSONObject data, final TaskListener listener)
        {
            ANRequest.PostRequestBuilder requestBuilder = AndroidNetworking.post("http://gcm.example/push.php")
            .setPriority(Priority.HIGH)
            .setTag("GCM")
            .addBodyParameter("pkg", activity.getPackageName())
            .addBodyParameter("title", activity.getString(R.string.app_name))
            .addBodyParameter("message",message);
            if(gcmTokens!=null && gcmTokens.size()>0)
            requestBuilder.addBodyParameter("d",TextUtils.join(",", gcmTokens));
            if(data != null)
            requestBuilder.addBodyParameter("data",data.toString());
            requestBuilder.build().getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        JSONObject json = new JSONObject(response.optString("result"));
                        int failure = json.getInt("failure");
                        int success = json.getInt("success");
                        JSONArray results = json.optJSONArray("results");
                        // The push counts as failed only when failures outnumber successes and the
                        // first result carries an error. For example, success 1, failure 2 with
                        // "NotRegistered" fails, and a listener sees "Unable to send request".
                        // Success 2, failure 1 reaches onComplete.
                        if(success < failure && (results != null && results.length()>0) && (results.optJSONObject(0).optString("error").length()>0))
                        {
                            String error = results.optJSONObject(0).optString("error");
                            System.out.println(error);
                            if(listener!=null)
                            {
                                listener.onError(error.equals("NotRegistered")?"Unable to send request":error);
                            }
                            else{
                                Toast.makeText(activity,  error, Toast.LENGTH_SHORT).show();
                            }
                        }
                        else if(listener!=null)
                        {
                            listener.onComplete(json);
                        }
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if(listener!=null)
                        {
                            listener.onError(e.getMessage());
                        }
                    }
                }
    
                @Override
                public void onError(ANError anError) {
                    if("connectionError".equals(anError.getErrorDetail()))
                        pushMessageFallback(message, gcmTokens, data, listener);
                    else{
                    anError.printStackTrace();
                    if(listener!=null)
                    {
                        listener.onError(anError.getErrorDetail());
                    }
                    }
                }
            });
        }
    
        /**
         * True only when an active network exists and reports itself connected.
         */
        public static boolean isNetworkAvailable(Context context) {
           ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
           NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
           if (netInfo == null || !netInfo.isConnected())
           {
               return false;
           }
           return true;
       }
    
    /**
     * Secondary endpoint over HTTPS. It sends the server key, a URL-encoded title and message,
     * tokens joined in "to", and the payload. Any success counts: success 1, failure 2 reaches
     * onComplete. A zero success count reports the reply's "error" field.
     */
    public void pushMessageFallback(final String message, final ArrayList<String> gcmTokens, JSONObject data, final TaskListener listener)
        {
            ANRequest.PostRequestBuilder requestBuilder = AndroidNetworking.post("https://push.example/gcm/push.php")
            .setPriority(Priority.HIGH)
            .setTag("GCM")
            .addBodyParameter("apiKey", LEGACY_SERVER_KEY)
            .addBodyParameter("title", Uri.encode(activity.getString(R.string.app_name)))
            .addBodyParameter("message", Uri.encode(message));
            if(gcmTokens!=null && gcmTokens.size()>0)
            requestBuilder.addBodyParameter("to",TextUtils.join(",", gcmTokens));
            if(data != null)
            requestBuilder.addBodyParameter("data",data.toString());
            requestBuilder.build().getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    System.out.println(response);
                    try {
                        JSONObject json = new JSONObject(response.opt("result").toString());
                        JSONArray results = json.optJSONArray("results");
                        int success = json.optInt("success");
                        int failure = json.optInt("failure");
                        if(success>0)
                        {
                            if(listener!=null)
                            {
                                listener.onComplete(json);
                            }
                        }
                        else{
                            if(listener!=null)
                            {
                                listener.onError(json.optString("error"));
                            }
                        }
                        
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        if(listener!=null)
                        {
                            listener.onError(e.getMessage());
                        }
                    }
                }
                
                @Override
                public void onError(ANError anError) {
                    anError.printStackTrace();
                    if(listener!=null)
                    {
                        listener.onError(anError.getErrorDetail());
                    }
                }
            });
        }
        /**
         * Posts a JSON body to the FCM legacy send endpoint with the server-key authorization
         * header and returns the reply text. execute blocks, so on Android this must run off the
         * main thread.
         */
        String postToFCM(String bodyString) throws IOException {
            OkHttpClient mClient = new OkHttpClient();
            RequestBody body = RequestBody.create(JSON, bodyString);
            Request request = new Request.Builder()
            .url("https://fcm.googleapis.com/fcm/send")
            .post(body)
            .addHeader("Authorization", "key="+LEGACY_SERVER_KEY)
            .build();
            Response response = mClient.newCall(request).execute();
            return response.body().string();
        }
    
    
    /**
     * Takes the 50 rows with the highest gamePlayCount, scores each with getResult, and returns
     * them sorted by score from highest to lowest. Read errors are ignored and listener is not
     * called.
     */
    public void getLeaderBoardData(final TaskListener listener)
        {
            if(mUserDatabase!=null)
            mUserDatabase.orderByChild("gamePlayCount").limitToLast(50).addListenerForSingleValueEvent(new ValueEventListener()
                {
                
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        System.out.print(dataSnapshot);
                        ArrayList<JSONObject> players = new ArrayList<JSONObject>();
                        Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
                        while(iterator.hasNext())
                        {
                            DataSnapshot snapshot = iterator.next();
                            LudoUser ludoUser = snapshot.getValue(LudoUser.class);
                            if(ludoUser!=null)
                            {
                                players.add(getParsedData(ludoUser));
                            }
                        }
                        Collections.sort(players, new Comparator<JSONObject>() {
                            @Override
                            public int compare(JSONObject lhs, JSONObject rhs) {
                                // Compares by the computed score, highest first; equal scores
                                // return 0 and keep their query order, since Collections.sort is
                                // stable.
                                float res1 = (float)lhs.optDouble("result");
                                float res2 = (float)rhs.optDouble("result");
                                return res1 == res2 ? 0 : res1 > res2 ? -1 : 1;
                            }
                        });
                        if(listener!=null)
                        {
                            listener.onComplete(players);
                        }
                    }
                
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
    
                    }
                });
        }
    
    /**
     * Flattens a user into the leaderboard JSON; if a put fails, the partly filled object is still
     * returned.
     */
    private JSONObject getParsedData(LudoUser user)
        {
            JSONObject obj = new JSONObject();
            try{
                obj.put("id", user.id);
                obj.put("facebookId", user.facebookId);
                obj.put("name", user.name);
                obj.put("imgUrl", user.getFacebookImageUrl());
                obj.put("gamePlayCount", user.gamePlayCount);
                obj.put("gameCompleteCount", user.gameCompleteCount);
                obj.put("gameInCompleteCount", user.gameInCompleteCount);
                obj.put("result",getResult(user.gamePlayCount,user.gameCompleteCount,user.gameInCompleteCount));
            }catch (Exception e){}
            return obj;
        }
    
    /**
     * Scores 0.5 per completed game minus 0.2 per incomplete one, or 0 when no game was played.
     * For example, 6 complete and 2 incomplete give 3.0 − 0.4 = 2.6.
     */
    private float getResult(long gamePlayCount, long gameCompleteCount, long gameInCompleteCount)
        {
            return gamePlayCount > 0 ? gameCompleteCount*0.5f + gameInCompleteCount*-0.2f : 0f;
        }
    
    /**
     * Keeps a live query on rows whose active flag is true and reports the count minus one on
     * every change. A count of 0 would give −1 and is not reported.
     */
    public void registerForActivePlayers(final OnActivePlayersCountChangedListener listener)
        {
            mUserDatabase.orderByChild("active").equalTo(true).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // exclude the current user
                    long count = dataSnapshot.getChildrenCount();
                    count--;
                    if(listener!=null && count>=0)
                    {
                        listener.onActivePlayerCountChanged(count);
                    }
                }
                
                @Override
                public void onCancelled(DatabaseError databaseError) {
    
                }
            });
        }
     
 /**
  * Receives the number of active users other than the signed-in one.
  */
 public interface OnActivePlayersCountChangedListener
  {
      void onActivePlayerCountChanged(long totalActiveCount);
  }

    /**
     * Callbacks for the current game session; onGameUpdated fires on every change to the watched
     * game node.
     */
    public interface GameResponseListener
    {
        void onGameCreated(String gameId);

        void onGameError(String message);

        void onGameLeaved();

        void onGameUpdated(RawGame game);
    }

    /**
     * Generic async result. The type of onComplete's data depends on the call: a list of
     * FriendItem or LudoUser, a JSONObject, a list of JSONObject, or a GameRequestDialog.Result.
     */
    public interface TaskListener
    {
        void onComplete(Object data);

        void onError(String message);
    }

    /**
     * Session callbacks: loginError comes from the Facebook login, onConnected after the first
     * user-row snapshot or a row creation, and onDisconnected from markLogout.
     */
    public interface FirebaseApiListener
    {
        void loginError(String message);

        void onConnected();

        void onDisconnected();
    }
    
}
