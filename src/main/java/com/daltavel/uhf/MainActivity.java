/*
 * Sets up the app, with a single TextView as the screen and three main-thread handlers that turn
 * what the drivers post into text. The inventory handler ignores the message and prints
 * Comm.lsTagList, one line per tag with EPC, read count and RSSI; the other two print the message
 * bundle. The handlers and the fragment holding the reader go into Comm before the drivers are
 * created, and onResume and onPause switch Comm.isrun.
 */
package com.daltavel.uhf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.daltavel.uhf.Common.Comm;
import com.daltavel.uhf.Common.InventoryBuffer;
import com.daltavel.uhf.Common.StringTool;
import com.daltavel.uhf.UHF6.UHF006;
import com.daltavel.uhf.UHF7.UHF007;
import com.daltavel.uhf.UHF8.UHF008;
import com.daltavel.uhf.UHF9.UHF009;

import java.util.List;

/**
 * The start: installs the handlers that show what the drivers report and creates the drivers.
 */
public class MainActivity extends Activity {

    public TextView textView;
    public UHF006 uhf6;
    public UHF007 uhf7;
    public UHF009 uhf9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textView = new TextView(this);
        setContentView(textView);

        // The no-argument Handler binds to the looper of the thread running onCreate, which is the
        // main thread, so drivers can send to it from their own threads.
        Comm.mInventoryHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                StringBuilder sb = new StringBuilder();
                List<InventoryBuffer.InventoryTagMap> tags = Comm.lsTagList;
                // A null list leaves the screen empty instead of throwing.
                for (int i = 0; tags != null && i < tags.size(); i++) {
                    InventoryBuffer.InventoryTagMap tag = tags.get(i);
                    sb.append(tag.strEPC).append("  ").append(tag.nReadCount).append("  ").append(tag.strRSSI).append('\n');
                }
                textView.setText(sb);
            }
        };
        Comm.mRWLHandler = new BundleHandler();
        Comm.mOtherHandler = new BundleHandler();

        Comm.baseTabFragment = new BaseTabFragment();
        // commitNow runs the fragment's onCreate at once, so mReader is set before the drivers
        // below are built.
        getFragmentManager().beginTransaction().add(Comm.baseTabFragment, "base").commitNow();

        Comm.uhf8 = new UHF008();
        uhf6 = new UHF006();
        uhf7 = new UHF007();
        uhf9 = new UHF009();
    }

    /** Shows each key and value of the bundle it gets. */
    private class BundleHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            StringBuilder sb = new StringBuilder();
            for (String key : b.keySet()) {
                Object value = b.get(key);
                // byte[] values print as upper-case hex; every other value prints through its
                // toString.
                sb.append(key).append(": ").append(value instanceof byte[] ? StringTool.bytesToHexString((byte[]) value) : value).append('\n');
            }
            textView.setText(sb);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Comm.isrun = true;
    }

    @Override
    protected void onPause() {
        Comm.isrun = false;
        super.onPause();
    }
}
