package gamelib;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the game engine's host library, which is not rebuilt here. The call only writes
 * one line to Android's log, so a run shows what LLActivity handed on.
 */
public class GameApi
{
    public static void onActivityCreate(Activity activity)
    {
        Log.i("GameApi", "onActivityCreate " + activity);
    }
}
