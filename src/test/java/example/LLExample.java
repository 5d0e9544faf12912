/*
 * Runs the whole interface once as a single Robolectric test, in the order a game would: launch,
 * debug switch, lifecycle listener and activity result, visibility callback, toast, popup, update
 * check, the AppsFlyer calls and finally destroy. Before each step it prints a heading. showLog
 * then prints the new lines under the project's tags, so each section of output shows what the
 * preceding calls wrote. It asserts nothing; the printed lines are the result.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.ActivityListener;
import com.beldavel.LLAppsflyerManager.LLAppsflyerManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric plays Android, which launches LLActivity from the manifest, and this
 * class plays the game's scripts, which call the static methods. It prints what each call shows
 * or returns. Run it with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class LLExample
{
    /** The game's callback: prints what it gets. */
    static ILLLibSetCallback callback(final String name)
    {
        // Each form prints the name, and the boolean and int forms also print the value, so the
        // output shows which of the three forms a caller used.
        return new ILLLibSetCallback() {
            @Override public void OnCallback() { System.out.println("  callback " + name + "()"); }
            @Override public void OnCallback(boolean value) { System.out.println("  callback " + name + "(" + value + ")"); }
            @Override public void OnCallback(int value) { System.out.println("  callback " + name + "(" + value + ")"); }
        };
    }

    /**
     * Runs the work queued on the main Looper, which the popup and its button callbacks wait for.
     */
    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Index of the first log line not yet looked at. It only grows, so each line is considered
     * once, even when its tag is skipped.
     */
    private int logShown = 0;

    /**
     * Lines under other tags, such as the framework's, are passed over.
     */
    private static final List<String> TAGS = Arrays.asList(
            "GameApi", "RewardManager", "SouGouApi", "LLActivity", "LLAppsflyerManager", "AppsFlyer");

    /** Prints the Android log lines that the project and its stand-ins wrote since the last call. */
    void showLog()
    {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // ShadowLog.getLogs() holds every line of the run, so the loop starts where the previous
        // call stopped.
        for (; logShown < logs.size(); logShown++) {
            ShadowLog.LogItem item = logs.get(logShown);
            if (TAGS.contains(item.tag)) {
                System.out.println("  log " + item.tag + ": " + item.msg);
            }
        }
    }

    @Test
    public void run()
    {
        System.out.println("start the game's activity");
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<LLActivity> controller = Robolectric.buildActivity(LLActivity.class, launcher).setup();
        LLActivity activity = controller.get();
        // Shows the class that the launcher intent names and whether the static instance is the
        // launched activity.
        System.out.println("  launched " + launcher.getComponent().getClassName() + ", getSelfInstance() is it: " + (LLActivity.getSelfInstance() == activity));

        showLog();
        System.out.println("debug log switch on");
        // From here on, the activity's own debug lines appear under tag LLActivity.
        LLActivity.LLActivitySetDebugEnable(true);

        showLog();
        System.out.println("lifecycle hand-on, activity results");
        // This listener consumes every result, so a listener added after it would never see one.
        ActivityListener listener = new ActivityListener() {
            @Override public boolean onActivityResult(int requestCode, int resultCode, Intent data)
            {
                System.out.println("  listener onActivityResult(" + requestCode + ") -> consumed");
                return true;
            }
            @Override public void onPause() { System.out.println("  listener onPause"); }
            @Override public void onResume() { System.out.println("  listener onResume"); }
            @Override public void onStop() { System.out.println("  listener onStop"); }
            @Override public void onDestroy() { System.out.println("  listener onDestroy"); }
        };
        activity.AddHandler(listener);
        // A pause and a resume show the listener getting both events.
        controller.pause().resume();
        Intent request = new Intent("example.PICK");
        // receiveResult delivers RESULT_OK for request code 42 to the activity's onActivityResult,
        // which hands it to the listener.
        activity.startActivityForResult(request, 42);
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, new Intent());

        showLog();
        System.out.println("visibility callback: no foreground process lists the package, then back");
        LLActivity.LLActivitySetCallbackChangeVisibleState(callback("visible"));
        // An empty process list means no foreground process lists the package, so the stop reports
        // false to the visibility callback and the return reports true.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        controller.pause().stop().restart().start().resume();

        showLog();
        System.out.println("toast");
        LLActivity.LLActivityShowToast("Hello from the game");
        System.out.println("  toast shows: " + ShadowToast.getTextOfLatestToast());

        showLog();
        System.out.println("popup");
        // The null second name leaves the negative button out; the positive Yes is bold because
        // the last argument is true.
        LLActivity.LLActivityShowPopup("Quit?", "Leave the prison for now?", true, new String[] {"Yes", null, "Later"},
                callback("positive"), callback("negative"), callback("neutral"), true);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("  dialog showing: " + dialog.isShowing() + ", positive \"" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()
                + "\" bold: " + (dialog.getButton(DialogInterface.BUTTON_POSITIVE).getTypeface().getStyle() == android.graphics.Typeface.BOLD)
                + ", neutral \"" + dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText() + "\"");
        // Clicking Later runs the neutral callback once the Looper is idled.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();

        showLog();
        System.out.println("update check (no network here: the store page can't be fetched)");
        // Without network the store page can't be fetched, so this prints false.
        System.out.println("  LLActivityIsNeedToUpdate() = " + LLActivity.LLActivityIsNeedToUpdate());

        showLog();
        System.out.println("consent, AppsFlyer start");
        // Consent comes before init, so init turns tracking on and Android ID collection on, and
        // the non-empty key makes the init callback print 1.
        LLAppsflyerManager.LLAppsflyerSetUserConsent(true);
        LLAppsflyerManager.LLAppsflyerInit("exampleDevKey", true, callback("appsflyerInit"));

        showLog();
        System.out.println("rich event");
        // The count 2 pairs level with 4 and stars with 3.
        LLAppsflyerManager.LLAppsflyerLogRichEvent("level_complete", 2, new String[] {"level", "stars"}, new String[] {"4", "3"});

        showLog();
        System.out.println("purchase");
        // The SDK line lists 1.99 as the price and USD as the currency.
        LLAppsflyerManager.LLAppsflyerLogPurchase("publicKey", "signature", "{\"productId\":\"keys_pack\"}", "USD", "1.99");

        showLog();
        System.out.println("cross-promo click");
        LLAppsflyerManager.LLAppsflyerTrackCrossPromoClick("com.example.othergame", "crosspromo", new String[] {"place"}, new String[] {"menu"});
        // The started intent is a view of the market page for com.example.othergame.
        System.out.println("  opened: " + shadowOf(activity).getNextStartedActivity());

        showLog();
        System.out.println("cross-promo shown");
        LLAppsflyerManager.LLApp("com.example.othergame", "crosspromo");

        showLog();
        System.out.println("user id: " + LLAppsflyerManager.LLAppsflyerGetUserID());
        // Nothing has handed conversion data to the listener, so the campaign name prints null.
        System.out.println("campaign name (no conversion data yet): " + LLAppsflyerManager.LLAppsflyerGetCampaignName());

        showLog();
        System.out.println("lifecycle hand-on: destroy");
        // The listener prints pause, stop and destroy, and after onDestroy the list is empty.
        controller.pause().stop().destroy();
        showLog();
    }
}
