/*
 * Runs sign-in through GoogleSignInNative as a game would. SignIn starts an activity for result
 * under GoogleSignInFragment's request code, the test answers it with a result built by
 * GoogleSignInService, and the callback records what the game would be told. Each test starts with
 * the static fragment field cleared and a fresh callback.
 */
package dml.googlesignin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.debuz.dml.googlesignin.R;

import dml.GameTest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import standin.GoogleSignInService;

public class GoogleSignInTest extends GameTest {
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUpWithCallback() throws Exception {
        // The fragment of an earlier test's activity is kept in a static field.
        java.lang.reflect.Field kept = GoogleSignInFragment.class.getDeclaredField("fragment");
        kept.setAccessible(true);
        kept.set(null, null);
        // Each answer is kept as text: the id token with the auth code, the failure message, or
        // "canceled".
        GoogleSignInNative.Setup(new GoogleSignInNativeCallback() {
            public void OnSignInCompleted(String idToken, String authCode) {
                answers.add("completed " + idToken + " [" + authCode + "]");
            }

            public void OnSignInFailed(String message) {
                answers.add("failed " + message);
            }

            public void OnSignInCanceled() {
                answers.add("canceled");
            }
        });
    }

    private Intent signInRequest() {
        GoogleSignInNative.SignIn();
        // The answer is later delivered for this same intent, so it arrives under the request code
        // checked here.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSignInFragment.REQUEST_CODE, request.requestCode);
        return request.intent;
    }

    private void answer(Intent request, int resultCode, Intent result) {
        // receiveResult hands the answer to the activity, and idle() runs whatever that posts
        // before answers is read.
        shadowOf(activity).receiveResult(request, resultCode, result);
        idle();
    }

    @Test
    public void signInHandsTheIdTokenToTheCallback() throws Exception {
        Intent request = signInRequest();
        answer(request, Activity.RESULT_OK, GoogleSignInService.signIn(request, "player@example.com"));

        assertEquals(1, answers.size());
        String completed = answers.get(0);
        // The auth code is expected to be empty: an empty string shows as [], while null would
        // show as [null].
        assertTrue(completed.startsWith("completed ") && completed.endsWith(" []"));
        String idToken = completed.substring("completed ".length(), completed.length() - " []".length());
        // The id token is a JWT: its second dot-separated part, base64url-decoded, is the claims
        // JSON, whose audience must be the web client id from resources.
        JSONObject claims = new JSONObject(new String(Base64.decode(idToken.split("\\.")[1], Base64.URL_SAFE)));
        assertEquals(activity.getString(R.string.default_web_client_id), claims.getString("aud"));
        assertEquals("player@example.com", claims.getString("email"));
    }

    @Test
    public void cancelAndFailureStatusesReachTheirCallbacks() {
        Intent request = signInRequest();
        // The status with code 16 reaches OnSignInCanceled; the one with code 8 reaches
        // OnSignInFailed as "8: Internal error".
        answer(request, Activity.RESULT_CANCELED, GoogleSignInService.fail(16, "Canceled"));
        request = signInRequest();
        answer(request, Activity.RESULT_CANCELED, GoogleSignInService.fail(8, "Internal error"));
        assertEquals(List.of("canceled", "failed 8: Internal error"), answers);
    }

    @Test
    public void signOutAfterSetup() {
        // No assertion: signing out after setup must simply not throw.
        GoogleSignInNative.SignOut();
        idle();
    }
}
