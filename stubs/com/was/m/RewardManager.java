package com.was.m;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for an ad reward SDK, which no package registry serves. The call only writes one line
 * to Android's log, so a run shows what LLActivity handed on.
 */
public class RewardManager
{
    public static void onCreate(Activity activity)
    {
        Log.i("RewardManager", "onCreate " + activity);
    }
}
