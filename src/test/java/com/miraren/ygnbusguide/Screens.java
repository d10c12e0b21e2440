package com.miraren.ygnbusguide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Starts the app's activities as Android does and drives the main looper for the tests. */
public final class Screens {

    private Screens() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static <T extends Activity> T start(Class<T> activity, Intent intent) {
        // setup runs create, start and resume; visible attaches the window so views get measured
        // and laid out.
        T started = Robolectric.buildActivity(activity, intent).setup().visible().get();
        // Runs work the activity posted while starting.
        idle();
        return started;
    }

    public static <T extends Activity> T start(Class<T> activity) {
        return start(activity, new Intent(app(), activity));
    }

    /** Starts the activity that the app asked for last, with the intent it sent. */
    @SuppressWarnings("unchecked")
    public static Activity startNext() throws ClassNotFoundException {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return start((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: network replies, background tasks. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 400 tries of 25 ms each: gives up after about 10 seconds.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(25);
            idle();
        }
        // Checked once more, so a condition met on the last pass still passes.
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }

    /** The texts of the TextViews under the view, in tree order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Hidden TextViews are left out. Children of a TextView are never visited, since only
        // ViewGroups are walked.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The row of the list at the position, laid out. */
    public static View row(RecyclerView list, int position) {
        // Scrolls, measures and lays out at 1000 by 4000 so the holder at the position is bound.
        // findViewHolderForAdapterPosition returns null for a row not laid out.
        list.scrollToPosition(position);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
