package ua.meltevel.androidtvtenettv.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import ua.meltevel.androidtvtenettv.activity.ReelMainActivity;
import ua.meltevel.androidtvtenettv.activity.VideoActivity;

/**
 * The host's part under Robolectric: starts the launcher activity as Android would, runs the main
 * looper while background work goes on, starts the activities the app asks for (and goes back to
 * the one below when the top one finishes, closing its windows), delivers keys, touches and typed
 * text to the top window as its input stage does, and reads or draws that window.
 */
public class Host {
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();

    /** Starts the launcher activity with the given intent (null: the launcher's MAIN intent). */
    public Host start(Intent intent) {
        ShadowChoreographer.setPaused(false);   // a previous test may have left the player on top
        if (intent == null) intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(RuntimeEnvironment.getApplication(), ReelMainActivity.class);
        mStack.add(Robolectric.buildActivity(ReelMainActivity.class, intent).setup());
        settle();
        return this;
    }

    public Activity top() {
        return mStack.get(mStack.size() - 1).get();
    }

    /** Runs the main looper, with its clock following real time, until background work is done. */
    public void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        for (int i = 0; i < 300 && quiet < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            followActivities();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            sleep(busy ? 50 : 20);
        }
    }

    /** Lets real time pass (SystemClock.sleep would move the looper's clock only). */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Advances the main looper's clock (timers, delayed posts) while background work goes on. */
    public void idleFor(long ms) {
        advance(ms, false);
    }

    /** Lets ms pass as a user waits on a device: the main looper's clock keeps pace with the wall clock (the server's). */
    public void waitFor(long ms) {
        advance(ms, true);
    }

    private void advance(long ms, boolean wallClock) {
        long start = System.currentTimeMillis();
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            followActivities();
            long ahead = start + t + 100 - System.currentTimeMillis();
            if (wallClock && ahead > 0) sleep(ahead);
        }
        settle();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void followActivities() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) continue;  // a system app's intent: nothing here runs it
            try {
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {   // a new task: the old one's activities end
                    while (!mStack.isEmpty()) finishTop();
                    mStack.add((ActivityController) Robolectric.buildActivity(cls, next).setup());
                    continue;
                }
                ActivityController<? extends Activity> same = find(cls);
                if (same != null && cls == ReelMainActivity.class) {   // singleTask: new intent, on top again
                    while (mStack.get(mStack.size() - 1) != same) finishTop();
                    same.newIntent(next).resume();
                    continue;
                }
                mStack.get(mStack.size() - 1).pause().stop();
                ShadowChoreographer.setPaused(cls == VideoActivity.class);
                mStack.add((ActivityController) Robolectric.buildActivity(cls, next).setup());
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        while (mStack.size() > 1 && top().isFinishing()) {
            finishTop();
            mStack.get(mStack.size() - 1).restart().start().resume();
        }
        // While the player is on top, frames follow the clock only: its loading animation never ends
        // and, with frames run at once, would hold the looper at one instant for ever.
        ShadowChoreographer.setPaused(!mStack.isEmpty() && top() instanceof VideoActivity);
    }

    private ActivityController<? extends Activity> find(Class<?> cls) {
        for (ActivityController<? extends Activity> c : mStack) if (c.get().getClass() == cls) return c;
        return null;
    }

    private void finishTop() {
        ActivityController<? extends Activity> c = mStack.remove(mStack.size() - 1);
        c.pause().stop().destroy();
        // as Android does: the windows the destroyed activity still shows (its dialogs) close with it
        WindowManagerGlobal.getInstance().closeAll(c.get().getActivityToken(), null, null);
    }

    /** The root view of the top window: a dialog's or popup's over the activity, else the activity's. */
    public View topRoot() {
        try {
            Field f = WindowManagerGlobal.class.getDeclaredField("mViews");
            f.setAccessible(true);
            List<View> views = new ArrayList<>((List<View>) f.get(WindowManagerGlobal.getInstance()));
            for (int i = views.size() - 1; i >= 0; i--)
                if (shown(views.get(i))) {
                    // an activity's own window is below the dialogs it showed before it was added (in onCreate)
                    if (type(views.get(i)) == WindowManager.LayoutParams.TYPE_BASE_APPLICATION)
                        for (int j = i - 1; j >= 0; j--)
                            if (shown(views.get(j)) && type(views.get(j)) != WindowManager.LayoutParams.TYPE_BASE_APPLICATION
                                    && token(views.get(j)) == token(views.get(i))) return views.get(j);
                    return views.get(i);
                }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return top().getWindow().getDecorView();
    }

    private static boolean shown(View v) {
        return v.isShown() && v.getWidth() > 0;
    }

    private static int type(View root) {
        return ((WindowManager.LayoutParams) root.getLayoutParams()).type;
    }

    private static Object token(View root) {
        return ((WindowManager.LayoutParams) root.getLayoutParams()).token;
    }

    /** A key by its KeyEvent name without KEYCODE_ (DPAD_DOWN, BACK, MENU, 5 ...), down and up; LONG_ before the name holds it (LONG_BACK). */
    public void key(String name) {
        boolean hold = name.startsWith("LONG_");
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name.substring(hold ? 5 : 0));
        View root = topRoot();
        long now = SystemClock.uptimeMillis();
        KeyEvent down = keyEvent(now, KeyEvent.ACTION_DOWN, code, 0, 0);
        // as the window's input stage does: a D-pad or typing key leaves touch mode (for the windows
        // shown later too), and a navigation key that only gave a view the focus goes no further
        boolean touch = root.isInTouchMode();
        boolean handled = ReflectionHelpers.callInstanceMethod(root.getViewRootImpl(), "checkForLeavingTouchModeAndConsume",
                ReflectionHelpers.ClassParameter.from(KeyEvent.class, down));
        if (touch && !root.isInTouchMode()) ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        if (!handled) handled = root.dispatchKeyEvent(down);
        if (hold) handled = root.dispatchKeyEvent(keyEvent(now, KeyEvent.ACTION_DOWN, code, 1, KeyEvent.FLAG_LONG_PRESS)) || handled;  // its repeat, marked long
        // as the window's input stage does: an arrow nobody handled moves the focus
        int dir = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        View focused = root.findFocus();
        if (!handled && dir != 0 && focused != null) {
            View next = focused.focusSearch(dir);
            if (next != null) next.requestFocus(dir);
        }
        root.dispatchKeyEvent(keyEvent(now, KeyEvent.ACTION_UP, code, 0, 0));
        settle();
    }

    /** A key of the device's remote: its event carries that input device, one with a D-pad. */
    private static KeyEvent keyEvent(long downTime, int action, int code, int repeat, int flags) {
        KeyEvent event = new KeyEvent(downTime, SystemClock.uptimeMillis(), action, code, repeat, 0, 1, 0, flags);
        shadowOf(event).setDevice(InputDeviceBuilder.newBuilder().setId(1).setName("remote")
                .setSources(InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD).build());
        return event;
    }

    /** A finger's taps at (x, y) of the top window (its PNG's pixels): two within the double-tap timeout are a double tap. */
    public void tap(float x, float y, int taps) {
        View root = topRoot();
        for (int i = 0; i < taps; i++) {
            if (i > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            long down = SystemClock.uptimeMillis();
            touch(root, down, MotionEvent.ACTION_DOWN, x, y);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            touch(root, down, MotionEvent.ACTION_UP, x, y);
        }
        settle();
    }

    /** A finger's swipe on the top window from (x1, y1) to (x2, y2), in a few moves a frame apart. */
    public void swipe(float x1, float y1, float x2, float y2) {
        View root = topRoot();
        long down = SystemClock.uptimeMillis();
        touch(root, down, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            touch(root, down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        touch(root, down, MotionEvent.ACTION_UP, x2, y2);
        settle();
    }

    /** A touchscreen's event to the window's root, as its input stage hands it on: a touch puts the window (and those shown later) in touch mode. */
    private static void touch(View root, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        if (action == MotionEvent.ACTION_DOWN && !root.isInTouchMode()) {
            ReflectionHelpers.callInstanceMethod(root.getViewRootImpl(), "ensureTouchMode", ReflectionHelpers.ClassParameter.from(boolean.class, true));
            ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        }
        root.dispatchPointerEvent(event);
        event.recycle();
    }

    /** Types text into the focused field of the top window. */
    public void type(String text) {
        View focus = topRoot().findFocus();
        if (!(focus instanceof EditText)) throw new IllegalStateException("no text field has the focus: " + focus);
        ((EditText) focus).append(text);
        settle();
    }

    /** The soft keyboard's action key ("Next", "Done", "Search"...): the editor action the focused field asks its keyboard for. */
    public void imeAction() {
        TextView focus = (TextView) topRoot().findFocus();
        EditorInfo info = new EditorInfo();
        focus.onCreateInputConnection(info);
        focus.onEditorAction(info.imeOptions & EditorInfo.IME_MASK_ACTION);
        settle();
    }

    /**
     * A KeyEvent name is pressed, IME_ACTION is the soft keyboard's action key, TAP:X,Y, DOUBLE_TAP:X,Y and
     * SWIPE:X1,Y1,X2,Y2 are touches, WAIT:MS lets time pass; anything else is typed.
     */
    public void play(String step) {
        String[] p = step.matches("(TAP|DOUBLE_TAP|SWIPE|WAIT):[\\d,]+") ? step.split("[:,]") : null;
        if (p != null && p[0].equals("WAIT")) waitFor(Long.parseLong(p[1]));
        else if (p != null && p[0].equals("SWIPE"))
            swipe(Float.parseFloat(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3]), Float.parseFloat(p[4]));
        else if (p != null) tap(Float.parseFloat(p[1]), Float.parseFloat(p[2]), p[0].equals("TAP") ? 1 : 2);
        else if (step.equals("IME_ACTION")) imeAction();
        else if (KeyEvent.keyCodeFromString("KEYCODE_" + step.replaceFirst("^LONG_", "")) != KeyEvent.KEYCODE_UNKNOWN) key(step);
        else type(step);
    }

    /** The texts of the shown text views of the top window, in layout order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(topRoot(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The first view of the given class in v's tree (v included), or null. */
    public static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        return null;
    }

    /** Draws the top window into a PNG file. */
    public void png(File file) throws Exception {
        View root = topRoot();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
