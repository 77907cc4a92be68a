// Stand-in for the ImageWatcher library's ImageWatcherHelper: shows pictures full-screen over an activity's
// content, starting at the clicked one, and closes them on back.
package com.github.ielse.imagewatcher;

import android.app.Activity;
import android.net.Uri;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

public class ImageWatcherHelper {
    private final Activity activity;
    private final ImageWatcher.Loader loader;
    private ImageWatcher watcher;

    private ImageWatcherHelper(Activity activity, ImageWatcher.Loader loader) {
        this.activity = activity;
        this.loader = loader;
    }

    public static ImageWatcherHelper with(Activity activity, ImageWatcher.Loader loader) {
        return new ImageWatcherHelper(activity, loader);
    }

    /** imageGroupList maps each picture's position in urlList to its view on screen. */
    public void show(ImageView clicked, SparseArray<ImageView> imageGroupList, List<Uri> urlList) {
        if (watcher == null) watcher = new ImageWatcher(activity, loader);
        if (watcher.getParent() == null) {
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(watcher,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        int index = imageGroupList.indexOfValue(clicked);
        watcher.show(urlList, index >= 0 ? imageGroupList.keyAt(index) : 0);
    }

    /** Closes the shown pictures; false when none were shown. */
    public boolean handleBackPressed() {
        return watcher != null && watcher.close();
    }
}
