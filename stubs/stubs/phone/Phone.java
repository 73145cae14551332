// Stands in for the person holding the phone, with Robolectric as the phone's host: it opens the
// app's launcher activity, follows every activity the app starts or finishes, and does what the
// commands read from standard input say (one a line), printing and picturing the screen after each.
package stubs.phone;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsSeekBar;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.media.Camera;
import stubs.media.Gallery;
import stubs.sites.VideoSitesServer;

import static org.robolectric.Shadows.shadowOf;

public final class Phone {

    /** A command's own time on the clock, enough for a tap's click and a frame or two. */
    private static final int SETTLE_MILLISECONDS = 100;

    private static final int STEP_MILLISECONDS = 10;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        JUnitCore core = new JUnitCore();
        org.junit.runner.Result result = core.run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("the phone stopped: " + failure.getMessage());
            failure.getException().printStackTrace();
        }
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The phone's one run, in a fresh Robolectric sandbox with fresh app data. */
    @RunWith(RobolectricTestRunner.class)
    public static final class Session {
        @Test
        public void run() throws Exception {
            new Phone().run();
        }
    }

    private enum State { NEW, CREATED, STARTED, RESUMED, PAUSED, STOPPED }

    /** One screen of the back stack: an app activity, or another app's screen (browser, picker, chooser). */
    private static final class Entry {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Intent intent;
        Entry caller;
        int requestCode = -1;
        State state = State.NEW;
        final List<Object[]> results = new ArrayList<>();

        String name() {
            return activity != null ? activity.getClass().getSimpleName() : "outside the app";
        }
    }

    private final PrintStream out = new PrintStream(new FileOutputStream(java.io.FileDescriptor.out), true);
    private final List<Entry> stack = new ArrayList<>();
    private final Context app = RuntimeEnvironment.getApplication();
    private final File pictures = new File("target/phone");
    private int screens;
    private VideoSitesServer sites;

    private void run() throws Exception {
        ShadowLooper.idleMainLooper();
        pictures.mkdirs();
        File[] old = pictures.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }

        // the same stand-ins the tests use: the gallery, and the video sites' servers
        Gallery.install();
        sites = new VideoSitesServer(Files.createTempDirectory("phone-sites").toFile());
        sites.start();

        out.println("> launch " + launcher().getComponent().getShortClassName());
        try {
            launch();
            settle(SETTLE_MILLISECONDS);
        } catch (Throwable e) {
            crashed(e);
        }
        screen();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            String[] words = line.split("\\s+");
            if (words[0].equals("quit")) {
                break;
            }
            try {
                String problem = command(words, line);
                if (problem != null) {
                    out.println("! " + problem);
                }
                settle(SETTLE_MILLISECONDS);
            } catch (Throwable e) {
                crashed(e);
            }
            screen();
        }
        sites.stop();
        out.println("the phone is off");
    }

    private void crashed(Throwable e) {
        out.println("! the app crashed: " + e);
        e.printStackTrace();
    }

    // ---------------------------------------------------------------- commands

    private String command(String[] w, String line) throws Exception {
        String verb = w[0];
        if (verb.equals("screen")) {
            return null;
        }
        if (verb.equals("wait")) {
            if (w.length < 2) {
                return "wait SECONDS";
            }
            waitFor(Double.parseDouble(w[1]));
            return null;
        }
        if (verb.equals("back")) {
            return back();
        }
        if (verb.equals("launch")) {
            return launch();
        }
        if (verb.equals("pick")) {
            if (w.length < 2) {
                return "pick FILE or pick none";
            }
            return pick(line.substring(line.indexOf(w[1])).trim());
        }
        if (verb.equals("film")) {
            if (w.length < 3) {
                return "film FILE SECONDS";
            }
            Camera.film(new File(w[1]), Integer.parseInt(w[2]));
            return null;
        }
        if (verb.equals("post")) {
            if (w.length < 3) {
                return "post FILE CODE";
            }
            if (!new File(w[1]).isFile()) {
                return "no file " + w[1];
            }
            sites.post(new File(w[1]), w[2]);
            return null;
        }
        Entry top = top();
        if (top == null) {
            return "the app has no screen open";
        }
        if (top.activity == null) {
            return "another app's screen is open: use back (or pick)";
        }
        if (verb.equals("dialog")) {
            if (w.length < 2) {
                return "dialog N or dialog WORD";
            }
            return dialog(top, line.substring(line.indexOf(w[1], verb.length())).trim());
        }
        if (verb.equals("menu")) {
            if (w.length < 2) {
                return "menu ID";
            }
            return menu(top.activity, w[1]);
        }
        if (verb.equals("tap") && w.length == 1) {
            Dialog dialog = openDialog(top);
            View root = dialog != null ? dialog.getWindow().getDecorView() : windows(top).get(0);
            touch(root, new float[] {root.getWidth() / 2f, root.getHeight() / 2f}, null);
            return null;
        }
        if (w.length < 2) {
            return "which view? " + verb + " ID ...";
        }
        List<View> found = find(top, w[1]);
        if (found.isEmpty()) {
            return "no view " + w[1] + " on this screen";
        }
        switch (verb) {
            case "tap": {
                int n = w.length > 2 ? Integer.parseInt(w[2]) : 0;
                if (n >= found.size()) {
                    return "there are only " + found.size() + " " + w[1];
                }
                View v = found.get(n);
                if (!v.isShown()) {
                    return w[1] + " is not shown";
                }
                tap(v);
                return null;
            }
            case "row":
            case "hold": {
                if (!(found.get(0) instanceof AbsListView)) {
                    return w[1] + " is no list";
                }
                return row((AbsListView) found.get(0), w.length > 2 ? Integer.parseInt(w[2]) : 0, verb.equals("hold"));
            }
            case "type": {
                View v = found.get(0);
                if (!(v instanceof EditText)) {
                    return w[1] + " takes no typing";
                }
                String text = w.length > 2 ? line.substring(line.indexOf(w[2], line.indexOf(w[1]) + w[1].length())) : "";
                EditText edit = (EditText) v;
                edit.requestFocus();
                edit.setText(text);
                edit.setSelection(edit.getText().length());
                return null;
            }
            case "seek": {
                View v = found.get(0);
                if (!(v instanceof AbsSeekBar) || w.length < 3) {
                    return "seek needs a seek bar and a value";
                }
                seek((AbsSeekBar) v, Integer.parseInt(w[2]));
                return null;
            }
            case "spin": {
                View v = found.get(0);
                if (!(v instanceof Spinner) || w.length < 3) {
                    return "spin needs a spinner and an item";
                }
                int n = Integer.parseInt(w[2]);
                if (n < 0 || n >= ((Spinner) v).getCount()) {
                    return "the spinner has " + ((Spinner) v).getCount() + " items";
                }
                ((Spinner) v).setSelection(n);
                return null;
            }
            case "drag": {
                if (w.length < 4) {
                    return "drag ID DX DY";
                }
                drag(found.get(0), Float.parseFloat(w[2]), Float.parseFloat(w[3]));
                return null;
            }
            case "pinch": {
                if (w.length < 3) {
                    return "pinch ID FACTOR";
                }
                return pinch(found.get(0), Float.parseFloat(w[2]));
            }
            default:
                return "unknown command " + verb + " (tap, row, hold, type, menu, seek, spin, drag, pinch, "
                        + "dialog, pick, back, launch, wait, film, post, screen, quit)";
        }
    }

    /** A finger's tap: down and up at the view's middle, sent to its window as a phone does. */
    private void tap(View v) {
        float[] at = middle(v);
        touch(v.getRootView(), at, null);
    }

    /** Clicks or long-presses row N of the list, scrolled into sight first, as its touch handling does. */
    private String row(AbsListView list, int n, boolean hold) throws Exception {
        Adapter adapter = list.getAdapter();
        if (adapter == null || n < 0 || n >= adapter.getCount()) {
            return "the list has " + (adapter == null ? 0 : adapter.getCount()) + " rows";
        }
        if (n < list.getFirstVisiblePosition() || n > list.getLastVisiblePosition()) {
            list.setSelection(n);
            settle(STEP_MILLISECONDS);
        }
        View child = list.getChildAt(n - list.getFirstVisiblePosition());
        long id = adapter.getItemId(n);
        if (hold) {
            Method press = AbsListView.class.getDeclaredMethod("performLongPress", View.class, int.class, long.class);
            press.setAccessible(true);
            press.invoke(list, child, n, id);
        } else {
            list.performItemClick(child, n, id);
        }
        return null;
    }

    /** The user drags the seek bar's thumb to the value: tracking starts, moves (fromUser) and stops. */
    private void seek(AbsSeekBar bar, int value) throws Exception {
        Method startTracking = AbsSeekBar.class.getDeclaredMethod("onStartTrackingTouch");
        Method set = ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class);
        Method stopTracking = AbsSeekBar.class.getDeclaredMethod("onStopTrackingTouch");
        startTracking.setAccessible(true);
        set.setAccessible(true);
        stopTracking.setAccessible(true);
        bar.setPressed(true);
        startTracking.invoke(bar);
        set.invoke(bar, value, true, false);
        stopTracking.invoke(bar);
        bar.setPressed(false);
    }

    private void drag(View v, float dx, float dy) {
        float[] from = middle(v);
        touch(v.getRootView(), from, new float[] {from[0] + dx, from[1] + dy});
    }

    /**
     * Two fingers on the view's diagonal, either side of its middle, move apart (FACTOR above 1)
     * or together. A first small move starts the scale gesture, then the span changes; when the
     * view is too small for the whole factor in one go, the fingers lift and pinch again.
     */
    private String pinch(View v, float factor) {
        android.view.ViewConfiguration config = android.view.ViewConfiguration.get(v.getContext());
        float least = config.getScaledMinimumScalingSpan() * 1.1f;
        float most = 0.95f * (float) Math.hypot(v.getWidth(), v.getHeight());
        float slop = 2 * config.getScaledTouchSlop() + 2;
        if (factor <= 0 || most - slop <= least) {
            return factor <= 0 ? "pinch needs a factor above 0" : "the view is too small to pinch";
        }
        double left = factor;
        while (Math.abs(left - 1) > 1e-3) {
            float begin = left > 1 ? least : most - slop;
            float end = (float) (left > 1 ? Math.min(most, begin * left) : Math.max(least, begin * left));
            pinch(v, begin + (left > 1 ? -slop : slop), begin, end);
            left /= end / begin;
        }
        return null;
    }

    private void pinch(View v, float start, float begin, float end) {
        float[] c = middle(v);
        float d = (float) Math.hypot(v.getWidth(), v.getHeight());
        float[] along = {v.getWidth() / d, v.getHeight() / d};
        View root = v.getRootView();
        long down = SystemClock.uptimeMillis();
        int second = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        send(root, down, MotionEvent.ACTION_DOWN, span(c, along, start), 1);
        send(root, down, MotionEvent.ACTION_POINTER_DOWN | (1 << second), span(c, along, start), 2);
        int steps = 10;
        for (int s = 0; s <= steps; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLISECONDS));
            send(root, down, MotionEvent.ACTION_MOVE, span(c, along, begin + (end - begin) * s / steps), 2);
        }
        send(root, down, MotionEvent.ACTION_POINTER_UP | (1 << second), span(c, along, end), 2);
        send(root, down, MotionEvent.ACTION_UP, span(c, along, end), 1);
    }

    private static float[][] span(float[] c, float[] along, float span) {
        return new float[][] {
            {c[0] - along[0] * span / 2, c[1] - along[1] * span / 2},
            {c[0] + along[0] * span / 2, c[1] + along[1] * span / 2}};
    }

    private static float[] middle(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return new float[] {at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f};
    }

    /**
     * A finger goes down at {@code from} (window coordinates), moves in steps to {@code to} if
     * given, and lifts; each event goes to the window's root view, 10 ms of clock apart while moving.
     */
    private void touch(View root, float[] from, float[] to) {
        long down = SystemClock.uptimeMillis();
        float[] at = from;
        send(root, down, MotionEvent.ACTION_DOWN, new float[][] {at}, 1);
        int steps = to == null ? 0 : 10;
        for (int s = 1; s <= steps; s++) {
            at = new float[] {from[0] + (to[0] - from[0]) * s / steps, from[1] + (to[1] - from[1]) * s / steps};
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLISECONDS));
            send(root, down, MotionEvent.ACTION_MOVE, new float[][] {at}, 1);
        }
        send(root, down, MotionEvent.ACTION_UP, new float[][] {at}, 1);
    }

    private static void send(View root, long down, int action, float[][] at, int fingers) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int f = 0; f < fingers; f++) {
            props[f] = new MotionEvent.PointerProperties();
            props[f].id = f;
            props[f].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[f] = new MotionEvent.PointerCoords();
            coords[f].x = at[f][0];
            coords[f].y = at[f][1];
            coords[f].pressure = 1f;
            coords[f].size = 1f;
        }
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fingers, props, coords,
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    private String menu(Activity activity, String name) {
        int id = id(name);
        Menu menu = optionsMenu(activity);
        MenuItem item = menu == null || id == 0 ? null : menu.findItem(id);
        if (item == null || !item.isVisible()) {
            return "no menu item " + name;
        }
        if (!item.isEnabled()) {
            return name + " is disabled";
        }
        if (!menu.performIdentifierAction(id, 0)) {
            activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
        }
        return null;
    }

    /** The options menu the activity's window made (its action bar items). */
    private static Menu optionsMenu(Activity activity) {
        Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
                ReflectionHelpers.ClassParameter.from(int.class, android.view.Window.FEATURE_OPTIONS_PANEL),
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        return panel == null ? null : (Menu) ReflectionHelpers.getField(panel, "menu");
    }

    private String dialog(Entry top, String what) {
        Dialog dialog = openDialog(top);
        if (dialog == null) {
            return "no dialog is open";
        }
        if (what.matches("\\d+")) {
            int n = Integer.parseInt(what);
            if (!(dialog instanceof AlertDialog) || ((AlertDialog) dialog).getListView() == null) {
                return "the dialog has no items";
            }
            ListView list = ((AlertDialog) dialog).getListView();
            if (n >= list.getCount()) {
                return "the dialog has " + list.getCount() + " items";
            }
            list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, list.getItemIdAtPosition(n));
            return null;
        }
        for (Button button : buttons(dialog)) {
            if (button.getText().toString().equalsIgnoreCase(what)) {
                tap(button);
                return null;
            }
        }
        return "the dialog has no button " + what;
    }

    private String back() {
        Entry top = top();
        if (top == null) {
            return "the app has no screen open";
        }
        if (top.activity == null) {
            leave(top, Activity.RESULT_CANCELED, null);
            return null;
        }
        // Back goes straight to onBackPressed, on the dialog if one is open or else on the
        // activity. It does not travel as a KEYCODE_BACK key event as on a phone, so onKeyDown,
        // onKeyUp and key listeners set on the dialog or activity never see it.
        Dialog dialog = openDialog(top);
        if (dialog != null) {
            dialog.onBackPressed();
            return null;
        }
        top.activity.onBackPressed();
        return null;
    }

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** The person taps the app's icon on the home screen: the launcher activity starts. */
    private String launch() {
        Entry top = top();
        if (top != null) {
            return "the app still has a screen open (" + top.name() + "): use back to reach the home screen";
        }
        start(launcher(), null, -1);
        return null;
    }

    private String pick(String file) {
        Entry top = top();
        if (top == null || top.activity != null || top.requestCode < 0) {
            return "no picker is open";
        }
        if (file.equals("none")) {
            leave(top, Activity.RESULT_CANCELED, null);
            return null;
        }
        File chosen = new File(file).getAbsoluteFile();
        if (!chosen.isFile()) {
            return "no file " + chosen;
        }
        leave(top, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        return null;
    }

    /** Another app's screen closes with a result for the activity that opened it. */
    private void leave(Entry outside, int resultCode, Intent data) {
        stack.remove(outside);
        if (outside.caller != null && outside.requestCode >= 0 && stack.contains(outside.caller)) {
            outside.caller.results.add(new Object[] {outside.requestCode, resultCode, data});
        }
        arrange(new ArrayList<>());
    }

    /** The clock runs for that long, at the pace of real time, so timers and background work go on. */
    private void waitFor(double seconds) throws Exception {
        long steps = Math.round(seconds * 1000 / STEP_MILLISECONDS);
        long begin = System.nanoTime();
        for (long s = 1; s <= steps; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLISECONDS));
            follow();
            long due = begin + s * STEP_MILLISECONDS * 1_000_000L;
            long now = System.nanoTime();
            if (due > now) {
                Thread.sleep((due - now) / 1_000_000L, (int) ((due - now) % 1_000_000L));
            }
        }
    }

    // ---------------------------------------------------------------- the back stack

    private Entry top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** Runs the main looper for that much clock, following activities as they start and finish. */
    private void settle(int milliseconds) {
        follow();
        for (int t = 0; t < milliseconds; t += STEP_MILLISECONDS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLISECONDS));
            follow();
        }
    }

    /** Takes every activity start and finish the app has asked for, until there are no more. */
    private void follow() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = nextStarted();
            if (started != null) {
                start(started.intent, top(), started.requestCode);
                continue;
            }
            List<Entry> leaving = new ArrayList<>();
            for (Entry e : new ArrayList<>(stack)) {
                if (e.activity != null && e.activity.isFinishing()) {
                    finished(e, leaving);
                }
            }
            if (leaving.isEmpty()) {
                return;
            }
            arrange(leaving);
        }
    }

    private static ShadowActivity.IntentForResult nextStarted() {
        return startedQueue("getNextStartedActivityForResult");
    }

    /** Whether an activity start is waiting to be taken, leaving it in place. */
    private static boolean startPending() {
        return startedQueue("peekNextStartedActivityForResult") != null;
    }

    private static ShadowActivity.IntentForResult startedQueue(String method) {
        ActivityThread thread = (ActivityThread) RuntimeEnvironment.getActivityThread();
        Object instrumentation = Shadow.extract(thread.getInstrumentation());
        return ReflectionHelpers.callInstanceMethod(instrumentation, method);
    }

    /** The entry leaves the stack; the activity that started it for a result gets the result. */
    private void finished(Entry e, List<Entry> leaving) {
        stack.remove(e);
        leaving.add(e);
        if (e.caller != null && e.requestCode >= 0 && stack.contains(e.caller)) {
            ShadowActivity shadow = e.activity == null ? null : Shadow.extract(e.activity);
            e.caller.results.add(new Object[] {e.requestCode,
                shadow == null ? Activity.RESULT_CANCELED : shadow.getResultCode(), shadow == null ? null : shadow.getResultIntent()});
        }
    }

    /** Opens the intent's screen as Android would: an app activity, or another app's screen. */
    @SuppressWarnings("unchecked")
    private void start(Intent intent, Entry caller, int requestCode) {
        ComponentName component = intent.getComponent();
        PackageManager pm = app.getPackageManager();
        if (component == null) {
            ResolveInfo resolved = pm.resolveActivity(intent, 0);
            if (resolved != null && resolved.activityInfo.packageName.equals(app.getPackageName())) {
                component = new ComponentName(app.getPackageName(), resolved.activityInfo.name);
            }
        }
        Entry entry = new Entry();
        entry.caller = caller;
        entry.requestCode = requestCode;
        entry.intent = intent;
        List<Entry> leaving = new ArrayList<>();
        // An intent whose component lies outside the app, or that resolves to nothing at all,
        // becomes a screen with no activity that only waits for pick or back. A phone would open
        // the other app's activity, and startActivity would throw ActivityNotFoundException when
        // nothing resolves.
        if (component != null && component.getPackageName().equals(app.getPackageName())) {
            Class<? extends Activity> type;
            try {
                type = (Class<? extends Activity>) Class.forName(component.getClassName(), false, getClass().getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no activity " + component.getClassName(), e);
            }
            // Of the intent's flags, only FLAG_ACTIVITY_CLEAR_TOP changes what happens here.
            // Android also honours others, such as FLAG_ACTIVITY_SINGLE_TOP, and the manifest's
            // launch modes, which can hand the intent to an existing activity's onNewIntent. Here
            // a new instance of the activity is always built.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                int found = -1;
                for (int i = stack.size() - 1; i >= 0 && found < 0; i--) {
                    if (stack.get(i).activity != null && stack.get(i).activity.getClass() == type) {
                        found = i;
                    }
                }
                // the screens above it close, and so does it: a standard activity is made anew
                for (int i = stack.size() - 1; found >= 0 && i >= found; i--) {
                    if (stack.get(i).activity != null) {
                        stack.get(i).activity.finish();
                    }
                    finished(stack.get(i), leaving);
                }
            }
            entry.controller = Robolectric.buildActivity(type, intent);
            entry.activity = entry.controller.get();
        }
        stack.add(entry);
        arrange(leaving);
    }

    private static boolean translucent(Entry e) {
        if (e.activity == null) {
            return false;
        }
        TypedArray a = e.activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
        boolean translucent = a.getBoolean(0, false);
        a.recycle();
        return translucent;
    }

    private List<Entry> visible() {
        List<Entry> shown = new ArrayList<>();
        for (int i = stack.size() - 1; i >= 0; i--) {
            shown.add(0, stack.get(i));
            if (!translucent(stack.get(i))) {
                break;
            }
        }
        return shown;
    }

    /**
     * Brings every activity to the state its place in the stack asks for, in Android's order: the
     * leaving top pauses, the new top comes up (results first), the hidden stop, the leaving go.
     */
    private void arrange(List<Entry> leaving) {
        Entry top = top();
        List<Entry> all = new ArrayList<>(stack);
        all.addAll(leaving);
        for (Entry e : all) {
            if (e != top && e.state == State.RESUMED) {
                if (e.activity != null) {
                    e.controller.pause();
                }
                e.state = State.PAUSED;
            }
        }
        if (top != null && top.activity == null) {
            top.state = State.RESUMED;
        } else if (top != null) {
            ActivityController<? extends Activity> c = top.controller;
            if (top.state == State.NEW) {
                c.create();
                top.state = State.CREATED;
                if (!top.activity.isFinishing()) {
                    c.start().postCreate(null);
                    top.state = State.STARTED;
                }
            } else if (top.state == State.STOPPED) {
                c.restart();
                top.state = State.STARTED;
            }
            if (top.state == State.STARTED || top.state == State.PAUSED) {
                for (Object[] r : top.results) {
                    ((ShadowActivity) Shadow.extract(top.activity))
                            .internalCallDispatchActivityResult(null, (Integer) r[0], (Integer) r[1], (Intent) r[2]);
                }
                top.results.clear();
                boolean first = top.activity.getWindow().peekDecorView() == null
                        || top.activity.getWindow().getDecorView().getParent() == null;
                c.resume().postResume();
                // one that has already started another screen is paused before its first frame
                if (first && !startPending()) {
                    c.visible();
                }
                top.state = State.RESUMED;
            }
        }
        List<Entry> shown = visible();
        for (Entry e : shown) {
            // a screen paused before its first frame is drawn once it is seen under the new one
            if (e != top && e.state == State.PAUSED && e.activity != null
                    && e.activity.getWindow().getDecorView().getParent() == null) {
                e.controller.visible();
            }
        }
        for (Entry e : all) {
            boolean hidden = !shown.contains(e) || leaving.contains(e);
            if (hidden && (e.state == State.PAUSED || e.state == State.STARTED)) {
                if (e.activity != null) {
                    e.controller.stop();
                }
                e.state = State.STOPPED;
            }
        }
        for (Entry e : leaving) {
            if (e.activity != null && e.state != State.NEW) {
                e.controller.destroy();
            }
        }
    }

    // ---------------------------------------------------------------- what the screen shows

    private List<Dialog> dialogs(Entry e) {
        List<Dialog> open = new ArrayList<>();
        if (e.activity == null) {
            return open;
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && owner(d) == e.activity && !open.contains(d)) {
                open.add(d);
            }
        }
        return open;
    }

    private static Activity owner(Dialog d) {
        if (d.getOwnerActivity() != null) {
            return d.getOwnerActivity();
        }
        Context c = d.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity ? (Activity) c : null;
    }

    private Dialog openDialog(Entry e) {
        List<Dialog> open = dialogs(e);
        return open.isEmpty() ? null : open.get(open.size() - 1);
    }

    /** The entry's windows, bottom first: the activity's, then its dialogs' and panels' (as a media controller). */
    private List<View> windows(Entry e) {
        List<View> roots = new ArrayList<>();
        if (e.activity != null) {
            for (ViewRootImpl root : WindowManagerGlobal.getInstance().getRootViews(e.activity.getActivityToken())) {
                if (root.getView() != null) {
                    roots.add(root.getView());
                }
            }
            if (roots.isEmpty()) {
                roots.add(e.activity.getWindow().getDecorView());
            }
        }
        return roots;
    }

    /** Views with that id name: in the open dialog if there is one (it takes the touches), else in every window. */
    private List<View> find(Entry e, String name) {
        List<View> found = new ArrayList<>();
        int id = id(name);
        Dialog dialog = openDialog(e);
        List<View> roots = dialog != null ? Arrays.asList(dialog.getWindow().getDecorView()) : windows(e);
        for (int i = roots.size() - 1; i >= 0 && id != 0; i--) {
            collect(roots.get(i), id, found);
        }
        return found;
    }

    private static void collect(View v, int id, List<View> found) {
        if (v.getId() == id) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), id, found);
            }
        }
    }

    private int id(String name) {
        Resources res = app.getResources();
        if (name.startsWith("android:")) {
            return res.getIdentifier(name.substring(8), "id", "android");
        }
        return res.getIdentifier(name, "id", app.getPackageName());
    }

    private String name(View v) {
        int id = v.getId();
        if (id == View.NO_ID || id == 0) {
            return "";
        }
        try {
            Resources res = app.getResources();
            String pkg = res.getResourcePackageName(id);
            String entry = res.getResourceEntryName(id);
            return pkg.equals("android") ? "android:" + entry : entry;
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    private static List<Button> buttons(Dialog d) {
        List<Button> found = new ArrayList<>();
        if (d instanceof AlertDialog) {
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button b = ((AlertDialog) d).getButton(which);
                if (b != null && b.isShown()) {
                    found.add(b);
                }
            }
        }
        return found;
    }

    private void screen() {
        Entry top = top();
        screens++;
        if (top == null) {
            out.println("screen " + screens + ": home (the app has no activity open)");
            out.flush();
            return;
        }
        out.println("screen " + screens + ": " + top.name() + stateOf(top));
        List<Entry> shown = visible();
        show(top, "  ");
        if (top.activity != null) {
            Menu menu = optionsMenu(top.activity);
            StringBuilder items = new StringBuilder();
            for (int i = 0; menu != null && i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible()) {
                    String idName = item.getItemId() == 0 ? "" : app.getResources().getResourceEntryName(item.getItemId());
                    items.append(items.length() == 0 ? "" : ", ").append(idName).append(" \"").append(item.getTitle()).append('"');
                }
            }
            if (items.length() > 0) {
                out.println("  menu: " + items);
            }
        }
        for (int i = shown.size() - 2; i >= 0; i--) {
            out.println("  under it, still seen: " + shown.get(i).name() + stateOf(shown.get(i)));
            show(shown.get(i), "    ");
        }
        // Robolectric keeps the text of the latest toast shown in this run. It is therefore
        // printed after every command until another toast replaces it, while a phone hides a toast
        // once its duration ends.
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            out.println("  last toast: \"" + toast + "\"");
        }
        File png = new File(pictures, String.format("%03d-%s.png", screens, top.name().replace(' ', '-')));
        try {
            picture(shown, png);
            out.println("  picture: " + png.getPath());
        } catch (Throwable e) {
            out.println("  (no picture: " + e + ")");
        }
        out.flush();
    }

    /** Prints an entry's windows: the activity's views, its panels' views and its open dialogs. */
    private void show(Entry e, String indent) {
        if (e.activity == null) {
            out.println(indent + describe(e.intent).replace("\n", "\n" + indent));
            if (e.requestCode >= 0) {
                out.println(indent + "waiting for: pick FILE, pick none or back");
            }
            return;
        }
        List<Dialog> open = dialogs(e);
        List<View> roots = windows(e);
        views(roots.get(0), indent);
        for (View root : roots.subList(1, roots.size())) {
            boolean isDialog = false;
            for (Dialog d : open) {
                isDialog |= d.getWindow().getDecorView() == root;
            }
            if (!isDialog) {
                out.println(indent + "panel:");
                views(root, indent + "  ");
            }
        }
        for (Dialog d : open) {
            dialog(d, indent);
        }
    }

    private static String stateOf(Entry e) {
        return e.state == State.RESUMED ? "" : " (" + e.state.name().toLowerCase() + ")";
    }

    private void dialog(Dialog d, String indent) {
        CharSequence title = ((ShadowDialog) Shadow.extract(d)).getTitle();
        TextView titleView = d.findViewById(d.getContext().getResources().getIdentifier("alertTitle", "id", "android"));
        if (titleView != null && titleView.isShown()) {
            title = titleView.getText();
        }
        out.println(indent + "dialog: \"" + (title == null ? "" : title) + "\"");
        TextView message = d.findViewById(android.R.id.message);
        if (message != null && message.isShown()) {
            out.println(indent + "  message: \"" + message.getText() + "\"");
        }
        if (d instanceof AlertDialog && ((AlertDialog) d).getListView() != null) {
            ListView list = ((AlertDialog) d).getListView();
            for (int i = 0; i < list.getCount(); i++) {
                out.println(indent + "  item " + i + ": \"" + list.getItemAtPosition(i) + "\"");
            }
        }
        ProgressBar progress = d.findViewById(android.R.id.progress);
        if (progress != null && progress.isShown()) {
            out.println(indent + "  progress: " + (progress.isIndeterminate() ? "spinning" : progress.getProgress() + " of " + progress.getMax()));
        }
        StringBuilder names = new StringBuilder();
        for (Button b : buttons(d)) {
            names.append(names.length() == 0 ? "" : ", ").append('"').append(b.getText()).append('"');
        }
        if (names.length() > 0) {
            out.println(indent + "  buttons: " + names);
        }
    }

    /** Prints the shown views that have an id of the app's or a text, list rows under their list. */
    private void views(View v, String indent) {
        if (!v.isShown()) {
            return;
        }
        if (v.getClass().getName().contains("ActionMenu")) {
            return;
        }
        String name = name(v);
        boolean own = !name.isEmpty() && !name.startsWith("android:");
        String value = value(v);
        if (own || (value != null && !value.isEmpty())) {
            out.println(indent + (name.isEmpty() ? "-" : name) + " " + v.getClass().getSimpleName()
                    + (value == null || value.isEmpty() ? "" : " " + value) + (v.isEnabled() ? "" : " (disabled)"));
        }
        if (v instanceof AdapterView && !(v instanceof Spinner)) {
            AdapterView<?> list = (AdapterView<?>) v;
            out.println(indent + "  " + list.getCount() + " rows");
            for (int i = 0; i < list.getChildCount(); i++) {
                out.println(indent + "  row " + (list.getFirstVisiblePosition() + i) + ":");
                views(list.getChildAt(i), indent + "    ");
            }
            return;
        }
        if (v instanceof ViewGroup && !(v instanceof Spinner)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                views(g.getChildAt(i), indent);
            }
        }
    }

    private static String value(View v) {
        if (v instanceof Spinner) {
            Spinner s = (Spinner) v;
            return "item " + s.getSelectedItemPosition() + " \"" + s.getSelectedItem() + "\" of " + s.getCount();
        }
        if (v instanceof CompoundButton) {
            return "\"" + ((TextView) v).getText() + "\" " + (((CompoundButton) v).isChecked() ? "checked" : "unchecked");
        }
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            return e.getText().length() == 0 && e.getHint() != null ? "(hint \"" + e.getHint() + "\")" : "\"" + e.getText() + "\"";
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            return t == null || t.length() == 0 ? "" : "\"" + t + "\"";
        }
        if (v instanceof ProgressBar) {
            ProgressBar p = (ProgressBar) v;
            return p.isIndeterminate() ? "spinning" : p.getProgress() + " of " + p.getMax();
        }
        if (v instanceof ImageView) {
            android.graphics.drawable.Drawable d = ((ImageView) v).getDrawable();
            return d == null ? "" : "image " + d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight();
        }
        if (v instanceof WebView) {
            return "page " + shadowOf((WebView) v).getLastLoadedUrl();
        }
        if (v instanceof android.view.TextureView) {
            return ((android.view.TextureView) v).isAvailable() ? "showing" : "no surface yet";
        }
        return null;
    }

    private static String describe(Intent intent) {
        StringBuilder s = new StringBuilder("another app's screen for ").append(intent.getAction());
        if (intent.getData() != null) {
            s.append(" ").append(intent.getData());
        }
        if (intent.getType() != null) {
            s.append(" type ").append(intent.getType());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                s.append("\n  ").append(key).append(": ")
                        .append(value instanceof Intent ? describe((Intent) value).replace("\n", "\n  ") : String.valueOf(value));
            }
        }
        return s.toString();
    }

    /** Draws the visible screens bottom up, dialogs over their activity with the dim behind, as PNG. */
    private void picture(List<Entry> shown, File png) throws Exception {
        android.util.DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        int w = metrics.widthPixels;
        int h = metrics.heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (Entry e : shown) {
            if (e.activity == null) {
                canvas.drawColor(Color.WHITE);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setTextSize(14 * metrics.density);
                int y = (int) (30 * metrics.density);
                for (String line : describe(e.intent).split("\n")) {
                    canvas.drawText(line.trim(), 10 * metrics.density, y, paint);
                    y += (int) (20 * metrics.density);
                }
                continue;
            }
            for (View root : windows(e)) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
                Rect frame = new Rect(0, 0, root.getWidth(), root.getHeight());
                if (params != null) {
                    if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                        canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
                    }
                    Gravity.apply(params.gravity, root.getWidth(), root.getHeight(), new Rect(0, 0, w, h), params.x, params.y, frame);
                }
                canvas.save();
                canvas.translate(frame.left, frame.top);
                root.draw(canvas);
                canvas.restore();
            }
        }
        try (OutputStream file = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        bitmap.recycle();
    }
}
