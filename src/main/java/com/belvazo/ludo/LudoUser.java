/*
 * Plain data record for a player stored in Firebase Realtime Database; its public fields and
 * no-argument constructor let the SDK fill it from a snapshot, and @IgnoreExtraProperties drops
 * stored keys that have no matching field.
 */
package com.belvazo.ludo;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class LudoUser {

    public String id;
    public String name;
    public String facebookId;
    public String contact;
    public String email;
    public String gcmToken;
    public boolean active;
    public String lastLoginAt;
    
    public long gamePlayCount;
    public long gameCompleteCount;
    public long gameInCompleteCount;

    /**
     * Stays -1 unless a value is set; the guest constructor starts it at 500.
     */
    public long chips = -1;


    public LudoUser() {
        // Default constructor required for calls to DataSnapshot.getValue(LudoUser.class)
    }

    public LudoUser(String facebookId) {
        this.name = "Guest";
        this.email = "";
        this.facebookId = facebookId;
        this.active = true;
        this.chips = 500;
    }

    public String getFacebookImageUrl() {
        return "http://graph.facebook.com/" + facebookId + "/picture?type=normal";
    }
}
