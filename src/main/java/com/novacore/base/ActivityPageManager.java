/*
 * Keeps one synchronized, process-wide list of activities, which screens add and remove themselves
 * from, so finishAllActivity can finish every one still tracked and then empty the list.
 */
package com.novacore.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's open screens, so that all can be closed at exit.
 */
public class ActivityPageManager {
    private static final ActivityPageManager instance = new ActivityPageManager();
    private final List<Activity> activities = new ArrayList<Activity>();

    public static ActivityPageManager getInstance() {
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public synchronized void finishAllActivity() {
        // Loops over a copy, so a removeActivity call made on this thread during finish() cannot
        // break the iteration.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            if (!activity.isFinishing()) activity.finish();
        }
        activities.clear();
    }
}
