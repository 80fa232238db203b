/*
 * Measures how long the app stays in the foreground by polling on the main thread, splitting that
 * time into sessions that are returned as a JSON array string. startTimer resets the current
 * session and schedules a repeating task. On each tick the task checks foreground state, adds the
 * interval in seconds to caculate_time, and closes the session when it reaches caculate_deltatime
 * or the app leaves the foreground. stopTimer cancels the task, saves the last session and
 * serializes the list, which is never cleared.
 */
package com.EvteVia;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class EvteVia
{

    // Class chứa thông tin về một phiên làm việc
    static class SessionData {
        long session_time;
        double caculate_time;
        @Override
        public String toString() {
            return "{\"session_time\":" + session_time + ", \"caculate_time\":" + caculate_time + "}";
        }
    }

    private List<SessionData> sessionsArray = new ArrayList<>();
    private SessionData nowSession = new SessionData();
    private Runnable runnable;
    private Handler handler;
    private Context context;
    private boolean isTimerRunning;
    /**
     * Starts true, so a first tick that finds the app in the foreground counts as no change and
     * keeps the session that startTimer began.
     */
    private boolean oldIsInForeground = true;
    /**
     * Seconds of foreground time after which a session is closed and a new one started; static, so
     * every instance shares it.
     */
    public static double caculate_deltatime = 30.0;
    
    public EvteVia(Context context)
    {
    	this.context = context;
        handler = new Handler(Looper.getMainLooper());
    }

    public static void setCaculate_deltatime(double deltaTime) {
        caculate_deltatime = deltaTime;
    }
    /**
     * Returns false when the process list is null; otherwise true only if a process named like the
     * package reports IMPORTANCE_FOREGROUND.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        if (appProcesses == null) {
            return false;
        }

        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
    public void saveNowSession()
    {
        // Sessions of one second or less are dropped; the copy keeps later resets from changing
        // the stored entry.
        if (nowSession.caculate_time>1)
        {
            SessionData one_session=new SessionData();
            one_session.session_time=nowSession.session_time;
            one_session.caculate_time=nowSession.caculate_time;
            sessionsArray.add(one_session);
        }
    }
    public void refreshNowSession() {
        nowSession.session_time=System.currentTimeMillis();
        nowSession.caculate_time=0;
    }

    public String convertSessionsToJSONString() {
        StringBuilder jsonString = new StringBuilder("[");
        int size = sessionsArray.size();
        for (int i = 0; i < size; i++) {
            jsonString.append(sessionsArray.get(i).toString());
            if (i < size - 1) {
                jsonString.append(", ");
            }
        }
        jsonString.append("]");
        return jsonString.toString();
    }

    public void startTimer(int delay_millisecond) {
        refreshNowSession();
        // Example: 1000 ms gives 1.0 s per tick, so with the default 30.0 a session closes after
        // 30 foreground ticks.
        final double deltaTime = delay_millisecond / 1000.0;
        isTimerRunning = true;
        runnable = new Runnable() {
            @Override
            public void run() {
                if (isTimerRunning) {
                    boolean isInForeground = isAppInForeground(context);
                    // Leaving the foreground saves the partial session; returning starts a fresh
                    // one with a new timestamp.
                    if (isInForeground!=oldIsInForeground){
                        oldIsInForeground=isInForeground;
                        if (isInForeground)
                            refreshNowSession();
                        else {
                            saveNowSession();
                            refreshNowSession();
                        }
                    }
                    if (isInForeground) {
                        nowSession.caculate_time += deltaTime;
                        if (nowSession.caculate_time >= caculate_deltatime) {
                            saveNowSession();
                            refreshNowSession();
                        }
                    }
                    // Reposts only while the flag is set, so clearing it ends the loop even if a
                    // tick is already queued.
                    handler.postDelayed(this, delay_millisecond);
                }
            }
        };
        handler.postDelayed(runnable, delay_millisecond);
    }
    public String stopTimer()
    {
    	isTimerRunning = false;
        handler.removeCallbacks(runnable);
        // Saves time counted since the last closed session before the list is serialized.
        saveNowSession();
        refreshNowSession();
        return convertSessionsToJSONString();
    }
}
