/*
 * The start: plays Unity's part and no more. It brings the game's activity up under Robolectric, as a
 * tapped remote notification would, then calls a few bridges the way a game script does. The
 * "UnitySendMessage" lines show what the game gets back.
 */
package dml.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import dml.IAP;
import dml.Native;
import dml.OverrideActivity;
import dml.Permissions;
import dml.firebase.RemoteNotification;

import java.security.KeyPairGenerator;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.PlayStore;

/**
 * Robolectric runs the activity, its main looper and toasts inside the JVM; the method is a test
 * only so that this runner starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void playUnitysPart() throws Exception {
        // The google.message_id extra makes this start intent count as a remote notification, and
        // "reward" is the payload key the game receives.
        Intent notification = new Intent().putExtra("google.message_id", "0:1").putExtra("reward", "coins");
        // setup() takes the activity through create, start and resume, which leaves it as
        // UnityPlayer.currentActivity.
        OverrideActivity activity = Robolectric.buildActivity(OverrideActivity.class, notification).setup().get();
        System.out.println("Game started: UnityPlayer.currentActivity is " + UnityPlayer.currentActivity);

        System.out.println("Native.getVersionString() = " + Native.getVersionString());
        Native.toast("Welcome back");
        System.out.println("Toast shown: " + ShadowToast.getTextOfLatestToast());

        // The notification that started the activity is held until this call and is then sent to
        // NotificationController once.
        RemoteNotification.setup("NotificationController");

        Permissions.setListener("PermissionController");
        // The answer comes back through the activity under request code 1003, so the grant that
        // follows is fed in under that code.
        Permissions.requestPermission(Manifest.permission.CAMERA);
        // The player allows it in the system dialog.
        activity.onRequestPermissionsResult(1003, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });

        // The store lists one product; it answers unpaid, so the purchase does not go through.
        PlayStore.addProduct("coins_100", "100 coins", "A bag of coins", 990000, "USD");
        // bind takes the key as base64 of its X.509 encoding, on one line with no wrapping.
        String publicKey = Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        IAP.bindAdd("coins_100");
        IAP.bind(publicKey, "IAPController");
        // bind's connection and queries answer through the main looper; one second of looper time
        // lets them, and any delayed answer, arrive before the details are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 990000 micros divided by 1,000,000 is 0.99, printed as $0.99.
        System.out.println("IAP.getProductDetails(\"coins_100\").getPrice() = " + IAP.getProductDetails("coins_100").getPrice());
        IAP.purchase("coins_100");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        IAP.unbind();
    }
}
