/*
 * Tests the UHF7 driver against UhfReader, whose static tag field and firmware bytes set what the
 * reader answers. The tests cover connecting on Comm.COM and closing, output power, continuous
 * scanning into the shared buffer, addToList's counting, and bank reads in hex, ASCII and GBK.
 * Each test points Comm.COM at a temporary file and starts with one tag in the field.
 */
package com.daltavel.uhf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.daltavel.uhf.Common.Comm;
import com.daltavel.uhf.Common.InventoryBuffer;
import com.daltavel.uhf.UHF5.UHF5helper.ReaderHelper;
import com.daltavel.uhf.UHF7.EPC;
import com.daltavel.uhf.UHF7.UHF007;
import com.magicrf.uhfreaderlib.reader.UhfReader;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import sim.SimTag;

public class UHF7Test extends AppTest {

    static final String EPC_A = "300833B2DDD9014000000001";
    static final String EPC_B = "300833B2DDD9014000000002";

    UHF007 uhf7;

    @Before
    public void setUp() throws Exception {
        uhf7 = activity.uhf7;
        Comm.COM = existingPort();
        // The field is static, so it is cleared before the tag is added.
        UhfReader.field.clear();
        UhfReader.field.add(new SimTag(EPC_A, "E2003412", "4869D6D0CEC4", "00000000", -500));
    }

    @Test
    public void connectsAppliesPowerAndCloses() {
        UhfReader.firmware = new byte[]{2, 7};
        assertTrue(uhf7.UHF7Connect());
        assertArrayEquals(new byte[]{2, 7}, uhf7.versionBytes);
        // Connecting sets the output power to 26 by itself.
        assertEquals(26, UHF007.u7Reader.outputPower);
        uhf7.UHF7Close();
        assertNull(UHF007.u7Reader.getPortPath());
        // A path that does not exist makes the connect fail.
        Comm.COM = Comm.COM + ".missing";
        assertFalse(uhf7.UHF7Connect());
    }

    @Test
    public void setsOutputPowerKeepsFixedReading() {
        uhf7.UHF7Connect();
        uhf7.setUHF7OutputPower(18);
        assertEquals(18, UHF007.u7Reader.outputPower);
        // getOutputPower reports 26 even though 18 was set on the reader.
        assertEquals("26", uhf7.getOutputPower());
    }

    @Test
    public void scanCountsEpcsWhileRunning() throws Exception {
        UhfReader.field.add(new SimTag(EPC_B, "E2003413", "", "00000000", -500));
        List<Message> received = new ArrayList<>();
        Comm.mInventoryHandler = recording(Comm.mInventoryHandler, received);
        uhf7.UHF7Connect();
        uhf7.UHF7StartScan();
        List<InventoryBuffer.InventoryTagMap> rows = ReaderHelper.m_curInventoryBuffer.lsTagList;
        // Waits for both rows, a third read of EPC_B, and EPC_B on the screen.
        waitFor(() -> rows.size() == 2 && rows.get(1).nReadCount > 2 && screen().contains(EPC_B));
        // The first inventory message has what 1 and carries readCount in its bundle.
        assertEquals(1, received.get(0).what);
        assertTrue(received.get(0).getData().containsKey("readCount"));
        // Polling goes on at once; the list refresh waits its turn.
        int refreshes = received.size();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(refreshes, received.size());
        uhf7.UHF7StopScan();
        // The count is taken after the stop; assertRefreshEnded then runs the remaining tasks, and
        // the count must not change.
        int count = rows.get(0).nReadCount;
        assertRefreshEnded();
        assertEquals(count, rows.get(0).nReadCount);
    }

    @Test
    public void addToListCountsRepeatsAndListsEachEpcOnce() {
        List<EPC> list = new ArrayList<>();
        // addToList is static and also writes the shared buffer, so one sequence of calls checks
        // both the EPC list and the rows.
        UHF007.addToList(list, "A1");
        UHF007.addToList(list, "A1");
        UHF007.addToList(list, "B2");
        assertEquals(2, list.size());
        assertEquals(2, list.get(0).getCount());
        assertEquals(1, list.get(1).getCount());
        List<InventoryBuffer.InventoryTagMap> rows = ReaderHelper.m_curInventoryBuffer.lsTagList;
        assertEquals(2, rows.size());
        assertEquals("B2", rows.get(1).strEPC);
        assertEquals(2, rows.get(0).nReadCount);
        assertEquals(2, UHF007.readCount);
        // B2 was the second new EPC, so its row index is 1.
        assertEquals(Integer.valueOf(1), ReaderHelper.m_curInventoryBuffer.dtIndexMap.get("B2"));
    }

    @Test
    public void readsBanksAsHexAsciiGbk() {
        uhf7.UHF7Connect();
        // Bank 0 from unit 0 for 4 units is 8 zero bytes, which print as 16 hex digits.
        assertEquals("0000000000000000", uhf7.uhf7readOp(0, 0, "4", "0", 0));
        assertEquals(EPC_A, uhf7.uhf7readOp(0, 1, "6", "2", 0));
        assertEquals("E2003412", uhf7.uhf7readOp(0, 2, "2", "0", 0));
        assertEquals("Hi", uhf7.uhf7readOp(0, 3, "1", "0", 1));
        assertEquals("中文", uhf7.uhf7readOp(0, 3, "2", "1", 2));
        // A seven-digit password gives password fail, not read fail.
        Comm.strPwd = "1234567";
        assertEquals("password fail", uhf7.uhf7readOp(0, 3, "1", "0", 0));
        Comm.strPwd = "";
        UhfReader.field.clear();
        // With no tags in the field, the read fails both without and with a chosen tag.
        assertEquals("read fail", uhf7.uhf7readOp(0, 3, "1", "0", 0));
        Comm.mCheckTag = EPC_A;
        assertEquals("read fail", uhf7.uhf7readOp(0, 3, "1", "0", 0));
    }
}
