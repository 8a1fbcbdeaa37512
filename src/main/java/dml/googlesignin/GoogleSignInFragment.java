/*
 * Runs Google sign-in inside a headless fragment attached to the host activity, so the result of
 * the sign-in screen comes back through this fragment's onActivityResult. getInstance finds or
 * creates the one fragment, setup builds a client asking for the user id, profile and an ID token
 * for the configured web client, and signIn launches that client's intent. The result is forwarded
 * to GoogleSignInNative as completed, canceled or failed. setup must run after the fragment is
 * attached and before signIn or signOut, because signInClient stays null until then.
 */
package dml.googlesignin;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.util.Log;

import com.debuz.dml.googlesignin.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;

public class GoogleSignInFragment extends Fragment
{
    public static final String FRAGMENT_TAG = "GoogleSignIn.Fragment";
    public static final int REQUEST_CODE = 9009;

    /**
     * Static copy of the last instance handed out, used when the manager has no fragment under
     * FRAGMENT_TAG yet, for example right after a commit that has not been executed.
     */
    private static GoogleSignInFragment fragment;

    public static GoogleSignInFragment getInstance(Activity container)
    {
        // Prefers the fragment the manager already holds under the tag, which also replaces a
        // stale static copy.
        GoogleSignInFragment fragment = (GoogleSignInFragment) container.getFragmentManager().findFragmentByTag(FRAGMENT_TAG);

        if (fragment == null)
            fragment = GoogleSignInFragment.fragment;

        GoogleSignInFragment.fragment = fragment;

        // Only when neither source has one is a new fragment added with no view; commit is
        // asynchronous, so the fragment is not yet attached when this method returns.
        if (fragment == null)
        {
            GoogleSignInFragment.fragment = new GoogleSignInFragment();
            FragmentManager fragmentManager = container.getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(GoogleSignInFragment.fragment, FRAGMENT_TAG);
            transaction.commit();
        }

        return GoogleSignInFragment.fragment;
    }

    private GoogleSignInClient signInClient = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE)
        {
            try
            {
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                // No auth code is requested in setup, so an empty auth code is passed.
                GoogleSignInNative.OnSignInCompleted(account.getIdToken(), "");
                Log.d("GoogleSignIn", "onActivityResult: " + account.getDisplayName());
            } catch (ApiException e)
            {
                // CANCELED (16): the sign-in was canceled; SIGN_IN_CANCELLED (12501): the user closed the dialog
                if (e.getStatusCode() == CommonStatusCodes.CANCELED || e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED)
                {
                    GoogleSignInNative.OnSignInCanceled();
                    return;
                }

                // Any other status code counts as a failure and is reported with the exception's
                // message.
                GoogleSignInNative.OnSignInFailed(e.getLocalizedMessage());
            }

            // Sign-in results stop here, and other request codes fall through to the default
            // handling.
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void setup()
    {
        GoogleSignInOptions opts = new GoogleSignInOptions.
                Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).
                requestId().
                requestProfile().
                requestIdToken(getActivity().getString(R.string.default_web_client_id)).
                build();

        // Needs getActivity(), so it only works once the fragment is attached.
        signInClient = GoogleSignIn.getClient(getActivity(), opts);
    }

    public void signIn()
    {
        startActivityForResult(signInClient.getSignInIntent(), REQUEST_CODE);
    }

    public void signOut()
    {
        signInClient.signOut();
    }
}
