/*
 * Serves as the app's main activity and as a static bridge that outside callers use for toasts,
 * dialogs, an update check and a visibility callback. Lifecycle events and activity results go out
 * to the listeners held in a copy-on-write list, and onActivityResult stops at the first listener
 * that claims a result. onStop and onRestart track whether the whole app went to the background
 * and report each change through a shared static callback proxy. The toast, popup and update entry
 * points reach the activity through selfInstance, so before the first onCreate they do nothing or
 * return false.
 */
package com.beldavel.LLActivity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import com.google.utils.IntentNextActivityFilter;
import com.google.utils.SouGouApi;
import com.beldavel.LLActivity.util.ActivityListener;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLInterfaces;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.was.m.RewardManager;

import gamelib.GameApi;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class LLActivity extends IntentNextActivityFilter
{
    private static final String TAG = LLActivity.class.getSimpleName();

    /**
     * Set in onCreate, and nothing in this class resets it, so it keeps the most recently created
     * instance.
     */
    static public LLActivity selfInstance = null;
    /**
     * Each event goes through a snapshot of the list, so a handler may add or remove handlers from
     * inside its callback.
     */
    private List<LLInterfaces.ILLActivityListener> handlers;

    /**
     * Empty means not yet known; it is filled only on a successful lookup, so a failed lookup is
     * tried again on the next call.
     */
    String currentAppVersion = "";
    String onlineAppVersion = "";

    // app is visible or not
    boolean isBackground = false;
    /**
     * Static, yet a fresh proxy is created on every onCreate, which drops any callback set
     * earlier.
     */
    private static BeldaVelCallbackProxy callbackChangeVisibleState = null;

    //----------------------------------------------------------------------------------------------
    // Activity lifecycle
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        GameApi.onActivityCreate(this);

        // Must be set before any static entry point runs; each of those checks it for null first.
        selfInstance = this;

        // Created here, so AddHandler or any dispatch before onCreate would find a null list.
        handlers = new CopyOnWriteArrayList<LLInterfaces.ILLActivityListener>();
        callbackChangeVisibleState = new BeldaVelCallbackProxy();

        LLCustomDebug.logDebug(TAG, "Start LLActivity");
        RewardManager.onCreate(this);
        RewardManager.onCreate(this);
        SouGouApi.onCreate(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        LLCustomDebug.logDebug(TAG, "onActivityResult("+requestCode+","+resultCode+","+data+")");
        Iterator<LLInterfaces.ILLActivityListener> iterator = handlers.iterator();
        while (iterator.hasNext())
        {
            LLInterfaces.ILLActivityListener handler = iterator.next();
            // results with request code 5000 are passed on to every handler and to super
            if (handler.onActivityResult(requestCode, resultCode, data) && requestCode != 5000)
            {
                // A true return consumes the result, and later handlers and super are skipped. For
                // request code 1234, a first handler returning true ends the method here; for 5000
                // the loop goes on.
                return;
            }
        }

        // Reached when no handler consumed the result, and always for request code 5000.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause()
    {
        {
            // Listeners are paused before super.onPause, while onResume notifies them after
            // super.onResume.
            Iterator<LLInterfaces.ILLActivityListener> iterator = handlers.iterator();
            while (iterator.hasNext())
            {
                iterator.next().onPause();
            }
        }
        super.onPause();
        SouGouApi.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        {
            Iterator<LLInterfaces.ILLActivityListener> iterator = handlers.iterator();
            while (iterator.hasNext())
            {
                iterator.next().onResume();
            }
        }
        SouGouApi.onResume();
    }

    @Override
    protected void onStop()
    {
        {
            Iterator<LLInterfaces.ILLActivityListener> iterator = handlers.iterator();
            while (iterator.hasNext())
            {
                iterator.next().onStop();
            }
        }

        // onStop also runs when another activity of this app covers this one; the process check
        // tells that case apart from the app leaving the screen.
        if (LLActivity.isBackgroundRunning(this)) {
            // app became background
            LLCustomDebug.logDebug(TAG, "isBackgroundRunning: " + true);
            // Remembered so that onRestart reports the return to the foreground once per
            // backgrounding.
            isBackground = true;
            // false means hidden; onRestart sends true when the app returns.
            callbackChangeVisibleState.OnCallback(false);
        }

        super.onStop();
    }

    @Override
    protected void onRestart() {
        // Only a stop that was judged a backgrounding is paired with a foreground report, so a
        // restart after one of the app's own activities covered this one sends nothing.
        if (isBackground)
        {
            LLCustomDebug.logDebug(TAG, "isBackgroundRunning: " + false);
            isBackground = false;
            // app became foreground
            callbackChangeVisibleState.OnCallback(true);
        }

        super.onRestart();
    }

    @Override
    public void onDestroy()
    {
        {
            Iterator<LLInterfaces.ILLActivityListener> iterator = handlers.iterator();
            while (iterator.hasNext())
            {
                iterator.next().onDestroy();
            }
        }
        // Cleared only after every listener got onDestroy, so none of them stays registered past
        // the activity.
        handlers.clear();

        super.onDestroy();
        SouGouApi.onDestroy();
    }

    public static LLActivity getSelfInstance() {
        return selfInstance;
    }

    public void AddHandler(LLInterfaces.ILLActivityListener handler)
    {
        handlers.add(handler);
    }
    /**
     * Stored in the same list, so an ActivityListener has to be an ILLActivityListener for this
     * call to compile.
     */
    public void AddHandler(ActivityListener handler)
    {
        handlers.add(handler);
    }

    public void RemoveHandler(LLInterfaces.ILLActivityListener handler)
    {
        // May be called from inside a callback: a dispatch in progress still reaches the removed
        // handler, because it walks the old snapshot.
        handlers.remove(handler);
    }

    /**
     * Returns false only when a process at IMPORTANCE_FOREGROUND lists this package. A missing
     * ActivityManager, a null process list or no match all count as background.
     */
    private static boolean isBackgroundRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
            if (infos == null) {
                return true;
            }

            for (ActivityManager.RunningAppProcessInfo appProcess : infos) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    if (appProcess.pkgList != null) {
                        for (String activeProcess : appProcess.pkgList) {
                            if (activeProcess.equals(context.getPackageName())) {
                                LLCustomDebug.logDebug(TAG, "isBackgroundRunning: " + false);
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    private void showToast(String toastText)
    {
        Toast.makeText(selfInstance, toastText, Toast.LENGTH_SHORT).show();
    }

    /**
     * Index of a button in the name and callback arrays given to showPopup, and also the dialog
     * slot that index fills.
     */
    static class LLButtonOnPopup{
        public static final int Positive = 0;
        public static final int Negative = 1;
        public static final int Neutral = 2;
    }

    void showPopup(String title, String message, boolean cancelable, String[] buttonsNames, ILLLibSetCallback[] buttonsCallback, boolean isBoldAcceptButton)
    {
        DialogInterface.OnClickListener dialogClickListener = getDialogClickListener(buttonsCallback);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(cancelable);
        if (message != null) {
            builder.setMessage(message);
        }
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }

        // Only indices 0 to 2 become buttons, so extra names are ignored, and a null or empty name
        // leaves its slot out.
        int buttonsCount = buttonsNames != null ? buttonsNames.length : 0;
        for (int i=0; i < buttonsCount; i++) {
            if (buttonsNames[i] == null || buttonsNames[i].isEmpty()) {
                continue;
            }
            switch (i)
            {
                case LLButtonOnPopup.Positive:
                    builder.setPositiveButton(buttonsNames[i], dialogClickListener);
                    break;
                case LLButtonOnPopup.Negative:
                    builder.setNegativeButton(buttonsNames[i], dialogClickListener);
                    break;
                case LLButtonOnPopup.Neutral:
                    builder.setNeutralButton(buttonsNames[i], dialogClickListener);
                    break;
            }
        }
        AlertDialog dialog = builder.create();
        // The dialog's buttons can be missing until it is shown, so the styling waits for onShow.
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow (DialogInterface dialog)
            {
                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                if (b != null) {
                    int style = isBoldAcceptButton ? Typeface.BOLD : Typeface.NORMAL;
                    // Clearing the transformation method keeps the label as written instead of the
                    // theme's capitalised form.
                    b.setTransformationMethod(null);
                    b.setTypeface(Typeface.DEFAULT, style);
                }
            }
        });
        dialog.show();
    }

    /**
     * Wraps each of the first three callbacks in its own proxy, using the same index rule as
     * showPopup, and returns one listener that routes a click by the dialog's button id. With a
     * null or shorter array, the remaining proxies get no callback.
     */
    private DialogInterface.OnClickListener getDialogClickListener(final ILLLibSetCallback[] allBtnCallbackFromUnity)
    {
        final BeldaVelCallbackProxy Pos = new BeldaVelCallbackProxy();
        final BeldaVelCallbackProxy Neut = new BeldaVelCallbackProxy();
        final BeldaVelCallbackProxy Neg = new BeldaVelCallbackProxy();

        int btnCallbackCount = allBtnCallbackFromUnity != null ? allBtnCallbackFromUnity.length : 0;

        for (int i=0; i < btnCallbackCount; i++)
        {
            switch (i)
            {
                case LLButtonOnPopup.Positive:
                    Pos.setCallback(allBtnCallbackFromUnity[i], BeldaVelCallbackProxy.HandlerMode.SaveThread);
                    break;
                case LLButtonOnPopup.Negative:
                    Neg.setCallback(allBtnCallbackFromUnity[i], BeldaVelCallbackProxy.HandlerMode.SaveThread);
                    break;
                case LLButtonOnPopup.Neutral:
                    Neut.setCallback(allBtnCallbackFromUnity[i], BeldaVelCallbackProxy.HandlerMode.SaveThread);
                    break;
            }
        }

        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // which holds the DialogInterface.BUTTON_ constants, not array indices, so they
                // are mapped back to the three proxies here.
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        LLCustomDebug.logDebug(TAG, "BUTTON_POSITIVE click");
                        Pos.OnCallback();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        LLCustomDebug.logDebug(TAG, "BUTTON_NEGATIVE click");
                        Neg.OnCallback();
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        LLCustomDebug.logDebug(TAG, "BUTTON_NEUTRAL click");
                        Neut.OnCallback();
                        break;
                }
            }
        };
    }

    /**
     * Compares the versions part by part between the dots: parts of digits as numbers, other parts
     * as strings; when all shared parts are equal, the version with more parts is newer. For
     * example, current "1.9" against online "1.10" returns true. When the online fetch fails it
     * falls back to the current version, so the result is false.
     */
    private boolean isNeedToUpdate()
    {
        // Splits on a literal dot; a version with no dot gives a single part.
        String[] current = getCurrentAppVersion().split("\\.");
        String[] online = getOnlineAppVersion().split("\\.");
        for (int i = 0; i < Math.min(current.length, online.length); i++) {
            // When both parts are digits, BigInteger compares them without overflow, so "9"
            // against "10" gives -1. Otherwise the comparison uses string order.
            int diff = current[i].matches("\\d+") && online[i].matches("\\d+")
                    ? new BigInteger(current[i]).compareTo(new BigInteger(online[i]))
                    : current[i].compareTo(online[i]);
            if (diff != 0) {
                // A lower current part means an update is needed, and a higher one returns false
                // at once.
                return diff < 0;
            }
        }
        // Equal shared parts: current "1.2" against online "1.2.1" has fewer parts and so needs an
        // update, while equal or more parts gives false.
        if (current.length < online.length) {
            return true;
        }

        return false;
    }

    private String getCurrentAppVersion()
    {
        // Returned when the package lookup throws; it is not cached, so a later call looks again.
        String version = "1.0";
        if (currentAppVersion.isEmpty()) {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pInfo.versionName;
                currentAppVersion = version;
            } catch (Exception e) {
                LLCustomDebug.logDebug(TAG, "Fail to get online current app version: " + e.getMessage());
                return version;
            }
        } else {
            version = currentAppVersion;
        }
        LLCustomDebug.logDebug(TAG, "Current version: " + version);

        return version;
    }

    private String getOnlineAppVersion()
    {
        String version = onlineAppVersion;
        // The fetch blocks the calling thread, with a 3000 ms timeout, and happens again on each
        // call until one succeeds.
        if (onlineAppVersion.isEmpty()) {
            try {
                // get app version from google play
                String packageName = getPackageName();
                Document doc = Jsoup.connect("https://play.google.com/store/apps/details?id=" + packageName + "&hl=en")
                        .timeout(3000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get();
                // Reads one element picked by its position in the page. If nothing matches,
                // first() gives null and the resulting exception goes to the catch below.
                version = doc.select("div.hAyfc:nth-child(4) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1)")
                        .first()
                        .ownText();

                onlineAppVersion = version;

            } catch (Exception e) {
                LLCustomDebug.logDebug(TAG, "Fail to get online app version: " + e.getMessage());
                // Falling back to the current version makes isNeedToUpdate compare a version with
                // itself and return false.
                return getCurrentAppVersion();
            }
        }
        LLCustomDebug.logDebug(TAG, "Online version: " + version);

        return version;
    }

    //******************
    //* STATIC METHODS *
    //******************

    public static void LLActivitySetDebugEnable(boolean isDebugEnable)
    {
        LLCustomDebug.setEnable(isDebugEnable);
    }

    /**
     * Needs onCreate to have run, because the proxy it fills is created there and replaced by
     * every later onCreate.
     */
    public static void LLActivitySetCallbackChangeVisibleState(final ILLLibSetCallback OnChangeVisibleStateCallback)
    {
        callbackChangeVisibleState.setCallback(OnChangeVisibleStateCallback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    public static void LLActivityShowToast(String toastText)
    {
        if (getSelfInstance() != null) {
            getSelfInstance().showToast(toastText);
        }
    }

    public static void LLActivityShowPopup(String title, String message, boolean cancelable, String[] buttonsNames, final ILLLibSetCallback OnClick_positiveButton, final ILLLibSetCallback OnClick_negativeButton, final ILLLibSetCallback OnClick_neutralButton, boolean isBoldAcceptButton)
    {
        if (getSelfInstance() != null) {
            // Order must match LLButtonOnPopup: positive, negative, neutral.
            ILLLibSetCallback[] buttonsCallback = new ILLLibSetCallback[] {OnClick_positiveButton, OnClick_negativeButton,OnClick_neutralButton};
            getSelfInstance().showPopup(title, message, cancelable, buttonsNames, buttonsCallback, isBoldAcceptButton);
        }
    }

    /**
     * Returns false while no activity exists; otherwise the first call may wait on the network
     * fetch.
     */
    public static boolean LLActivityIsNeedToUpdate() {
        if (getSelfInstance() != null) {
            return getSelfInstance().isNeedToUpdate();
        }
        return false;
    }

}
