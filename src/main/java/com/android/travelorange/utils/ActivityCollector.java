/*
 * Keeps a static, ordered list of BaseActivity instances without duplicates, treating the last one
 * added as the top. Activities must add and remove themselves. finishAll finishes every listed
 * activity and empties the list, and the query methods scan it in order.
 */
package com.android.travelorange.utils;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.android.travelorange.BaseActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ActivityCollector {

    public static final List<BaseActivity> activities = new ArrayList<>();

    public static void add(@NonNull BaseActivity act) {
        if (!activities.contains(act)) {
            activities.add(act);
        }
    }

    public static void remove(@NonNull BaseActivity act) {
        if (activities.contains(act)) {
            activities.remove(act);
        }
    }

    public static BaseActivity obtainTop(){
        // Returns null when the list is empty.
        return activities.size() > 0 ? activities.get(activities.size()-1) : null;
    }

    public static void finishAll() {
        Iterator<BaseActivity> iterator = activities.iterator();
        while (iterator.hasNext()) {
            BaseActivity activity = iterator.next();
            activity.finish();
            // Removing through the iterator lets the list shrink during the loop without a
            // ConcurrentModificationException.
            iterator.remove();
        }
    }

    /**
     * 判断指定的Activity是否已启动
     * @param activityClazz 目标Activity
     */
    public static boolean contains(Class<?> activityClazz){
        // Matches by simple class name only, so two classes with the same simple name in different
        // packages count as a match. Activities that are already finishing are skipped.
        for (Activity activity : activities){
            if (!activity.isFinishing()
                    && activity.getClass().getSimpleName().equals(activityClazz.getSimpleName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean anyActive(){
        for (BaseActivity activity : activities) {
            if (activity.isActive()) {
                return true;
            }
        }
        return false;
    }
}
