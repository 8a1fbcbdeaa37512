package dml.googlesignin;

import com.unity3d.player.UnityPlayer;

public class GoogleSignInNative
{
    /**
     * Null until Setup() runs, so SignIn() and SignOut() must not come first.
     */
    private static GoogleSignInFragment fragment;
    private static GoogleSignInNativeCallback callback;

    public static void Setup(GoogleSignInNativeCallback callback)
    {

        // The fragment attaches to whichever activity Unity reports as current.
        fragment = GoogleSignInFragment.getInstance(UnityPlayer.currentActivity);
        GoogleSignInNative.callback = callback;
        fragment.setup();
    }

    public static void SignIn()
    {
        fragment.signIn();
    }

    public static void SignOut()
    {
        fragment.signOut();
    }

    public static void OnSignInCanceled()
    {
        // Without a callback, outcomes are silently dropped.
        if (callback != null)
            callback.OnSignInCanceled();
    }

    public static void OnSignInFailed(String localizedMessage)
    {
        if (callback != null)
            callback.OnSignInFailed(localizedMessage);
    }

    public static void OnSignInCompleted(String idToken, String authCode)
    {
        if (callback != null)
            callback.OnSignInCompleted(idToken, authCode);
    }
}
