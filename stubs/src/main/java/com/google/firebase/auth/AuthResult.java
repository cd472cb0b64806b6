// Stand-in for Firebase Authentication's AuthResult: the result type of a sign-in Task. The app
// only asks the task whether it succeeded, so the stand-in carries nothing.
package com.google.firebase.auth;

public interface AuthResult {
}
