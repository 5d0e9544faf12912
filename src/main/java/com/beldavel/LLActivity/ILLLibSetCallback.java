package com.beldavel.LLActivity;

/**
 * Callback that the game's scripts implement and hand in. BeldaVelCallbackProxy calls the form
 * that matches what it has to report: no value for a popup button, a boolean for the visibility
 * change (false went to background, true came back), an int for the AppsFlyer start status.
 */
public interface ILLLibSetCallback
{
    void OnCallback();

    void OnCallback(boolean value);

    void OnCallback(int value);
}
