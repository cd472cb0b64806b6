// Stand-in for Firebase Authentication's UserInfo: one profile of a user, Firebase's own or a
// sign-in provider's.
package com.google.firebase.auth;

import android.net.Uri;

public interface UserInfo {

    String getUid();

    String getDisplayName();

    String getEmail();

    String getPhoneNumber();

    Uri getPhotoUrl();
}
