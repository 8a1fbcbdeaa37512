/*
 * Checks that a remote notification's payload reaches the game object set with
 * RemoteNotification.setup, whether the notification started the activity or arrived while it was
 * running. The statics are cleared before each test, so a notification held from an earlier test
 * is never delivered.
 */
package dml.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import dml.GameTest;
import dml.OverrideActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RemoteNotificationTest extends GameTest {
    @Before
    public void noReceiverYet() {
        RemoteNotification.listener = null;
        RemoteNotification.remote_notification = null;
    }

    private static Intent notification(String messageId, String reward) {
        // Carries the messaging keys a delivered notification has, plus the payload key "reward";
        // the game receives only "reward".
        return new Intent().putExtra("google.message_id", messageId).putExtra("google.sent_time", 1L)
                .putExtra("gcm.n.e", "1").putExtra("from", "123").putExtra("collapse_key", "com.dml.homefolder")
                .putExtra("message_type", "gcm").putExtra("reward", reward);
    }

    @Test
    public void notificationThatStartsTheGameWaitsForSetup() throws Exception {
        Robolectric.buildActivity(OverrideActivity.class, notification("0:1", "coins")).setup();
        assertTrue(messages().isEmpty());

        // Calling setup twice still sends the held notification only once.
        RemoteNotification.setup("Notifications");
        RemoteNotification.setup("Notifications");
        List<String> messages = messages();
        assertEquals(1, messages.size());
        String prefix = "Notifications EventRemoteNotification ";
        assertTrue(messages.get(0).startsWith(prefix));
        JSONObject payload = new JSONObject(messages.get(0).substring(prefix.length()));
        assertEquals(1, payload.length());
        assertEquals("coins", payload.getString("reward"));
    }

    @Test
    public void notificationToTheRunningGameIsSentAtOnce() {
        ActivityController<OverrideActivity> game = Robolectric.buildActivity(OverrideActivity.class).setup();
        RemoteNotification.setup("Notifications");
        game.newIntent(notification("0:2", "gems"));
        // This intent has no google.message_id, so it is not treated as a notification and nothing
        // is sent.
        game.newIntent(new Intent().putExtra("reward", "none"));
        assertEquals(List.of("Notifications EventRemoteNotification {\"reward\":\"gems\"}"), messages());
    }
}
