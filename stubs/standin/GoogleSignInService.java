/*
 * Stand-in for Google's sign-in service, which is not rebuilt here. It answers the request of the
 * sign-in activity (the intent that GoogleSignInClient.getSignInIntent() makes) with the result
 * intent that the service sends back; play-services-auth reads that answer for real.
 */
package standin;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.common.api.Status;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleSignInService {
    private GoogleSignInService() {
    }

    /**
     * Signs in the user with this email: the account's ID token is an unsigned JWT issued for the
     * server client id that the request asks for.
     */
    public static Intent signIn(Intent request, String email) throws JSONException {
        Bundle config = request.getBundleExtra("config");
        config.setClassLoader(SignInConfiguration.class.getClassLoader());
        String clientId = ((SignInConfiguration) config.getParcelable("config")).zba().getServerClientId();
        // A name-based UUID of the email, so one email always gets the same subject; Google issues
        // numeric subject ids.
        String subject = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
        long expiration = System.currentTimeMillis() / 1000 + 3600;
        JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId)
                .put("sub", subject).put("email", email).put("exp", expiration);
        String idToken = encode(new JSONObject().put("alg", "none").toString()) + "." + encode(claims.toString()) + ".";
        JSONObject account = new JSONObject().put("id", subject).put("tokenId", idToken).put("email", email)
                .put("displayName", email).put("expirationTime", Long.toString(expiration))
                .put("obfuscatedIdentifier", subject).put("grantedScopes", new JSONArray().put("profile").put("email").put("openid"));
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zab(account.toString()))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    /**
     * Answers with a status and no account: 16 or 12501 (SIGN_IN_CANCELLED) for a cancel, another
     * code for a failure.
     */
    public static Intent fail(int statusCode, String message) {
        return new Intent().putExtra("googleSignInStatus", new Status(statusCode, message));
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
