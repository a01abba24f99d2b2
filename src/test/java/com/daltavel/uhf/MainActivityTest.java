/*
 * Checks how MainActivity starts and pauses: it is the launcher activity, the fragment holds the
 * RFIDWithUHF singleton, UHF008 is created, a boolean in a read-write-lock message shows as key
 * and value, and pausing clears Comm.isrun.
 */
package com.daltavel.uhf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.daltavel.uhf.Common.Comm;
import com.rscja.deviceapi.RFIDWithUHF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithHandlersReaderAndDrivers() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(MainActivity.class.getName(),
                activity.getPackageManager().getLaunchIntentForPackage("com.daltavel.uhf").getComponent().getClassName());
        assertSame(RFIDWithUHF.getInstance(), Comm.baseTabFragment.mReader);
        assertNotNull(Comm.uhf8);
        // setup() takes the activity through onResume, so isrun is already true.
        assertTrue(Comm.isrun);

        Message msg = Message.obtain();
        Bundle b = new Bundle();
        b.putBoolean("isWriteSucceed", true);
        msg.setData(b);
        Comm.mRWLHandler.sendMessage(msg);
        // sendMessage only queues the message; idle() runs it on the main looper before the screen
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("isWriteSucceed: true\n", activity.textView.getText().toString());

        controller.pause();
        assertFalse(Comm.isrun);
    }
}
