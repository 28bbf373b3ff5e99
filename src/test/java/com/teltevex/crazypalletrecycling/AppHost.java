package com.teltevex.crazypalletrecycling;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import graph.GraphStub;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host for the tests and the start: MainActivity under Robolectric, its Graph address pointed at
 * the stand-in in stubs/ (or at a closed port until a feed is served), the main looper idled while
 * Volley and the parse task work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.DeviceToast.class)
public abstract class AppHost {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    static final File SAMPLE = new File("stubs/posts.json");
    GraphStub graph;
    ActivityController<MainActivity> app;

    /**
     * A device gives a toast from makeText a LinearLayout holding its text when the app targets SDK 29 or lower.
     */
    @Implements(Toast.class)
    public static class DeviceToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, int resId, int duration) {
            return makeText(context, context.getText(resId), duration);
        }

        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            LinearLayout view = new LinearLayout(context);
            TextView message = new TextView(context);
            message.setText(text);
            view.addView(message);
            toast.setView(view);
            return toast;
        }
    }

    @Before
    public void offline() {
        System.setProperty("graph.url", "http://127.0.0.1:1");
    }

    @After
    public void stop() throws IOException {
        if (app != null) app.pause().stop().destroy();
        if (graph != null) graph.close();
    }

    /** Serves this posts file from now on. */
    void serve(File posts) throws IOException {
        if (graph != null) graph.close();
        graph = new GraphStub(posts);
        System.setProperty("graph.url", graph.url());
    }

    File posts(String json) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        return file;
    }

    /** Serves the sample page, starts the app and waits for its three posts. */
    void startWithSample() throws IOException {
        serve(SAMPLE);
        start();
        settle(() -> PostDatabase.posts.size() == 3);
    }

    /** The app's database; before the first start, with its tables made as PostDatabase makes them. */
    SQLiteDatabase database() {
        Context context = RuntimeEnvironment.getApplication();
        if (app == null) {
            PostDatabase.init(context);
            PostDatabase.loadPosts();
            PostDatabase.closeDatabase();
        }
        return context.openOrCreateDatabase("_MY_PALLETS", 0, null);
    }

    long count(String table) {
        SQLiteDatabase db = database();
        long rows = DatabaseUtils.queryNumEntries(db, table);
        db.close();
        return rows;
    }

    /** Starts the app anew, as after a restart when it ran before. The feed's answer waits for settle. */
    MainActivity start() {
        if (app != null) app.pause().stop().destroy();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        return app.get();
    }

    /** Lets the main looper run until done holds (for at most 10 s), then a little more. */
    static void settle(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) step();
        for (int i = 0; i < 4; i++) step();
    }

    private static void step() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The tab's list, laid out tall enough to hold every card. */
    RecyclerView list(Class<? extends Fragment> tab) {
        for (Fragment fragment : app.get().getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                RecyclerView list = (RecyclerView) fragment.getView();
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 100000);
                return list;
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    /** The card now bound at this position of the tab's list. */
    View card(Class<? extends Fragment> tab, int position) {
        return list(tab).findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }
}
