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
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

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
    private static Bitmap sFrame;

    private Host() {
    }

    /** Launches the activity that the manifest resolves the intent to, up to resumed, as Android does. */
    public static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        if (info == null) {
            throw new IllegalArgumentException("No activity for " + intent);
        }
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        framesFollowTheClock();
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        run(controller.get(), 2 * FRAME_MS);
        return controller;
    }

    /** Frames come with the clock, as on a device, instead of running ahead of it. */
    public static void framesFollowTheClock() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(FRAME_MS));
    }

    /** What a rotation does: the activity saves its state and goes, a new one comes with it. */
    public static ActivityController<? extends Activity> rotate(
            ActivityController<? extends Activity> controller) {
        Bundle state = new Bundle();
        ReflectionHelpers.setField(controller.get(), "mChangingConfigurations", true);
        controller.saveInstanceState(state).pause().stop().destroy();
        ActivityController<? extends Activity> rotated =
                Robolectric.buildActivity(controller.get().getClass(), controller.getIntent()).setup(state);
        run(rotated.get(), 2 * FRAME_MS);
        return rotated;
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
            Thread.sleep(1);
        }
        return done.getAsBoolean();
    }

    private static void frame(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
        View decor = activity.getWindow().getDecorView();
        if (sFrame == null || sFrame.getWidth() != decor.getWidth() || sFrame.getHeight() != decor.getHeight()) {
            sFrame = screen(activity);
        }
        draw(decor, sFrame);
    }

    /** What the activity's window shows now. */
    public static Bitmap screen(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        draw(decor, b);
        return b;
    }

    private static void draw(View decor, Bitmap b) {
        // What the window's renderer does before each frame: view animations draw at this time.
        Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
        if (attachInfo != null) {
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        }
        decor.draw(new Canvas(b));
    }

    /** A PNG picture in colour bg with rectangles of colour fg, as a camera would leave one. */
    public static File picture(File dir, String name, int w, int h, int bg, int fg, Rect... objects)
            throws IOException {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(bg);
        Paint p = new Paint();
        p.setColor(fg);
        for (Rect object : objects) {
            c.drawRect(object, p);
        }
        File f = new File(dir, name);
        save(b, f);
        return f;
    }

    /** The bitmap that the image view with this id shows. */
    public static Bitmap shown(Activity activity, int id) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    /** Whether two colours look the same, but for a little noise. */
    public static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual)) < 30;
    }

    /** The album where saves go and the demo scenes lie. */
    public static File album() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "ObjectCloneRemove");
    }

    /** Where the image view shows the image's points, in its own coordinates. */
    public static float[] onScreen(ImageView view, float... imageXY) {
        float[] xy = imageXY.clone();
        view.getImageMatrix().mapPoints(xy);
        return xy;
    }

    /** Points every tenth of the way along the lines between the corners, as a finger reports. */
    public static float[] path(float... corners) {
        float[] xy = new float[(corners.length / 2 - 1) * 20 + 2];
        for (int i = 0; i + 2 < corners.length; i += 2) {
            for (int s = 0; s < 10; s++) {
                xy[i * 10 + 2 * s] = corners[i] + (corners[i + 2] - corners[i]) * s / 10;
                xy[i * 10 + 2 * s + 1] = corners[i + 1] + (corners[i + 3] - corners[i + 1]) * s / 10;
            }
        }
        xy[xy.length - 2] = corners[corners.length - 2];
        xy[xy.length - 1] = corners[corners.length - 1];
        return xy;
    }

    /** The user's finger down at the first point (view coordinates), through the rest, and up. */
    public static void stroke(Activity activity, View view, float... xy) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            touch(activity, view, down, action, xy[i], xy[i + 1]);
        }
    }

    /** Two fingers at the centre spread from span to span, as the user pinches. */
    public static void pinch(Activity activity, View view, float cx, float cy, float fromSpan,
            float toSpan) {
        long down = SystemClock.uptimeMillis();
        touch(activity, view, down, MotionEvent.ACTION_DOWN, cx - fromSpan / 2, cy);
        int steps = 10;
        for (int i = 0; i <= steps; i++) {
            float half = (fromSpan + (toSpan - fromSpan) * i / steps) / 2;
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            touch(activity, view, down, action, cx - half, cy, cx + half, cy);
            frame(activity);
        }
        float half = toSpan / 2;
        touch(activity, view, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx - half, cy, cx + half, cy);
        touch(activity, view, down, MotionEvent.ACTION_UP, cx - half, cy);
    }

    private static void touch(Activity activity, View view, long down, int action, float... xy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i] + at[0];
            coords[i].y = xy[2 * i + 1] + at[1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        activity.dispatchTouchEvent(e);
        e.recycle();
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
