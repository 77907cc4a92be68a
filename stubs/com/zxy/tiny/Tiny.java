// Stand-in for the Tiny library's Tiny: compresses a picture (a Uri, a File or a Bitmap) off the main thread
// into a JPEG of at most 1280 px on its longer side in FileKit's directory, and calls back with its path.
package com.zxy.tiny;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zxy.tiny.callback.FileCallback;
import com.zxy.tiny.core.FileKit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Tiny {
    private static final Tiny INSTANCE = new Tiny();
    private static final int MAX_SIDE = 1280;
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static Tiny getInstance() {
        return INSTANCE;
    }

    public Job source(Uri uri) {
        return new Job(uri);
    }

    public Job source(File file) {
        return new Job(Uri.fromFile(file));
    }

    public Job source(Bitmap bitmap) {
        return new Job(bitmap);
    }

    public void clearCompressDirectory() {
        File[] files = FileKit.getDefaultFileCompressDirectory().listFiles();
        for (int i = 0; files != null && i < files.length; i++) files[i].delete();
    }

    /** One picture to compress. */
    public class Job {
        private final Object source;

        private Job(Object source) {
            this.source = source;
        }

        /**
         * Gives back the same job and takes no options, so every picture gets this stub's fixed
         * size and quality, whereas Tiny's asFile gives an engine that also accepts compress
         * options.
         */
        public Job asFile() {
            return this;
        }

        public void compress(final FileCallback callback) {
            executor.execute(() -> {
                try {
                    final String path = write(source instanceof Bitmap ? (Bitmap) source : decode((Uri) source));
                    main.post(() -> callback.callback(true, path, null));
                } catch (final Exception e) {
                    main.post(() -> callback.callback(false, null, e));
                }
            });
        }
    }

    private static InputStream open(Uri uri) throws IOException {
        return "content".equals(uri.getScheme()) ? FileKit.application().getContentResolver().openInputStream(uri)
                : new FileInputStream(uri.getPath());
    }

    private static Bitmap decode(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = open(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2 * MAX_SIDE) options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        try (InputStream in = open(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            if (bitmap == null) throw new IOException("not a picture: " + uri);
            return bitmap;
        }
    }

    private static String write(Bitmap bitmap) throws IOException {
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap scaled = scale < 1f ? Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true) : bitmap;
        File out = new File(FileKit.getDefaultFileCompressDirectory(), System.currentTimeMillis() + "-" + System.nanoTime() + ".jpg");
        try (OutputStream os = new FileOutputStream(out)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 75, os);
        }
        return out.getAbsolutePath();
    }
}
