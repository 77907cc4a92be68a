// Stand-in for the Baidu cloud player sample's FullScreenUtils: shows and hides the system bars over the player.
package com.android.travelorange.baiduvideoplayer;

import android.app.Activity;
import android.view.View;

public class FullScreenUtils {
    public static void showHideBar(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    public static void hideHideBar(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
