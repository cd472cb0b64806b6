/*
 * Shows a dialog where the player picks up to three opponents, either from friends who also play
 * or from all players, and sends them a game request. onCreate loads the all-player list first.
 * Only when that list is not empty does it load the friend list, which is then matched against the
 * players to mark active friends and sorted. Each tab has its own adapter that keeps its own list
 * of selected ids, and each play button reads only its own tab's adapter. Each search field drives
 * its adapter's Filter, which rebuilds the shown subset from the adapter's full list.
 */
package com.belvazo.ludo.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.badlogic.gdx.Gdx;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.belvazo.ludo.AndroidLauncher;
import com.belvazo.ludo.FirebaseApi;
import com.belvazo.ludo.LudoUser;
import com.belvazo.ludo.R;
import com.belvazo.ludo.sound.SoundManager;
import com.belvazo.ludo.utils.FriendItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PlayWithFriendsDialog extends Dialog {
    /**
     * The constructor casts the context to AndroidLauncher, so the dialog must be created from
     * that activity or construction throws ClassCastException; it is used for sending requests and
     * showing toasts.
     */
    private final AndroidLauncher activity;
    /**
     * Both adapters stay null until their load succeeds, which is why the search watchers and
     * setUpTabs check for null before using them.
     */
    private AllUserAdapter allUserAdapter;
    private FbFriendsAdapter friendsAdapter;
    private TextView error;
    /**
     * One spinner is shared by the two chained loads: it is shown before each request and hidden
     * in each callback.
     */
    private View progress;
    private View invite2;
    private TextView error2;

    public PlayWithFriendsDialog(@NonNull Context context) {
        super(context);
        // A Context that is not an AndroidLauncher fails here rather than later on first use.
        this.activity=(AndroidLauncher) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ludo_users);
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        // Both invite buttons share this listener. The click sound is posted with
        // Gdx.app.postRunnable so it plays on the libGDX render thread, while the dialog work
        // stays on the UI thread.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        SoundManager.click();
                    }
                });
                new InviteFriendsDialog(activity).show();
                dismiss();
            }
        };
        findViewById(R.id.invite).setOnClickListener(listener);
        invite2=findViewById(R.id.invite2);
        invite2.setOnClickListener(listener);
        error=findViewById(R.id.tab1error);
        error2=findViewById(R.id.tab2error);
        progress=findViewById(R.id.progress_bar);
        final RecyclerView recyclerView1=findViewById(R.id.recycler_view1);
        final RecyclerView recyclerView2=findViewById(R.id.recycler_view2);
        recyclerView1.setLayoutManager(new LinearLayoutManager(getContext(),OrientationHelper.VERTICAL,false));
        recyclerView2.setLayoutManager(new LinearLayoutManager(getContext(),OrientationHelper.VERTICAL,false));
        final View fListView=findViewById(R.id.flist);
        final View allUserView=findViewById(R.id.flist2);
        final View play=findViewById(R.id.play);
        final View play2=findViewById(R.id.play2);
        // Both list containers start hidden and are revealed only by the load callbacks, so a
        // failed or empty load never shows an empty list.
        allUserView.setVisibility(View.GONE);
        fListView.setVisibility(View.GONE);
        final FirebaseApi api = FirebaseApi.getInstance();
        showSpinner();
        // The friend request is nested inside this callback rather than started in parallel,
        // because marking friends active needs the full player list.
        api.getAllUserList(new FirebaseApi.TaskListener() {
            @Override
            public void onComplete(Object data) {
                hideSpinner();
                // Unchecked cast: the listener must deliver an ArrayList of LudoUser, or a
                // ClassCastException is thrown here.
                final ArrayList<LudoUser> userList = (ArrayList<LudoUser>) data;
                // With no players at all the friend list is never requested, so the friends tab
                // keeps only its message and the invite button.
                if(userList.size()>0){
                    allUserView.setVisibility(View.VISIBLE);
                    allUserAdapter = new AllUserAdapter(userList);
                    recyclerView2.setAdapter(allUserAdapter);
                    showSpinner();
                    api.getFBAppFriendsList(new FirebaseApi.TaskListener() {
                        @Override
                        public void onComplete(Object data) {
                            hideSpinner();
                            ArrayList<FriendItem> friendList = (ArrayList<FriendItem>) data;
                            if(friendList.size()==0){
                                fListView.setVisibility(View.GONE);
                                error.setVisibility(View.VISIBLE);
                                // Shown when no friend was returned; the invite button offers an
                                // alternative action.
                                error.setText("No one of your friends are playing this game. Invite them to check.");
                                invite2.setVisibility(View.VISIBLE);
                            }else{
                                fListView.setVisibility(View.VISIBLE);
                                // Friends are enriched with each matching player's active flag and
                                // reordered before the adapter sees them.
                                friendsAdapter = new FbFriendsAdapter(markActivePlayer(friendList,userList));
                                recyclerView1.setAdapter(friendsAdapter);
                            }
                        }
                        @Override
                        public void onError(String message) {
                            hideSpinner();
                            error.setVisibility(View.VISIBLE);
                            error.setText(message);
                        }
                    });
                }else{
                    // Both tabs get a message, and the invite button is offered as the only
                    // action.
                    error.setText("No palyers found. Invite your friends to check.");
                    error2.setText("No players found.");
                    allUserView.setVisibility(View.GONE);
                    invite2.setVisibility(View.VISIBLE);
                }
                // The tabs are built once the first load has a result, not after the friend load,
                // because the second tab title needs allUserAdapter's total. For example, 25
                // players give "<all_players> (25)".
                setUpTabs();
            }

            @Override
            public void onError(String message) {
                hideSpinner();
                error.setText(message);
                invite2.setVisibility(View.VISIBLE);
                // After an error the adapter is still null, so the second tab title carries no
                // count.
                setUpTabs();
            }
        });
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        SoundManager.click();
                    }
                });
                // Starts empty, so a click before the tab's adapter exists ends in the "select at
                // least 1" toast instead of sending a request.
                String[] ids = new String[0];
                // Each play button sends only the selection of its own tab, and ids checked in the
                // other tab are ignored.
                switch (v.getId()){
                    case R.id.play:
                        final RecyclerView.Adapter adapter = recyclerView1.getAdapter();
                        if(adapter!=null){
                            final FbFriendsAdapter fbFriendsAdapter = (FbFriendsAdapter) adapter;
                            ids=fbFriendsAdapter.ids.toArray(new String[fbFriendsAdapter.ids.size()]);
                        }
                        break;
                    case R.id.play2:
                        final RecyclerView.Adapter adapter2 = recyclerView2.getAdapter();
                        if(adapter2!=null){
                            final AllUserAdapter userAdapter = (AllUserAdapter) adapter2;
                             ids=userAdapter.ids.toArray(new String[userAdapter.ids.size()]);
                        }
                        break;
                }
                // Because of the check-box limit, at most three ids reach sendGameRequest.
                if(ids.length>0){
                    activity.sendGameRequest(ids);
                    dismiss();
                }else {
                    Toast.makeText(activity,"Please select at least 1 player",Toast.LENGTH_SHORT).show();
                }
            }
        };
        play.setOnClickListener(onClickListener);
        play2.setOnClickListener(onClickListener);
        // Only cancelling the dialog (back key or a touch outside) plays the click. The dismiss()
        // calls from the buttons do not reach this listener, and those buttons already play their
        // own click.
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
        // Each search box is looked up inside its own list container, so the two boxes can share
        // the id R.id.search and still be distinct views.
        EditText search =  fListView.findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text typed before the adapter exists is ignored, and it is not applied again
                // when the adapter is set later.
                if(friendsAdapter!=null){
                    friendsAdapter.getFilter().filter(s);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        EditText search2 =  allUserView.findViewById(R.id.search);
        search2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(allUserAdapter!=null){
                    allUserAdapter.getFilter().filter(s);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }
    /**
     * setup() must be called before addTab because this TabHost comes from a plain layout rather
     * than a TabActivity.
     */
    private void setUpTabs(){
        TabHost tabHost = findViewById(R.id.tabHost);
        tabHost.setup();
        setNewTab(tabHost, "tab1", getContext().getResources().getString(R.string.myfriends),android.R.drawable.star_on,R.id.tab1);
        // The count suffix is added only when the adapter exists and holds at least one player. It
        // counts the full list, not the filtered one.
        setNewTab(tabHost, "tab2",getContext().getResources().getString(R.string.all_players)+(allUserAdapter!=null&&allUserAdapter.getTotal()>0?" ("+allUserAdapter.getTotal()+")":""),android.R.drawable.star_on,R.id.tab2);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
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
     * Copies the active flag from the player whose facebookId equals the friend's id. A friend
     * with no matching player keeps its current flag. The list is sorted in place and the same
     * instance is returned.
     */
    private ArrayList<FriendItem> markActivePlayer(ArrayList<FriendItem> friends, ArrayList<LudoUser> userList) {
       for (int i=0;i<friends.size();i++){
           final FriendItem friendItem = friends.get(i);
           final LudoUser user = getUserFor(friendItem, userList);
           if(user!=null){
               friendItem.setActive(user.active);
           }
       }
        // active friends first
        Collections.sort(friends, new Comparator<FriendItem>() {
            @Override
            public int compare(FriendItem o1, FriendItem o2) {
                // Gives active a negative result so it sorts before inactive, and returns 0 when
                // both match so their order stays.
                return o1.isActive()==o2.isActive()?0:o1.isActive()?-1:1;
            }
        });
       return friends;
    }
    /**
     * Linear search, so the first player with a matching facebookId wins; the cost is friends
     * times players comparisons across markActivePlayer.
     */
    private LudoUser getUserFor(FriendItem item,ArrayList<LudoUser> userList){
        for (int i=0;i<userList.size();i++){
            if(item.getId().equals(userList.get(i).facebookId)){
                return userList.get(i);
            }
        }
        return null;
    }

    /**
     * Guards against calls made before onCreate has found the progress view; such calls do
     * nothing.
     */
    private void showSpinner() {
        if(progress!=null){
            progress.setVisibility(View.VISIBLE);
        }
    }
    private void hideSpinner() {
        if(progress!=null){
            progress.setVisibility(View.GONE);
        }
    }
    private void setNewTab(TabHost tabHost,String id,String title,int icon,int contentID){
        TabHost.TabSpec spec =  tabHost.newTabSpec(id);
        spec.setIndicator(getTabIndicator(tabHost.getContext(),title,icon));
        spec.setContent(contentID);
        tabHost.addTab(spec);
    }
    private View getTabIndicator(Context context, String title, int icon) {
         // Inflated without a parent because the TabHost attaches the indicator itself; only the
         // title text is filled in.
         @SuppressLint("InflateParams") View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        ImageView iv = view.findViewById(R.id.imageView);
         TextView tv = view.findViewById(R.id.textView);
        tv.setText(title);
        return view;
    }

    /**
     * Keeps the full player list (userList), the shown subset (filteredItem) and the selected
     * facebookIds (ids). Selection is stored by id, not by position, so it survives filtering and
     * row recycling.
     */
    class AllUserAdapter extends RecyclerView.Adapter<AllUserAdapter.PlayerHolder> implements Filterable {

        private final ArrayList<LudoUser> filteredItem;
        private PlayerFilter filter;
        private ArrayList<LudoUser> userList;
        /**
         * The dialog's play handler reads this list directly to build the request.
         */
        ArrayList<String> ids=new ArrayList<>();

        public AllUserAdapter(ArrayList<LudoUser> userList) {
            this.userList = userList;
            // A separate copy is needed: an empty search passes userList itself to
            // setFilteredItems, and clearing a shared list would then also clear the source.
            this.filteredItem = new ArrayList<>(userList);
        }

        @Override
        public PlayerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PlayerHolder(LayoutInflater.from(getContext()).inflate(R.layout.player_layout,null));
        }
        @Override
        public void onBindViewHolder(PlayerHolder holder, int position) {
            LudoUser user = getItem(position);
            holder.name.setText(user.name);
            // Holders are recycled, so the check state is rebuilt from ids on each bind instead of
            // being left from the previous row.
            holder.check.setChecked(ids.contains(user.facebookId));
            if(user.active){
                holder.active.setVisibility(View.VISIBLE);
            }else {
                holder.active.setVisibility(View.GONE);
            }
            // Glide first shows a thumbnail at 20% of full size and caches the source image on
            // disk.
            Glide.with(getContext()).load(user.getFacebookImageUrl()).diskCacheStrategy(DiskCacheStrategy.SOURCE).thumbnail(0.2f).into(holder.image);
        }

        private LudoUser getItem(int position) {
            return filteredItem.get(position);
        }
        class PlayerHolder extends RecyclerView.ViewHolder{
            private final ImageView image;
            private final TextView name;
            private final CheckBox check;
            private final View active;

            public PlayerHolder(View itemView) {
                super(itemView);
                this.image=itemView.findViewById(R.id.image);
                this.name=itemView.findViewById(R.id.name);
                this.active=itemView.findViewById(R.id.active);
                this.check=itemView.findViewById(R.id.check);
                check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                SoundManager.click();
                            }
                        });
                        // getAdapterPosition is an index into filteredItem, the currently shown
                        // subset, which is why getItem reads that list.
                        final LudoUser item = getItem(getAdapterPosition());
                        if(check.isChecked()){
                            if(!ids.contains(item.facebookId)){
                                ids.add(item.facebookId);
                            }
                        }else {
                            ids.remove(item.facebookId);
                        }
                        // The new id is added first and removed again if the total goes over
                        // three. For example, with three ids chosen, checking a fourth gives size
                        // 4, then the toast, the box is unchecked and the id removed, leaving 3.
                        if(ids.size()>3){
                            activity.showToast("You can't select more than 3 players.");
                            check.setChecked(false);
                            ids.remove(item.facebookId);
                        }
                    }
                });
            }
        }
        @Override
        public int getItemCount() {
            // Counts only the filtered rows, which is what RecyclerView lays out.
            return filteredItem==null?0:filteredItem.size();
        }

        @Override
        public Filter getFilter() {
            // Created once and reused, so consecutive keystrokes go through the same Filter.
            if(filter==null){
                filter = new PlayerFilter(this);
            }
            return filter;
        }

        public ArrayList<LudoUser> getAllUserList() {
            return userList;
        }
        /**
         * Called from publishResults on the UI thread. Because it clears and then copies the list,
         * filteredItem is never the same object as the results list, and notifyDataSetChanged
         * redraws every row.
         */
        public void setFilteredItems(ArrayList<LudoUser> values) {
            filteredItem.clear();
            filteredItem.addAll(values);
            notifyDataSetChanged();
        }
        /**
         * Reports the unfiltered size, so the tab title does not change while searching.
         */
        public int getTotal() {
            return userList==null?0:userList.size();
        }
    }
    /**
     * Mirrors AllUserAdapter for friends. Here ids holds FriendItem ids, and the same limit of
     * three applies.
     */
    class FbFriendsAdapter extends RecyclerView.Adapter<FbFriendsAdapter.FbFriend> implements Filterable{
         ArrayList<String> ids=new ArrayList<>();

        private final ArrayList<FriendItem> filteredItem;
        private FriendsFilter filter;
        private ArrayList<FriendItem> friendList;

        public FbFriendsAdapter(ArrayList<FriendItem> friendList) {
            this.friendList = friendList;
            // Copied for the same reason as in AllUserAdapter: an empty search hands friendList
            // itself back to setFilteredItems.
            this.filteredItem = new ArrayList<>(friendList);
        }

        @Override
        public FbFriend onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FbFriend(LayoutInflater.from(getContext()).inflate(R.layout.player_layout,null));
        }

        @Override
        public void onBindViewHolder(FbFriend holder, int position) {
            final FriendItem item = getItem(position);
            holder.name.setText(item.getName());
            // The check state is restored from ids on each bind because rows are recycled.
            holder.check.setChecked(ids.contains(item.getId()));
            // Reads the flag that markActivePlayer set, so active friends show the marker and are
            // already sorted to the top.
            if(item.active){
                holder.active.setVisibility(View.VISIBLE);
            }else {
                holder.active.setVisibility(View.GONE);
            }
            Glide.with(getContext()).load(item.getPicture()).diskCacheStrategy(DiskCacheStrategy.SOURCE).thumbnail(0.2f).into(holder.image);
        }

        @Override
        public int getItemCount() {
            return filteredItem==null?0:filteredItem.size();
        }
        FriendItem getItem(int position) {
            return filteredItem.get(position);
        }
        class FbFriend extends RecyclerView.ViewHolder{
            private final ImageView image;
            private final TextView name;
            private final CheckBox check;
            private final View active;

            public FbFriend(View itemView) {
                super(itemView);
                this.image=itemView.findViewById(R.id.image);
                this.name=itemView.findViewById(R.id.name);
                this.check=itemView.findViewById(R.id.check);
                this.active=itemView.findViewById(R.id.active);
                check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                SoundManager.click();
                            }
                        });
                        // The position refers to the filtered subset, matching getItem.
                        final FriendItem item = getItem(getAdapterPosition());
                        if(check.isChecked()){
                            if(!ids.contains(item.getId())){
                              ids.add(item.getId());
                            }
                        }else {
                            ids.remove(item.getId());
                        }
                        // Same add-then-undo limit as in AllUserAdapter, so the friend selection
                        // never keeps more than three ids.
                        if(ids.size()>3){
                            activity.showToast("You can't select more than 3 players.");
                            check.setChecked(false);
                            ids.remove(item.getId());
                        }
                    }
                });
            }
        }

        @Override
        public Filter getFilter() {
            if(filter==null){
                filter=new FriendsFilter(this);
            }
            return filter;
        }

        public ArrayList<FriendItem> getFriendLists() {
            return friendList;
        }

        /**
         * Clear-then-copy keeps filteredItem separate from whatever list the filter returns,
         * including friendList itself.
         */
        public void setFilteredItems(ArrayList<FriendItem> values) {
            filteredItem.clear();
            filteredItem.addAll(values);
            notifyDataSetChanged();
        }
    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the UI thread, so only
     * publishResults touches the adapter's shown list.
     */
    class FriendsFilter extends Filter {

        private final FbFriendsAdapter adapter;

        public FriendsFilter(FbFriendsAdapter adapter) {
            this.adapter=adapter;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final FilterResults result = new FilterResults();
            if (constraint != null && constraint.length() > 0) {
                // Both sides are upper-cased, so the match ignores case. For example, typing "ann"
                // becomes "ANN" and matches "Joanna".
                final String s = constraint.toString().toUpperCase();

                final ArrayList<FriendItem> filterList = new ArrayList<>();
                final ArrayList<FriendItem> friendLists = adapter.getFriendLists();
                for (int i = 0; i < friendLists.size(); i++) {

                    // A substring anywhere in the name matches, not only a prefix.
                    if (friendLists.get(i).getName().toUpperCase().contains(s)) {

                        filterList.add(friendLists.get(i));

                    }
                }
                result.count = filterList.size();
                result.values = filterList;
            } else {
                // An empty or null query returns the adapter's full list reference;
                // setFilteredItems copies its contents rather than keeping it.
                result.count = adapter.getFriendLists().size();
                result.values = adapter.getFriendLists();
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Unchecked cast: performFiltering always puts an ArrayList of FriendItem into values.
            adapter.setFilteredItems((ArrayList<FriendItem>) results.values);
        }
    }
    /**
     * Same logic as FriendsFilter, but it matches on LudoUser.name and feeds AllUserAdapter.
     */
    class PlayerFilter extends Filter {

        private final AllUserAdapter adapter;

        public PlayerFilter(AllUserAdapter adapter) {
            this.adapter=adapter;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final FilterResults result = new FilterResults();
            if (constraint != null && constraint.length() > 0) {
                // Upper-casing the query and each name makes the search ignore case.
                final String s = constraint.toString().toUpperCase();

                final ArrayList<LudoUser> filterList = new ArrayList<>();
                final ArrayList<LudoUser> userList = adapter.getAllUserList();
                for (int i = 0; i < userList.size(); i++) {

                    // Matches a substring anywhere in the name, so "OS" finds both "Rosa" and
                    // "Jose".
                    if (userList.get(i).name.toUpperCase().contains(s)) {

                        filterList.add(userList.get(i));

                    }
                }
                result.count = filterList.size();
                result.values = filterList;
            } else {
                // With no query, the full player list is published and every row comes back.
                result.count = adapter.getAllUserList().size();
                result.values = adapter.getAllUserList();
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The cast relies on performFiltering always storing an ArrayList of LudoUser in
            // values.
            adapter.setFilteredItems((ArrayList<LudoUser>) results.values);
        }
    }
}
