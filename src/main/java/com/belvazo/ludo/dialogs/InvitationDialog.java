/*
 * Shows an incoming game invitation and sends the user's choice, or its expiry, to the launcher
 * activity. It fills the message and requester picture from the JSON payload and passes that same
 * payload on to accept or reject. A countdown built from the payload's request time rejects the
 * invitation on its own when time runs out. The timer is built in onCreate and started by the show
 * listener. Either button cancels it, and so does detaching from the window, so after a tap the
 * timer no longer rejects the invitation.
 */
package com.belvazo.ludo.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.badlogic.gdx.Gdx;
import com.bumptech.glide.Glide;
import com.belvazo.ludo.AndroidLauncher;
import com.belvazo.ludo.FirebaseApi;
import com.belvazo.ludo.R;
import com.belvazo.ludo.sound.SoundManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class InvitationDialog extends Dialog {

    private final AndroidLauncher activity;
    /**
     * Invitation payload. It is null when the dialog is built with the one-argument constructor,
     * and then the message and requester picture are skipped.
     */
    private JSONObject data;
    /**
     * Stays null when requestTime can't be parsed, and then the invitation stays open until a
     * button is tapped.
     */
    private CountDownTimer timer;

    public InvitationDialog(@NonNull Context context) {
        super(context);
        // The cast means the dialog must be created with an AndroidLauncher, or construction
        // throws ClassCastException.
        activity = (AndroidLauncher) context;
    }

    public InvitationDialog(AndroidLauncher androidLauncher, JSONObject data) {
        this(androidLauncher);
        this.data = data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invitation_dialog);
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        // Neither back nor a tap outside can close the dialog, so the user must choose or wait for
        // the timer.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        ImageView image = (ImageView) findViewById(R.id.image);
        TextView message = (TextView) findViewById(R.id.message);
        View reject = findViewById(R.id.reject);
        View accept = findViewById(R.id.accept);
        FirebaseApi.getInstance();

        // The picture URL is built from requesterFbId when the payload has it; otherwise a fixed
        // default avatar URL is used.
        String url = null;
        if (data != null) {
            message.setText(data.optString("requestMessage"));
            if (data.has("requesterFbId")) {
                url = "https://graph.facebook.com/" + data.optString("requesterFbId") + "/picture?type=normal";
            }
        }
        if (url == null) {
            url = "http://www.nassnig.org/images/mps/avatar.jpg";
        }
        // thumbnail(.2f) shows a copy at a fifth of the size while the full picture loads.
        Glide.with(activity).load(url).thumbnail(.2f).into(image);
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy h:m:s a", Locale.US);
            // FirebaseApi writes requestTime in this zone and locale.
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            // A missing payload or requestTime gives an empty string, which throws ParseException,
            // so no timer is made.
            Date date = sdf.parse(data != null ? data.optString("requestTime") : "");
            // The request expires 50 seconds after it was sent
            long timeLeft = (date.getTime() + 50000) - new Date().getTime();
            // A request sent 20 s ago gives 50000 - 20000 = 30000 ms. A zero or negative value
            // makes the timer finish as soon as the dialog shows, so a stale request is rejected
            // and closed straight away.
            timer = new CountDownTimer(timeLeft, 1000) {
                Calendar cal = Calendar.getInstance();

                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    // Expiry is handled as a rejection and passes on the original payload.
                    dismiss();
                    activity.rejectGameRequest(data);
                }
            };
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Started once the dialog shows: before that, dismiss() can't close it.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (timer != null)
                    timer.start();
            }
        });
        // Dismisses first and plays the click on the game thread through postRunnable. It then
        // cancels the timer so expiry cannot send a second rejection.
        reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        SoundManager.click();
                    }
                });
                if (timer != null)
                    timer.cancel();
                activity.rejectGameRequest(data);

            }
        });
        // Same sequence as reject, but the payload goes to acceptGameRequest.
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        SoundManager.click();
                    }
                });
                if (timer != null)
                    timer.cancel();
                activity.acceptGameRequest(data);

            }
        });
    }

    // The expiry stops once the dialog is gone, also when it closes with its activity.
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (timer != null)
            timer.cancel();
    }
}
