/*
 * Bridges runtime permissions to Unity. requestPermission asks the system using request code 1003,
 * and the listener installed by setListener turns each grant result into an OnAllow or OnDeny
 * message to the Unity object named permissionControllerName. setListener must be called while the
 * current activity is an OverrideActivity, or no results are delivered. Below M, and for
 * WRITE_EXTERNAL_STORAGE on Q and later, both checks answer "granted" without asking the system.
 */
package dml;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class Permissions
{
	/**
	 * Read each time a message is sent, so a later setListener call redirects all later messages,
	 * including those from an earlier listener.
	 */
	private static String permissionControllerName = "AndroidPermissionController";

	public static void setListener(String name)
	{
		permissionControllerName = name;
		// The cast throws ClassCastException if the current activity is not an OverrideActivity.
		final OverrideActivity overrideActivity = (OverrideActivity)UnityPlayer.currentActivity;
		if (overrideActivity != null)
		{
			overrideActivity.registerRequestPermissionsResultListener(1003, new OverrideActivity.RequestPermissionsResultListener() {
				@Override
				public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
					if (requestCode == 1003)
					{
						for (int i = 0; i < grantResults.length; ++i)
						{
							// Uses a placeholder name when grantResults is longer than
							// permissions, so every result still produces a message.
							String permission = (i < permissions.length ? permissions[i] : "array_index_out_of_bound");
							if (grantResults[i] == android.content.pm.PackageManager.PERMISSION_GRANTED)
							{
								UnityPlayer.UnitySendMessage(permissionControllerName, "OnAllow", permission);
							}
							else
							{
								UnityPlayer.UnitySendMessage(permissionControllerName, "OnDeny", permission);
							}
						}
					}
				}
			});
		}
	}

	public static boolean hasPermission(String permission)
	{
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
		{
			return true;
		}

		if (permission == null)
		{
			return false;
		}

		// WRITE_EXTERNAL_STORAGE is treated as granted from Q on, in line with saveToGallery using
		// MediaStore there.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && permission.equals("android.permission.WRITE_EXTERNAL_STORAGE"))
		{
			return true;
		}

		Activity activity = UnityPlayer.currentActivity;
		return activity.checkSelfPermission(permission) == android.content.pm.PackageManager.PERMISSION_GRANTED;
	}

	public static void requestPermission(String permission)
	{
		if (permission == null)
		{
			UnityPlayer.UnitySendMessage(permissionControllerName, "OnDeny", "null");
			return;
		}

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
		{
			UnityPlayer.UnitySendMessage(permissionControllerName, "OnAllow", permission); // notify that permission is granted
			return;
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && permission.equals("android.permission.WRITE_EXTERNAL_STORAGE"))
		{
			UnityPlayer.UnitySendMessage(permissionControllerName, "OnAllow", permission); // notify that permission is granted
			return;
		}

		final Activity activity = UnityPlayer.currentActivity;
		// The answer arrives later through the listener from setListener, with one message per
		// permission; the request code must stay 1003 to match it.
		activity.requestPermissions(new String[] { permission }, 1003);
	}
}
