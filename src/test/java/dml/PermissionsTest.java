/*
 * Checks the Permissions bridge: a request goes to the activity under request code 1003, and each
 * answer reaches the game object set with setListener as OnAllow or OnDeny, followed by the
 * permission name.
 */
package dml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class PermissionsTest extends GameTest {
    @Test
    public void answersReachTheListenersObject() {
        Permissions.setListener("PermissionController");
        Permissions.requestPermission(Manifest.permission.CAMERA);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1003, request.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, request.requestedPermissions);

        // Each result is answered on its own, so a grant and then a denial for the same request
        // send two messages.
        activity.onRequestPermissionsResult(1003, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        activity.onRequestPermissionsResult(1003, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(List.of("PermissionController OnAllow android.permission.CAMERA",
                "PermissionController OnDeny android.permission.CAMERA"), messages());
    }

    @Test
    public void nullAndStoragePermissionsAreAnsweredAtOnce() {
        Permissions.setListener("PermissionController");
        // Null is denied and external storage is allowed without asking the system; both answers
        // are sent within the call, with null printed as "null".
        Permissions.requestPermission(null);
        Permissions.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(List.of("PermissionController OnDeny null",
                "PermissionController OnAllow android.permission.WRITE_EXTERNAL_STORAGE"), messages());
    }

    @Test
    public void hasPermissionFollowsTheGrant() {
        assertFalse(Permissions.hasPermission(Manifest.permission.CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(Permissions.hasPermission(Manifest.permission.CAMERA));
        assertFalse(Permissions.hasPermission(null));
        // Write external storage counts as held with no grant, while null counts as not held.
        assertTrue(Permissions.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }
}
