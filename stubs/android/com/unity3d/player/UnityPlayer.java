package com.unity3d.player;

/**
 * Stand-in for the Unity engine (not rebuilt here): a message sent to the game is printed as one line.
 */
public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
	}
}
