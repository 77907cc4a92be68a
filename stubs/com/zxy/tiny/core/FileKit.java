// Stand-in for the Tiny library's FileKit: the directory compressed pictures are written to.
package com.zxy.tiny.core;

import android.content.Context;

import java.io.File;

public class FileKit {
    public static File getDefaultFileCompressDirectory() {
        File dir = new File(application().getCacheDir(), "tiny");
        dir.mkdirs();
        return dir;
    }

    /** The app never hands Tiny a Context, so the application is taken from the running process. */
    public static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
