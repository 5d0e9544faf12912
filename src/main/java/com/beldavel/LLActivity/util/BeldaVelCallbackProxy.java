package com.beldavel.LLActivity.util;

import android.os.Handler;
import android.os.Looper;

import com.beldavel.LLActivity.ILLLibSetCallback;

/**
 * Holds one game callback and hands calls on to it. With no callback set, a call does nothing.
 */
public class BeldaVelCallbackProxy
{
    public enum HandlerMode
    {
        /**
         * The thread that calls setCallback is saved and the callback runs on it, through its
         * Looper. A thread without a Looper gets the call directly on the calling thread.
         */
        SaveThread
    }

    private ILLLibSetCallback callback = null;
    private Handler handler = null;

    public void setCallback(ILLLibSetCallback callback, HandlerMode mode)
    {
        this.callback = callback;
        Looper looper = Looper.myLooper();
        handler = (mode == HandlerMode.SaveThread && looper != null) ? new Handler(looper) : null;
    }

    public void OnCallback()
    {
        final ILLLibSetCallback target = callback;
        run(target, new Runnable() {
            @Override
            public void run()
            {
                target.OnCallback();
            }
        });
    }

    public void OnCallback(final boolean value)
    {
        final ILLLibSetCallback target = callback;
        run(target, new Runnable() {
            @Override
            public void run()
            {
                target.OnCallback(value);
            }
        });
    }

    public void OnCallback(final int value)
    {
        final ILLLibSetCallback target = callback;
        run(target, new Runnable() {
            @Override
            public void run()
            {
                target.OnCallback(value);
            }
        });
    }

    /**
     * The target is taken when the call is made, so a later setCallback does not redirect a call
     * that is already posted.
     */
    private void run(ILLLibSetCallback target, Runnable call)
    {
        if (target == null) {
            return;
        }
        if (handler == null || handler.getLooper().isCurrentThread()) {
            call.run();
        } else {
            handler.post(call);
        }
    }
}
