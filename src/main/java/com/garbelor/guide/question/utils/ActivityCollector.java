/*
 * Keeps a process-wide, ordered registry of BaseActivity instances so other code can get the most
 * recently added one, check whether a screen class is open or any screen is active, and finish
 * them all at once. Entries leave only through remove or finishAll, so callers must pair each add
 * with a remove.
 */
package com.garbelor.guide.question.utils;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.garbelor.guide.question.BaseActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ActivityCollector {

    /**
     * Insertion order matters: obtainTop treats the last element as the top screen.
     */
    private static final List<BaseActivity> activities = new ArrayList<>();

    public static void add(@NonNull BaseActivity act){
        if(!activities.contains(act)){
            activities.add(act);
        }
    }

    public static void remove(@NonNull BaseActivity act){
        if(activities.contains(act)){
            activities.remove(act);
        }
    }

    public static BaseActivity obtainTop(){
        return activities.size() > 0 ? activities.get(activities.size() - 1) : null;
    }

    public static void finishAll(){
        Iterator<BaseActivity> i = activities.iterator();
        while(i.hasNext()){
            BaseActivity a = i.next();
            a.finish();
            // Removing through the iterator empties the list during the loop without a
            // ConcurrentModificationException.
            i.remove();
        }
    }

    public static boolean contains(Class<?> activityClazz){
        for(Activity activity : activities){
            // Matches on simple class name, so same-named classes in different packages count as a
            // match; activities already finishing are skipped.
            if(!activity.isFinishing() && activity.getClass().getSimpleName().equals(activityClazz.getSimpleName())){
                return true;
            }
        }
        return false;
    }

    public static boolean anyActive(){
        for(BaseActivity act : activities){
            if(act.isActive()){
                return true;
            }
        }
        return false;
    }
}
