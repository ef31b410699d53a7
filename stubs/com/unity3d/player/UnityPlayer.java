/*
 * Nothing in this stub ever sets currentActivity; it stays null until assigned, whereas Unity's
 * player sets it itself.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity player, the host program that loads this plug-in; it is not rebuilt here.
 * It only holds the activity, which whoever plays Unity's part sets.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
