/*
 * Receives each sign-in outcome: completed, failed or canceled.
 */
package dml.googlesignin;

public interface GoogleSignInNativeCallback
{
    void OnSignInCompleted(String idToken, String authCode);

    void OnSignInFailed(String message);

    void OnSignInCanceled();
}
