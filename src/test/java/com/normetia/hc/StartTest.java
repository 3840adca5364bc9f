/*
 * Checks where the app lands after launch. The launcher activity is found from the manifest's
 * MAIN/LAUNCHER entry, started, and given 1.2 s of main-looper time, and the next activity started
 * must be RegisterActivity.
 */
package com.normetia.hc;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the launcher that the manifest names, run as Android would, and where it lands.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherLandsOnItsFirstScreen() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first matching activity is taken as the launcher.
        ActivityInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0).activityInfo;
        Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(android.app.Activity.class), launch).setup();
        // Advances the looper clock so posts delayed by up to 1200 ms run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        // This is null if nothing was started, and the test then fails on getComponent.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("Started " + launcher.name + ", landed on " + next.getComponent().getClassName());
        assertEquals("com.normetia.hc.activity.RegisterActivity", next.getComponent().getClassName());
    }
}
