/*
 * Serves as the base of the app tests. Each test starts with Comm's statics and the inventory
 * buffer reset, then builds MainActivity and wraps its read-write-lock and other handlers so that
 * every message is recorded. The helpers drive Robolectric's main looper: waitFor runs its tasks
 * and moves its clock along with real time while driver threads work, settle only polls, and the
 * assert helpers check whether a list refresh is still scheduled.
 */
package com.daltavel.uhf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.daltavel.uhf.Common.Comm;
import com.daltavel.uhf.Common.InventoryBuffer;
import com.daltavel.uhf.UHF5.UHF5helper.ReaderHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts MainActivity with the shared state reset, and waits on the drivers' threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected MainActivity activity;
    /** What MainActivity's read-write-lock and other handlers got. */
    protected final List<Message> rwl = new ArrayList<>();
    protected final List<Message> other = new ArrayList<>();

    @Before
    public void startApp() {
        // The statics outlive a test, so they are reset before the activity is built and before
        // its drivers read them.
        ReaderHelper.m_curInventoryBuffer = new InventoryBuffer();
        Comm.strPwd = "";
        Comm.mCheckTag = Comm.mChouseTag;
        Comm.opeT = Comm.operateType.nullOperate;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wrapping comes after setup, because onCreate installs new handlers that would
        // replace the wrappers.
        Comm.mRWLHandler = recording(Comm.mRWLHandler, rwl);
        Comm.mOtherHandler = recording(Comm.mOtherHandler, other);
    }

    protected String screen() {
        return activity.textView.getText().toString();
    }

    /** A device path that exists, for the readers that open on Comm.COM. */
    protected static String existingPort() throws IOException {
        File port = File.createTempFile("uhf", ".port");
        // deleteOnExit removes the file when the JVM ends, not when the test ends.
        port.deleteOnExit();
        return port.getPath();
    }

    /** A handler that keeps a copy of each message in received, then hands it to target. */
    protected static Handler recording(Handler target, List<Message> received) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Keeps a copy, because the looper recycles msg once handleMessage returns and its
                // bundle would be lost.
                received.add(Message.obtain(msg));
                target.handleMessage(msg);
            }
        };
    }

    /** The bundle of the next message that the handler gets. */
    protected static Bundle nextBundle(List<Message> handler) throws InterruptedException {
        // Counting first means a message that arrived before the call is not taken as the next
        // one.
        int seen = handler.size();
        waitFor(() -> handler.size() > seen);
        return handler.get(seen).getData();
    }

    /** Runs the main looper's due tasks; fails unless it runs dry within a few: none reposts at once. */
    protected static void runDueTasks() {
        for (int i = 0; i < 10 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Fails unless the due tasks refresh the list once, and the refresh then waits its turn. */
    protected static void assertOneRefreshDue(List<Message> inventory) {
        int seen = inventory.size();
        runDueTasks();
        // getNextScheduledTaskTime is Duration.ZERO when nothing is queued, so a nonzero value
        // means the next refresh is pending.
        assertEquals(seen + 1, inventory.size());
        assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /** Fails unless the main looper runs dry and nothing, such as a refresh, stays scheduled. */
    protected static void assertRefreshEnded() {
        runDueTasks();
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /** Waits until cond holds, leaving the main looper alone. */
    protected static void settle(BooleanSupplier cond) throws InterruptedException {
        // The five-second limit is checked before each 5 ms sleep.
        long deadline = System.currentTimeMillis() + 5000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    /**
     * Runs main looper tasks one at a time (refreshes repost themselves), its clock following
     * the real one, until cond holds.
     */
    protected static void waitFor(BooleanSupplier cond) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // A pending task runs first. Only when none is due does the test sleep 5 ms and
            // advance the looper clock by 5 ms, so delayed posts fall due about when they would in
            // real time.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else {
                Thread.sleep(5);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            }
        }
    }
}
