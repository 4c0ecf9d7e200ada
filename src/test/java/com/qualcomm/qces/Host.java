package com.qualcomm.qces;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, shared by the start and the tests: resolves and launches
 * activities as Android does, serves pictures as a device's media provider does, and shows
 * frames (drawing the window runs the view animations).
 */
public final class Host {
    private static final int FRAME_MS = 16;
    private static final List<String> sMedia = new ArrayList<>();

    private Host() {
    }

    /** Launches the activity that the manifest resolves the intent to, up to resumed. */
    public static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(intent, 0);
            if (info == null) {
                throw new IllegalArgumentException("No activity for " + intent);
            }
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        // Frames come with the clock, as on a device, instead of running ahead of it.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(FRAME_MS));
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** A content URI whose MediaStore DATA column is the picture's path. */
    public static Uri publish(File picture) {
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        sMedia.add(picture.getPath());
        return Uri.parse("content://media/external/images/media/" + (sMedia.size() - 1));
    }

    /** Runs the main looper for ms of simulated time, a frame at a time. */
    public static void run(Activity activity, long ms) {
        for (long t = 0; t < ms; t += FRAME_MS) {
            frame(activity);
        }
    }

    /** Runs frames until done holds, giving worker threads real time too; false on timeout. */
    public static boolean runUntil(Activity activity, BooleanSupplier done, long maxMs)
            throws InterruptedException {
        for (long t = 0; t < maxMs && !done.getAsBoolean(); t += FRAME_MS) {
            frame(activity);
            Thread.sleep(2);
        }
        return done.getAsBoolean();
    }

    private static void frame(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
        screen(activity).recycle();
    }

    /** What the activity's window shows now. */
    public static Bitmap screen(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // What the window's renderer does before each frame: view animations draw at this time.
        Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
        if (attachInfo != null) {
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        }
        Bitmap b = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        return b;
    }

    /** Writes a PNG of the bitmap to file. */
    public static void save(Bitmap bitmap, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The media provider: each published picture's DATA column. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String order) {
            String path = sMedia.get(Integer.parseInt(uri.getLastPathSegment()));
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/*";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }
}
