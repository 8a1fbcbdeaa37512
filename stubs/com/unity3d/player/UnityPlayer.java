/*
 * Stand-in for the Unity engine's player, which is not served: only the members this project calls.
 * It runs no game; each message handed to the game is printed as one line.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
	public static Activity currentActivity;

	public UnityPlayer(Activity activity)
	{
		currentActivity = activity;
	}

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
	}

	/**
	 * Empty here; in Unity it shuts the player down.
	 */
	public void quit()
	{
	}
}
