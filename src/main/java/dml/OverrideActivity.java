/*
 * Extends Unity's activity so other code can claim onActivityResult and onRequestPermissionsResult
 * callbacks by request code. It also passes remote-notification intents to RemoteNotification both
 * at launch and when the running activity gets a new intent. Listeners live in two SparseArrays
 * keyed by request code, created in onCreate, so they must be registered after onCreate. A code
 * with no listener falls through to the superclass, and registering the same code again replaces
 * the earlier listener.
 */
package dml;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import dml.firebase.RemoteNotification;

public class OverrideActivity extends UnityPlayerActivity
{
	public interface ActivityResultListener
	{
		void handleActivityResult(int requestCode, int resultCode, Intent data);
	}
	public interface RequestPermissionsResultListener
	{
		void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
	}

	private SparseArray<ActivityResultListener> activityResultListeners;
	private SparseArray<RequestPermissionsResultListener> permissionResultListeners;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		if (mUnityPlayer != null)
		{
			// Quit a player left over from before this onCreate
			mUnityPlayer.quit();
			mUnityPlayer = null;
		}

		try
		{
			// Loads the AsyncTask class before Unity starts; any failure to load it is ignored.
			Class.forName("android.os.AsyncTask");
		}
		catch (Throwable t)
		{
		}

		super.onCreate(savedInstanceState);
		// The maps are created only here, after super.onCreate; calling a register method before
		// this throws NullPointerException.
		activityResultListeners = new SparseArray<ActivityResultListener>();
		permissionResultListeners = new SparseArray<RequestPermissionsResultListener>();
		// A tapped remote notification starts the game with its data as the intent's extras.
		RemoteNotification.fireNotification(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent instead of the launch intent.
		setIntent(intent);
		RemoteNotification.fireNotification(intent);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume(){
		super.onResume();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		ActivityResultListener listener = null;
		if (activityResultListeners != null)
		{
			listener = activityResultListeners.get(requestCode);
		}

		// A registered listener handles the result instead of the superclass, not in addition to
		// it.
		if (listener != null)
		{
			listener.handleActivityResult(requestCode, resultCode, data);
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		RequestPermissionsResultListener listener = null;
		if (activityResultListeners != null)
		{
			listener = permissionResultListeners.get(requestCode);
		}

		if (listener != null)
		{
			listener.handleRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Keeps one listener per request code; a later put with the same code replaces the earlier
	 * one.
	 */
	public void registerActivityResultListener(int requestCode, ActivityResultListener listener)
	{
		activityResultListeners.put(requestCode, listener);
	}

	public void registerRequestPermissionsResultListener(int requestCode, RequestPermissionsResultListener listener)
	{
		permissionResultListeners.put(requestCode, listener);
	}
}
