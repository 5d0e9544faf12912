package com.beldavel.LLActivity.util;

import android.content.Intent;

public class LLInterfaces
{
    /**
     * Listener that LLActivity hands its lifecycle events and activity results on to.
     */
    public interface ILLActivityListener
    {
        /**
         * Returns true when the result is consumed, which stops it from reaching later listeners.
         */
        boolean onActivityResult(int requestCode, int resultCode, Intent data);

        void onPause();

        void onResume();

        void onStop();

        void onDestroy();
    }
}
