/*
 * Drives an EvteVia tracker under Robolectric. The shadow ActivityManager's process list decides
 * whether the app counts as foreground. Idling the main looper moves the fake clock so the
 * tracker's posted ticks run, and then the JSON from stopTimer is printed.
 */
package com.EvteVia;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays the host app: 12 s in the foreground, 3 s in the background, 4 s back, then prints the JSON. */
@RunWith(RobolectricTestRunner.class)
public class EvteViaExample {
    @Test
    public void run() {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo own =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        own.importance = IMPORTANCE_FOREGROUND;
        var activityManager = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        var looper = shadowOf(Looper.getMainLooper());

        // Sets five-second chunks, so the first 12 s foreground stretch should split into 5, 5 and
        // 2, as the matching unit test expects.
        EvteVia.setCaculate_deltatime(5.0);
        EvteVia evteVia = new EvteVia(app);
        activityManager.setProcesses(List.of(own));
        evteVia.startTimer(1000);
        looper.idleFor(Duration.ofSeconds(12));
        // An empty process list makes the app read as background.
        activityManager.setProcesses(List.of());
        looper.idleFor(Duration.ofSeconds(3));
        activityManager.setProcesses(List.of(own));
        looper.idleFor(Duration.ofSeconds(4));
        System.out.println(evteVia.stopTimer());
    }
}
