/*
 * Static bridge called from the Unity side. Setup gets the fragment for Unity's current activity,
 * stores the callback and, on the UI thread, runs the pending fragment commit before calling
 * setup. SignIn and SignOut delegate to the fragment, while the On methods are called by the
 * fragment and forward to the callback, doing nothing while none is set.
 */
package dml.googlesignin;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class GoogleSignInNative
{
    private static GoogleSignInFragment fragment;
    private static GoogleSignInNativeCallback callback;

    public static void Setup(GoogleSignInNativeCallback callback)
    {

        final Activity activity = UnityPlayer.currentActivity;
        fragment = GoogleSignInFragment.getInstance(activity);
        GoogleSignInNative.callback = callback;
        // setup() needs the fragment attached, and commit() only attaches it later on the UI thread.
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                activity.getFragmentManager().executePendingTransactions();
                fragment.setup();
            }
        });
    }

    public static void SignIn()
    {
        // Assumes Setup has run and its UI-thread task has finished; otherwise the fragment or its
        // client is still null.
        fragment.signIn();
    }

    public static void SignOut()
    {
        fragment.signOut();
    }

    public static void OnSignInCanceled()
    {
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
