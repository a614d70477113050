/*
 * Base for the Robolectric tests of MainActivity: before each test it reads
 * stubs/sample-data.json, moves the two fixed history timestamps to today at 00:00:00 and
 * 00:00:01, serves that JSON with MpptStubServer on a free local port, and saves the address under
 * base_url in mppt_prefs. After each test it stops the server. Subclasses call start() only after
 * that address is saved, so the activity is built against it. They then drive views with select,
 * click, type and text, and use await to spin the main looper until an HTTP reply has reached the
 * screen.
 */
package com.sytanix.mppt;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import mpptserver.MpptStubServer;

/**
 * Starts the stand-in MPPT server from stubs/ on 127.0.0.1, with the sample data's records moved
 * to today, and points the app's saved address at it before MainActivity starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Only the date part, fixed once per test instance. Joined with " 00:00:00" it puts the sample
     * records at the very start of the current day, so a "today" range covers them whenever the
     * test runs.
     */
    protected final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    /**
     * Kept after the rewrite so tests can serve edited copies of the same data, as
     * ConnectMonitorTest does with fault_code.
     */
    protected String data;
    protected MpptStubServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws IOException {
        // replace only touches exact text, so if the sample file's timestamps change, the records
        // keep their old date and today's queries find nothing.
        data = Files.readString(Path.of("stubs/sample-data.json"))
                .replace("2026-12-18 08:00:00", today + " 00:00:00")
                .replace("2026-12-18 12:00:00", today + " 00:00:01");
        server = serve(data);
        prefs().edit().putString("base_url", "http://127.0.0.1:" + server.port() + "/").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * MpptStubServer reads its data from a file, so the JSON goes to a temp file first. Port 0
     * lets the OS choose a free port, which is read back through port().
     */
    protected MpptStubServer serve(String json) throws IOException {
        Path file = Files.createTempFile("mppt", ".json");
        Files.writeString(file, json);
        return new MpptStubServer(0, file);
    }

    protected SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mppt_prefs", Context.MODE_PRIVATE);
    }

    /**
     * setup() takes the activity through create, start and resume. The controller is kept so
     * subclasses can recreate or destroy it, and each call builds a fresh activity that replaces
     * the field.
     */
    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return activity = controller.get();
    }

    protected void select(int navId) {
        BottomNavigationView nav = activity.findViewById(R.id.bottom_nav);
        // Acts like a tap on the item. idle() then runs the work it posted, such as fragment
        // transactions, before the test checks the page.
        nav.setSelectedItemId(navId);
        idle();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
    }

    protected void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void idle() {
        // Runs every task that is due on the paused main looper. Callbacks posted from network
        // threads stay queued until this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as a reply arrives over HTTP. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock limit of 5 s. The condition is checked after each idle(), so a callback
        // posted by the HTTP thread is delivered first, and the 10 ms sleep gives that thread time
        // to run.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
        }
    }
}
