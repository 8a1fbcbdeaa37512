/*
 * Checks that the started OverrideActivity becomes UnityPlayer.currentActivity, and that activity
 * and permission results go only to the listener registered for their request code.
 */
package dml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class OverrideActivityTest extends GameTest {
    @Test
    public void startedActivityIsUnitysCurrentActivity() {
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void activityResultsAreRoutedByRequestCode() {
        final List<String> handled = new ArrayList<>();
        // Only request code 42 has a listener, so the later result for 43 must not reach it.
        activity.registerActivityResultListener(42, new OverrideActivity.ActivityResultListener() {
            @Override
            public void handleActivityResult(int requestCode, int resultCode, Intent data) {
                handled.add(requestCode + " " + resultCode + " " + data.getStringExtra("answer"));
            }
        });
        Intent picker = new Intent("com.example.PICK");
        activity.startActivityForResult(picker, 42);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("answer", "yes"));
        activity.startActivityForResult(picker, 43);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("answer", "other"));
        // The results are checked after idle(); RESULT_OK arrives as its value, -1.
        idle();
        assertEquals(List.of("42 -1 yes"), handled);
    }

    @Test
    public void permissionResultsAreRoutedByRequestCode() {
        final List<String[]> handled = new ArrayList<>();
        activity.registerRequestPermissionsResultListener(7, new OverrideActivity.RequestPermissionsResultListener() {
            @Override
            public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                handled.add(permissions);
            }
        });
        // Permission results are handed on within the call, with no idle() needed; code 8 has no
        // listener, so its result is dropped.
        activity.onRequestPermissionsResult(7, new String[] { "android.permission.CAMERA" }, new int[] { 0 });
        activity.onRequestPermissionsResult(8, new String[] { "android.permission.RECORD_AUDIO" }, new int[] { 0 });
        assertEquals(1, handled.size());
        assertArrayEquals(new String[] { "android.permission.CAMERA" }, handled.get(0));
        // A result routed to a registered listener sends nothing to the game.
        assertTrue(messages().isEmpty());
    }
}
