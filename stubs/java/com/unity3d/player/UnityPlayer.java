/*
 * STAND-IN for the Unity engine's UnityPlayer (the engine is not available here). It has only the
 * member the SDK calls and prints each message it would deliver to a Unity object.
 */
package com.unity3d.player;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + methodName + ", \"" + message + "\")");
    }
}
