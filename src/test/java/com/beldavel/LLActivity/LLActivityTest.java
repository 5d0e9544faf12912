/*
 * Tests LLActivity under Robolectric. Each test launches it from the app's launcher intent, then
 * either drives the lifecycle through the ActivityController or calls the static entry points the
 * game's scripts use. It reads the outcome from shadows of the log, toast, dialog and
 * ActivityManager. Listeners and callbacks are the two recording classes below, so an assertion
 * compares the exact list of events or values one of them got. Calls that queue work on the main
 * Looper are followed by idling it, so that work has run before the check.
 */
package com.beldavel.LLActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.beldavel.LLActivity.util.ActivityListener;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.beldavel.LLActivity.util.LLInterfaces;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LLActivityTest
{
    /**
     * Kept so a test can move the same activity through more lifecycle steps after setup.
     */
    private ActivityController<LLActivity> controller;
    private LLActivity activity;

    /** Records each event it gets and answers onActivityResult with consume. */
    static class Recorder implements ActivityListener
    {
        final List<String> events = new ArrayList<String>();
        final boolean consume;

        Recorder(boolean consume) { this.consume = consume; }

        @Override public boolean onActivityResult(int requestCode, int resultCode, Intent data)
        {
            events.add("result " + requestCode);
            return consume;
        }
        @Override public void onPause() { events.add("pause"); }
        @Override public void onResume() { events.add("resume"); }
        @Override public void onStop() { events.add("stop"); }
        @Override public void onDestroy() { events.add("destroy"); }
    }

    /** Records each value the game's callback gets: "call" for no value. */
    public static class Callback implements ILLLibSetCallback
    {
        public final List<Object> got = new ArrayList<Object>();

        @Override public void OnCallback() { got.add("call"); }
        @Override public void OnCallback(boolean value) { got.add(value); }
        @Override public void OnCallback(int value) { got.add(value); }
    }

    @Before
    public void launch()
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() runs create, start and resume, so listeners added later in a test see none of
        // those steps.
        controller = Robolectric.buildActivity(LLActivity.class, launcher).setup();
        activity = controller.get();
    }

    @Test
    public void startsAsLauncherAndHandsItselfToTheStandIns()
    {
        assertEquals("com.valtetra.escapetheprison", activity.getPackageName());
        assertEquals(LLActivity.class.getName(), activity.getIntent().getComponent().getClassName());
        // getSelfInstance must return the very object the controller built.
        assertSame(activity, LLActivity.getSelfInstance());
        // Each of these three tags must have, as its first line, a creation message that prints
        // this activity itself.
        assertEquals("onActivityCreate " + activity, ShadowLog.getLogsForTag("GameApi").get(0).msg);
        assertEquals("onCreate " + activity, ShadowLog.getLogsForTag("RewardManager").get(0).msg);
        assertEquals("onCreate " + activity, ShadowLog.getLogsForTag("SouGouApi").get(0).msg);
    }

    @Test
    public void lifecycleReachesRegisteredListenersOnly()
    {
        Recorder first = new Recorder(false);
        Recorder second = new Recorder(false);
        Recorder removed = new Recorder(false);
        // Removes itself from inside its own onPause. This checks that a listener leaving during
        // dispatch neither throws nor makes the others miss that event or later ones.
        final Recorder leavesOnPause = new Recorder(false) {
            @Override public void onPause() { super.onPause(); activity.RemoveHandler(this); }
        };
        activity.AddHandler(leavesOnPause);
        // The cast picks the ILLActivityListener overload of AddHandler, while second goes through
        // the ActivityListener one; both must land in the same list.
        activity.AddHandler((LLInterfaces.ILLActivityListener) first);
        activity.AddHandler(second);
        activity.AddHandler(removed);
        // A handler added and then removed before any event must get nothing.
        activity.RemoveHandler(removed);

        // From the resumed state this gives five events: pause, resume, pause, stop, destroy.
        controller.pause().resume().pause().stop().destroy();

        List<String> all = Arrays.asList("pause", "resume", "pause", "stop", "destroy");
        assertEquals(all, first.events);
        assertEquals(all, second.events);
        assertEquals(Collections.emptyList(), removed.events);
        // Only the first pause reached it, because it left right then.
        assertEquals(Arrays.asList("pause"), leavesOnPause.events);

        // onDestroy emptied the list
        activity.onActivityResult(1, 0, null);
        // first still holds just its five events, so the result reached no listener.
        assertEquals(all, first.events);
    }

    @Test
    public void activityResultStopsAtTheFirstConsumerUnlessCode5000()
    {
        // consumer returns true and later returns false; consumer is first in the list, so for an
        // ordinary code later never sees the result.
        Recorder consumer = new Recorder(true);
        Recorder later = new Recorder(false);
        activity.AddHandler(consumer);
        activity.AddHandler(later);

        activity.onActivityResult(7, 0, null);
        assertEquals(Arrays.asList("result 7"), consumer.events);
        assertEquals(Collections.emptyList(), later.events);

        // Code 5000 is handed on even after a listener consumes it, so later gets it here.
        activity.onActivityResult(5000, 0, null);
        assertEquals(Arrays.asList("result 5000"), later.events);

        Recorder passing = new Recorder(false);
        // With the consumer gone nothing returns true, so code 8 reaches both later and the newly
        // added passing.
        activity.RemoveHandler(consumer);
        activity.AddHandler(passing);
        activity.onActivityResult(8, 0, null);
        assertEquals(Arrays.asList("result 5000", "result 8"), later.events);
        assertEquals(Arrays.asList("result 8"), passing.events);
    }

    /**
     * Makes the ActivityManager report one running process with the given importance, whose
     * package list holds only this app, so the activity's importance check reads this value.
     */
    private void setProcesses(int importance)
    {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.importance = importance;
        info.pkgList = new String[] {activity.getPackageName()};
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(info));
    }

    @Test
    public void visibilityCallbackGetsFalseOnHiddenStopAndTrueOnNextRestart()
    {
        Callback cb = new Callback();
        LLActivity.LLActivitySetCallbackChangeVisibleState(cb);

        // With background importance, no foreground process lists the package. Stopping therefore
        // counts as going to the background and the callback gets false; the restart that follows
        // reports true.
        setProcesses(ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
        controller.pause().stop();
        assertEquals(Arrays.asList((Object) false), cb.got);
        controller.restart().start().resume();
        assertEquals(Arrays.asList((Object) false, true), cb.got);
    }

    @Test
    public void visibilityCallbackStaysQuietWhileAForegroundProcessListsThePackage()
    {
        Callback cb = new Callback();
        LLActivity.LLActivitySetCallbackChangeVisibleState(cb);

        setProcesses(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // A foreground process listing the package makes the stop count as still visible, so
        // neither the stop nor the restart reports anything.
        controller.pause().stop().restart().start().resume();
        assertEquals(Collections.emptyList(), cb.got);
    }

    @Test
    public void callbackRunsOnTheThreadThatSetIt() throws Exception
    {
        final Callback cb = new Callback();
        final BeldaVelCallbackProxy proxy = new BeldaVelCallbackProxy();
        // Robolectric runs the test body on the main Looper's thread, so SaveThread stores a
        // Handler for that Looper.
        proxy.setCallback(cb, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        Thread worker = new Thread(new Runnable() {
            @Override public void run() { proxy.OnCallback(7); }
        });
        // The worker is not the saved thread, so OnCallback(7) is posted rather than run, and
        // nothing arrives until the main Looper is idled.
        worker.start();
        worker.join();
        assertEquals(Collections.emptyList(), cb.got);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList((Object) 7), cb.got);
    }

    @Test
    public void debugSwitchTurnsLogLinesOnAndOff()
    {
        LLActivity.LLActivitySetDebugEnable(true);
        // With logging on, each onActivityResult writes one line under tag LLActivity that gives
        // its three arguments.
        activity.onActivityResult(3, 0, null);
        assertEquals("onActivityResult(3,0,null)", ShadowLog.getLogsForTag("LLActivity").get(0).msg);

        LLActivity.LLActivitySetDebugEnable(false);
        // Once the switch is off, this call adds no line, so the count stays at one.
        activity.onActivityResult(4, 0, null);
        assertEquals(1, ShadowLog.getLogsForTag("LLActivity").size());
    }

    @Test
    public void toastShowsTheText()
    {
        LLActivity.LLActivityShowToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // The toast must use the short duration.
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    /**
     * Every popup here gets the same title and message. The main Looper is idled so that a show
     * queued there has happened before the latest dialog is fetched.
     */
    private AlertDialog showPopup(String[] names, Callback pos, Callback neg, Callback neu, boolean bold)
    {
        LLActivity.LLActivityShowPopup("Title", "Message", true, names, pos, neg, neu, bold);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * A missing button and one that is not VISIBLE both count as not shown.
     */
    private static boolean shown(Button button)
    {
        return button != null && button.getVisibility() == View.VISIBLE;
    }

    @Test
    public void popupShowsNamedButtonsAndEachClickCallsItsCallback()
    {
        Callback pos = new Callback();
        Callback neg = new Callback();
        Callback neu = new Callback();
        // Names go to the positive, negative and neutral buttons in that order; bold true sets the
        // positive button's typeface to bold.
        AlertDialog dialog = showPopup(new String[] {"OK", "No", "Later"}, pos, neg, neu, true);
        assertTrue(dialog.isShowing());
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals(Typeface.BOLD, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getTypeface().getStyle());

        // A click must reach only its own callback, through the no-value form, which records call.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList((Object) "call"), neg.got);
        assertTrue(pos.got.isEmpty() && neu.got.isEmpty());

        // The same three recorders are reused across dialogs, so each list's single entry shows
        // that only its own button fired on each dialog.
        dialog = showPopup(new String[] {"OK", "No", "Later"}, pos, neg, neu, false);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList((Object) "call"), neu.got);

        dialog = showPopup(new String[] {"OK", "No", "Later"}, pos, neg, neu, false);
        // bold false leaves the positive button in the normal style.
        assertEquals(Typeface.NORMAL, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getTypeface().getStyle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList((Object) "call"), pos.got);
    }

    @Test
    public void popupSkipsNullAndEmptyNames()
    {
        // An empty name and a null name each leave their button out, while Later still takes the
        // neutral slot; all three callbacks are null.
        AlertDialog dialog = showPopup(new String[] {"", null, "Later"}, null, null, null, true);
        assertTrue(dialog.isShowing());
        assertFalse(shown(dialog.getButton(DialogInterface.BUTTON_POSITIVE)));
        assertFalse(shown(dialog.getButton(DialogInterface.BUTTON_NEGATIVE)));
        assertTrue(shown(dialog.getButton(DialogInterface.BUTTON_NEUTRAL)));
        // a button with no callback does nothing when clicked
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A null names array still shows the dialog, with no neutral button.
        dialog = showPopup(null, null, null, null, false);
        assertTrue(dialog.isShowing());
        assertFalse(shown(dialog.getButton(DialogInterface.BUTTON_NEUTRAL)));
    }

    @Test
    public void updateCheckIsFalseWhenTheStorePageCannotBeFetched()
    {
        // The test has no network, so fetching the store page fails and the check answers false
        // rather than throwing.
        assertFalse(LLActivity.LLActivityIsNeedToUpdate());
        // a failed fetch is not kept, so the next check fetches again
        assertEquals("", activity.onlineAppVersion);
    }

    @Test
    public void updateCheckComparesTheManifestVersionWithTheStoreVersion()
    {
        // Both version fields are visible to the test. Against the version read at launch, a store
        // version of 1.2 is newer and 1.1 is not, so an equal version asks for no update.
        activity.onlineAppVersion = "1.2";
        assertTrue(LLActivity.LLActivityIsNeedToUpdate());
        activity.onlineAppVersion = "1.1";
        assertFalse(LLActivity.LLActivityIsNeedToUpdate());
        // parts compare as numbers: 1.10 is newer than 1.9
        activity.currentAppVersion = "1.9";
        activity.onlineAppVersion = "1.10";
        assertTrue(LLActivity.LLActivityIsNeedToUpdate());
        // Reversed, the second part compares 10 against 9, so the installed version is newer and
        // no update is needed.
        activity.currentAppVersion = "1.10";
        activity.onlineAppVersion = "1.9";
        assertFalse(LLActivity.LLActivityIsNeedToUpdate());
    }
}
