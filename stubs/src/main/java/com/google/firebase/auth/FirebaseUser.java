// Stand-in for Firebase Authentication's FirebaseUser: a signed-in user. getProviderData holds
// the Firebase profile at index 0 and the sign-in provider's profile at index 1; the user's own
// getters answer from the Firebase profile.
package com.google.firebase.auth;

import android.net.Uri;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Both profiles are set when the user is made, and the list from getProviderData cannot be
 * modified, so the user stays the same afterwards.
 */
public class FirebaseUser implements UserInfo {
    private final List<Profile> profiles;

    FirebaseUser(Profile firebase, Profile provider) {
        this.profiles = Collections.unmodifiableList(Arrays.asList(firebase, provider));
    }

    @Override
    public String getUid() {
        return profiles.get(0).getUid();
    }

    @Override
    public String getDisplayName() {
        return profiles.get(0).getDisplayName();
    }

    @Override
    public String getEmail() {
        return profiles.get(0).getEmail();
    }

    @Override
    public String getPhoneNumber() {
        return profiles.get(0).getPhoneNumber();
    }

    @Override
    public Uri getPhotoUrl() {
        return profiles.get(0).getPhotoUrl();
    }

    public List<? extends UserInfo> getProviderData() {
        return profiles;
    }

    static final class Profile implements UserInfo {
        private final String uid;
        private final String name;
        private final String email;
        private final String phone;
        private final Uri photo;

        Profile(String uid, String name, String email, String phone, Uri photo) {
            this.uid = uid;
            this.name = name;
            this.email = email;
            this.phone = phone;
            this.photo = photo;
        }

        @Override
        public String getUid() {
            return uid;
        }

        @Override
        public String getDisplayName() {
            return name;
        }

        @Override
        public String getEmail() {
            return email;
        }

        @Override
        public String getPhoneNumber() {
            return phone;
        }

        @Override
        public Uri getPhotoUrl() {
            return photo;
        }
    }
}
