/*
 * Checks EvteVia's session tracking by swapping the shadow ActivityManager's process list to fake
 * foreground or background, and by idling the main looper to move the fake clock. Each scenario
 * starts a timer and runs its phases through run. It then turns the JSON array from stopTimer into
 * its caculate_time values in order and compares them. The chunk length is static, so every
 * instance shares it, and it is put back after each test.
 */
package com.EvteVia;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

@RunWith(RobolectricTestRunner.class)
public class EvteViaTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowActivityManager activityManager =
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));

    @After
    public void resetDeltatime() {
        // Without this reset, a 5 s setting would leak into later tests;
        // foregroundTimeIsCutIntoChunks expects 30 s pieces before it sets anything.
        EvteVia.setCaculate_deltatime(30.0);
    }

    private ActivityManager.RunningAppProcessInfo process(String name, int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name, 1, null);
        info.importance = importance;
        return info;
    }

    /**
     * Seconds become whole milliseconds by truncation, so 32.5 gives 32500 ms; the process list is
     * replaced, not appended to.
     */
    private void run(boolean foreground, double seconds) {
        activityManager.setProcesses(foreground
                ? List.of(process(app.getPackageName(), IMPORTANCE_FOREGROUND)) : List.of());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    /**
     * Throws JSONException if the text is not an array or an entry lacks caculate_time.
     */
    private static List<Double> caculateTimes(String json) throws Exception {
        JSONArray sessions = new JSONArray(json);
        List<Double> times = new ArrayList<>();
        for (int i = 0; i < sessions.length(); i++) {
            times.add(sessions.getJSONObject(i).getDouble("caculate_time"));
        }
        return times;
    }

    @Test
    public void foregroundTimeIsCutIntoChunks() throws Exception {
        EvteVia evteVia = new EvteVia(app);
        evteVia.startTimer(500);
        // 32.5 s with 30 s chunks leaves 30.0 plus a 2.5 remainder.
        run(true, 32.5);
        assertEquals(List.of(30.0, 2.5), caculateTimes(evteVia.stopTimer()));

        EvteVia.setCaculate_deltatime(5.0);
        evteVia = new EvteVia(app);
        evteVia.startTimer(1000);
        run(true, 12);
        assertEquals(List.of(5.0, 5.0, 2.0), caculateTimes(evteVia.stopTimer()));
    }

    @Test
    public void backgroundClosesTheSessionAndShortOnesAreDropped() throws Exception {
        EvteVia.setCaculate_deltatime(5.0);
        EvteVia evteVia = new EvteVia(app);
        evteVia.startTimer(1000);
        run(true, 12);
        // Background time adds nothing, so the result matches the pure 12 s case.
        run(false, 3);
        assertEquals(List.of(5.0, 5.0, 2.0), caculateTimes(evteVia.stopTimer()));

        evteVia = new EvteVia(app);
        evteVia.startTimer(1000);
        // Foreground stretches here last 3, 1 and 2 s, and the 1 s one is expected to vanish from
        // the result.
        run(true, 3);
        run(false, 1);
        run(true, 1);
        run(false, 1);
        run(true, 2);
        assertEquals(List.of(3.0, 2.0), caculateTimes(evteVia.stopTimer()));
    }

    @Test
    public void stopTimerStopsTicksAndReturnsEverythingGathered() throws Exception {
        // A tracker that never started returns an empty array.
        assertEquals("[]", new EvteVia(app).stopTimer());

        EvteVia evteVia = new EvteVia(app);
        evteVia.startTimer(1000);
        run(true, 3);
        assertEquals(List.of(3.0), caculateTimes(evteVia.stopTimer()));
        // Time after stopTimer is not counted, while restarting keeps the earlier 3.0 and appends
        // to it; a second stop returns the same list again.
        run(true, 5);
        evteVia.startTimer(1000);
        run(true, 2);
        assertEquals(List.of(3.0, 2.0), caculateTimes(evteVia.stopTimer()));
        assertEquals(List.of(3.0, 2.0), caculateTimes(evteVia.stopTimer()));
    }

    @Test
    public void isAppInForegroundOnlyForOwnForegroundProcess() {
        // Only the app's own package at IMPORTANCE_FOREGROUND counts; another package, VISIBLE
        // importance or no processes all read as false.
        activityManager.setProcesses(List.of(process(app.getPackageName(), IMPORTANCE_FOREGROUND)));
        assertTrue(EvteVia.isAppInForeground(app));
        activityManager.setProcesses(List.of(process("other.app", IMPORTANCE_FOREGROUND)));
        assertFalse(EvteVia.isAppInForeground(app));
        activityManager.setProcesses(List.of(process(app.getPackageName(), IMPORTANCE_VISIBLE)));
        assertFalse(EvteVia.isAppInForeground(app));
        activityManager.setProcesses(List.of());
        assertFalse(EvteVia.isAppInForeground(app));
    }
}
