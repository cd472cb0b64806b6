/*
 * Lets the user tick friends to invite and hands the ticked ids to the launcher activity. The
 * friend list either comes in through the second constructor or is fetched by the first one
 * through FirebaseApi, in a task posted to a Handler. When the fetch returns, its callback fills
 * the list field, the adapter and the views if they already exist. Views created before data
 * arrives show a spinner instead. The adapter's checkboxes and the invite button share the ids
 * list of ticked friend ids. An empty fetch result closes the dialog and calls invite with null.
 */
package com.belvazo.ludo.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.badlogic.gdx.Gdx;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.belvazo.ludo.AndroidLauncher;
import com.belvazo.ludo.FirebaseApi;
import com.belvazo.ludo.R;
import com.belvazo.ludo.sound.SoundManager;
import com.belvazo.ludo.utils.FriendItem;

import java.util.ArrayList;

public class InviteFriendsDialog extends Dialog {


    private TextView error;
    private View progress;
    /**
     * Ids of ticked friends, in the order they were ticked. Checkbox clicks add and remove
     * entries, and the invite button sends the list.
     */
    ArrayList<String> ids = new ArrayList<>();
    private AndroidLauncher activity;
    /**
     * Held until onCreate builds the adapter from it. With the first constructor it stays null
     * until the fetch completes.
     */
    private ArrayList<FriendItem> list;
    private View invite;
    private FriendsAdapter friendsAdapter;

    public InviteFriendsDialog(Context context) {
        super(context);
        activity = (AndroidLauncher) context;
        // Posting runs the fetch on a later turn of the handler's looper, after this constructor
        // returns. The callback may still find views null, so every view access is checked first.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                FirebaseApi api = FirebaseApi.getInstance();

                if (api != null) {
                    showSpinner();
                    api.getFBInvitableFriendList(new FirebaseApi.TaskListener() {
                        @Override
                        public void onComplete(Object o) {
                            hideSpinner();
                            ArrayList<FriendItem> list = (ArrayList<FriendItem>) o;
                            // An empty result is treated as nothing to invite.
                            if (list.size() == 0) {
                                if(error != null) {
                                    error.setVisibility(View.VISIBLE);
                                    error.setText("No Invitable Friends found.");
                                }
                                dismiss();
                                // With no friends the dialog closes, and invite receives null
                                // instead of an empty list.
                                activity.invite(null);
                            } else {
                                // Also stored in the field, so an adapter created later in
                                // onCreate starts with this list.
                                InviteFriendsDialog.this.list = list;
                                if(invite != null)
                                    invite.setVisibility(View.VISIBLE);
                                // If the adapter already exists, it is pointed at the new list and
                                // redrawn.
                                if (friendsAdapter != null) {
                                    friendsAdapter.list = list;
                                    friendsAdapter.notifyDataSetChanged();
                                }
                            }
                        }

                        @Override
                        public void onError(String message) {
                            hideSpinner();
                            if(error != null) {
                                error.setVisibility(View.VISIBLE);
                                error.setText(message);
                            }
                            // The error shows in the error view when it exists, and always as a
                            // toast.
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Used when the friend list is already known: no fetch is made and the invite button stays
     * visible.
     */
    public InviteFriendsDialog(@NonNull Context context, ArrayList<FriendItem> list) {
        super(context);
        activity = (AndroidLauncher) context;
        this.list = list;
    }
    private void hideSpinner() {
        if(progress != null)
            progress.setVisibility(View.GONE);
    }

    private void showSpinner() {
        if(progress != null)
            progress.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_friends);
        // Unlike the invitation dialog, a tap outside or back closes this one, and the cancel
        // listener then plays the click.
        setCanceledOnTouchOutside(true);
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        friendsAdapter = new FriendsAdapter(list);
        recyclerView.setAdapter(friendsAdapter);
        invite = findViewById(R.id.invite);
        invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        SoundManager.click();
                    }
                });
                // Goes ahead only with at least one ticked friend. The ids list itself is passed
                // to the activity before the dialog closes.
                if (ids.size() > 0) {
                    activity.invite(ids);
                    dismiss();
                } else
                    Toast.makeText(getContext(), "Please select your friends to invite them.", Toast.LENGTH_SHORT).show();

            }
        });
        progress = findViewById(R.id.progress_bar);
        error = (TextView) findViewById(R.id.error);
        // With no list yet, the spinner shows and the invite button stays hidden until the fetch
        // callback reveals it.
        if(list == null) {
            showSpinner();
            invite.setVisibility(View.GONE);
        }
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        SoundManager.click();
                    }
                });
            }
        });
    }

    /**
     * Adapter over the friend list. It reads and updates the dialog's ids, so tick state is kept
     * by friend id rather than by row.
     */
    class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.FBUser> {

        private ArrayList<FriendItem> list;

        public FriendsAdapter(ArrayList<FriendItem> list) {
            this.list = list;
        }

        @Override
        public FBUser onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with a null parent, so layout params from the row XML's root are not
            // applied.
            return new FBUser(LayoutInflater.from(getContext()).inflate(R.layout.fb_friends, null));
        }

        @Override
        public void onBindViewHolder(FBUser holder, int position) {
            FriendItem item = getItem(position);
            holder.name.setText(item.getName());
            // Rows are recycled, so every bind sets the tick from ids; otherwise a reused row
            // would show the previous friend's tick.
            if (ids.indexOf(item.getId()) != -1)
                holder.check.setChecked(true);
            else
                holder.check.setChecked(false);
            // DiskCacheStrategy.SOURCE caches the downloaded original, and a fifth-size thumbnail
            // shows first.
            Glide.with(getContext()).load(item.getPicture()).diskCacheStrategy(DiskCacheStrategy.SOURCE).thumbnail(.2f).into(holder.image);
        }

        FriendItem getItem(int position) {
            return list.get(position);
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows, so the adapter can exist before the fetch finishes.
            return list == null ? 0 : list.size();
        }

        class FBUser extends RecyclerView.ViewHolder {

            private final ImageView image;
            private final TextView name;
            private final CheckBox check;

            public FBUser(View itemView) {
                super(itemView);
                image = (ImageView) itemView.findViewById(R.id.image);
                name = (TextView) itemView.findViewById(R.id.name);
                check = (CheckBox) itemView.findViewById(R.id.check);
                // A click listener rather than a change listener, so setChecked in
                // onBindViewHolder leaves ids untouched.
                check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                SoundManager.click();
                            }
                        });
                        FriendItem item = getItem(getAdapterPosition());
                        // Ticking a friend adds their id once; unticking removes it. For example,
                        // ids [a, b] with b unticked becomes [a].
                        if (check.isChecked() && ids.indexOf(item.getId()) == -1)
                            ids.add(item.getId());
                        else
                            ids.remove(item.getId());
                    }
                });
            }
        }
    }
}
