/*
 * Launches the app the way the launcher does: it resolves the package's launch intent and builds
 * that activity. It then prints the activity's button labels, plus the alarms and services that
 * startup left behind. Finally it clicks each button in turn, checks that button i started
 * GlanceMain.screens[i], and builds that screen so a crash in its setup fails the test.
 */
package uk.co.lannovia.pebbleglance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Starts the app as the launcher does; the README's start command runs this and shows its output. */
@RunWith(RobolectricTestRunner.class)
public class GlanceMainStartTest {

    @Test
    public void launcherStartsMainScreenAndEachButtonOpensItsScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        // The class name comes from the manifest's launcher entry; asSubclass throws
        // ClassCastException if it is not an Activity.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(cls, launch).setup().get();

        System.out.println("== Main screen (" + cls.getSimpleName() + ")");
        // Every child of the content view's root layout is cast to Button, so any other kind of
        // child there fails the test.
        ViewGroup root = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++)
            System.out.println("  [" + ((Button) root.getChildAt(i)).getText() + "]");
        System.out.println("== Alarms set");
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Intervals print in whole minutes, e.g. 900000 ms / 60000 gives every 15 min; a one-shot
        // alarm has interval 0 and prints no every part.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
            System.out.println("  " + shadowOf(a.operation).getSavedIntent().getComponent().getShortClassName()
                    + " at " + new java.util.Date(a.getTriggerAtMs()) + (a.getIntervalMs() > 0 ? " every " + a.getIntervalMs() / 60000 + " min" : ""));
        System.out.println("== Services started");
        // getNextStartedService removes each intent it returns and gives null once none are left,
        // which ends the loop.
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; )
            System.out.println("  " + s.getComponent().getShortClassName());

        for (int i = 0; i < root.getChildCount(); i++) {
            root.getChildAt(i).performClick();
            // Taking the next started activity straight after each click pairs button i with the
            // one intent that click started.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(GlanceMain.screens[i].getName(), next.getComponent().getClassName());
            Robolectric.buildActivity(GlanceMain.screens[i].asSubclass(Activity.class), next).setup();
        }
    }
}
