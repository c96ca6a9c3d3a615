package com.taldevik.ace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.GameServer;

/**
 * Runs the app under Robolectric the way a device does: what a device supplies is set up, the
 * main looper runs in real time so that Handlers fire and AsyncTask results come back, and each
 * activity that the app starts is brought up from the intent it sent.
 */
public class AppRunner {

    private static GameServer server;

    /**
     * Sets what a device supplies: a device id, media info so that MediaPlayer.create works, and
     * the game server: the stand-in from stubs/server, started once per JVM on a free local port,
     * which the app's ace.server.url setting then names.
     */
    public static void setUpDevice() {
        if (server == null) {
            try {
                server = GameServer.start("127.0.0.1", 0);
            } catch (IOException e) {
                throw new AssertionError("could not start the stand-in server", e);
            }
            System.setProperty("ace.server.url", server.url());
        }
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Sounds last 10 minutes: under the shadow player each completion of a looping sound (the menu
        // music) restarts it with more playback events than before, which soon floods the looper.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Frames come every 16 ms of the looper's clock, as on a screen: the hand markers' endless
        // bounce would otherwise keep a looper step busy.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    /** Starts the app from the launcher, through Splash, into the main menu once it has loaded. */
    public static StartUp startToMainMenu() {
        setUpDevice();
        Splash splash = launch(Splash.class, new Intent(Intent.ACTION_MAIN));
        StartUp menu = waitForNext(splash, StartUp.class, 30000);
        runUntil("the main menu", 20000, menu::isDoneLoading);
        return menu;
    }

    /** Calls the stand-in server as another client does: POSTs data=JSON (if any) to a path under its base; returns the reply. */
    public static String post(String path, String json) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/" + path).openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json == null ? new byte[0] : ("data=" + URLEncoder.encode(json, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
        } catch (IOException e) {
            throw new AssertionError("could not call " + path, e);
        }
    }

    /** Runs the main looper in step with the wall clock for the given time. */
    public static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /** Runs the main looper in real time until the condition holds; fails after the timeout. */
    public static void runUntil(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            step();
        }
    }

    private static void step() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static final Map<Activity, ActivityController<?>> controllers = new IdentityHashMap<>();

    /** Starts an activity as the launcher does and brings it to the front. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /**
     * Brings up the activity that the given one started last, as the system would, and takes the
     * given one down when it has finished itself.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        ComponentName component = intent.getComponent();
        if (component == null || !component.getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " but got " + intent);
        }
        ActivityController<?> previous = controllers.get(from);
        previous.pause();
        T next = launch(expected, intent);
        previous.stop();
        if (from.isFinishing()) {
            previous.destroy();
            controllers.remove(from);
        }
        return next;
    }

    /** Takes down an activity that has finished itself and brings the one below it back. */
    public static void close(Activity finished, Activity below) {
        ActivityController<?> controller = controllers.remove(finished);
        controller.pause();
        controllers.get(below).restart().start().resume();
        controller.stop().destroy();
    }

    /** Runs until the activity started by the given one has been brought up, then returns it. */
    public static <T extends Activity> T waitForNext(Activity from, Class<T> expected, long timeoutMillis) {
        runUntil(expected.getSimpleName(), timeoutMillis, () -> shadowOf(from).peekNextStartedActivity() != null);
        return follow(from, expected);
    }

    /** The dialog shown last, if it is still showing. */
    public static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Writes a PNG of the activity, with the dialog it shows on top, to target/screens/NAME.png. */
    public static File picture(Activity activity, String name) {
        Bitmap bitmap = screen(activity);
        Dialog dialog = showingDialog();
        if (dialog != null && dialog.getWindow() != null) {
            View top = dialog.getWindow().getDecorView();
            drawAt(bitmap, top, (bitmap.getWidth() - top.getWidth()) / 2, (bitmap.getHeight() - top.getHeight()) / 2);
        }
        return save(bitmap, name);
    }

    /**
     * Takes down every activity still up, the one in front (resumed) first, as the system does when
     * the task goes: what the app does on its way out (leaving a table, dropping its singletons)
     * runs in that order, so the next test in the same JVM starts from the launcher again.
     */
    public static void closeAll() {
        java.util.List<Activity> open = new java.util.ArrayList<>(controllers.keySet());
        open.sort(java.util.Comparator.comparing(activity -> !activity.isResumed()));
        for (Activity activity : open) {
            ActivityController<?> controller = controllers.remove(activity);
            if (activity.isDestroyed()) {
                continue;
            }
            if (activity.isResumed()) {
                controller.pause();
            }
            controller.stop().destroy(); // stopping a stopped activity does nothing
        }
    }

    /**
     * Delivers to an activity the intent that it started last for its own class with
     * FLAG_ACTIVITY_SINGLE_TOP, as the system does for the activity in front (onNewIntent).
     * Returns false if it started no such intent.
     */
    public static boolean deliverNewIntent(Activity top) {
        Intent intent = shadowOf(top).peekNextStartedActivity();
        if (intent == null || intent.getComponent() == null || !intent.getComponent().getClassName().equals(top.getClass().getName())
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) {
            return false;
        }
        shadowOf(top).getNextStartedActivity();
        controllers.get(top).newIntent(intent);
        return true;
    }

    /** Writes a PNG of the activity with a popup window it shows drawn where the window sits, to target/screens/NAME.png. */
    public static File picture(Activity activity, android.widget.PopupWindow popup, String name) {
        Bitmap bitmap = screen(activity);
        View top = popup.getContentView().getRootView();
        android.view.WindowManager.LayoutParams params = (android.view.WindowManager.LayoutParams) top.getLayoutParams();
        int left = params.x, y = params.y;
        if ((params.gravity & android.view.Gravity.HORIZONTAL_GRAVITY_MASK) == android.view.Gravity.CENTER_HORIZONTAL) {
            left += (bitmap.getWidth() - top.getWidth()) / 2;
        }
        if ((params.gravity & android.view.Gravity.VERTICAL_GRAVITY_MASK) == android.view.Gravity.BOTTOM) {
            y = bitmap.getHeight() - top.getHeight() - y;
        } else if ((params.gravity & android.view.Gravity.VERTICAL_GRAVITY_MASK) == android.view.Gravity.CENTER_VERTICAL) {
            y += (bitmap.getHeight() - top.getHeight()) / 2;
        }
        drawAt(bitmap, top, left, y);
        return save(bitmap, name);
    }

    private static Bitmap screen(Activity activity) {
        View root = activity.getWindow().getDecorView();
        waitForFirstFrames(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Runs the looper (a few frames at most) until every animation in the tree has had its first
     * frame. The test runner's frames start an animation only if nothing else has: drawing a
     * picture before that frame would start it instead, and the runner would then drop it, so
     * that it never ends.
     */
    private static void waitForFirstFrames(View root) {
        for (int i = 0; i < 50 && startingAnimation(root); i++) {
            step();
        }
    }

    private static boolean startingAnimation(View view) {
        if (view.getAnimation() != null && view.getAnimation().getStartTime() == android.view.animation.Animation.START_ON_FIRST_FRAME) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (startingAnimation(((android.view.ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void drawAt(Bitmap bitmap, View view, int left, int top) {
        waitForFirstFrames(view);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(left, top);
        view.draw(canvas);
    }

    private static File save(Bitmap bitmap, String name) {
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError("could not write " + file, e);
        }
        return file;
    }
}
