/*
 * Forwards remote push notification data from intents to a Unity GameObject as JSON strings.
 * Notifications that arrive before setup names the GameObject are queued in memory, and setup
 * delivers them in arrival order before clearing the queue.
 */
package dml.firebase;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteNotification {

    static String listener;
    /**
     * Null whenever nothing is queued; created by the first notification that arrives with no
     * listener set.
     */
    static ArrayList<String> remote_notification;

    public static void setup(String game_object) {
        listener = game_object;
        if (remote_notification != null) {
            for (String message : remote_notification) {
                UnityPlayer.UnitySendMessage(listener, "EventRemoteNotification", message);
            }
            remote_notification = null;
        }
    }

    public static void fireNotification(Intent intent) {
        String notification_id = intent.getStringExtra("google.message_id");
        // Intents without this message id extra are ignored.
        if (notification_id == null)
            return;
        Bundle bundle = intent.getExtras();
        JSONObject payload = new JSONObject();
        for (String key : bundle.keySet()) {
            // Messaging metadata keys are dropped so the payload keeps only the sender's data
            // fields; values that JSONObject rejects are silently skipped.
            if (key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from") || key.equals("message_type") || key.equals("collapse_key"))
                continue;
            try {
                payload.put(key, bundle.get(key));
            } catch (JSONException e) { }
        }
        String json = payload.toString();

        // Queue the payload until a listener is set up
        if (listener == null) {
            if (remote_notification == null)
                remote_notification = new ArrayList<>();
            remote_notification.add(json);
        } else {
            UnityPlayer.UnitySendMessage(listener, "EventRemoteNotification", json);
        }
    }

}
