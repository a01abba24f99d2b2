/*
 * Tests the UHF6 driver against the RFIDWithUHF reader and the tags in its field: single and
 * continuous inventory into the shared buffer, TID-mode keys, reads and writes in hex, ASCII and
 * GBK, locking, and the power and region settings. Each test starts with inventory stopped, TID
 * mode off and one tag in the field, and ends with UHF6Stop.
 */
package com.daltavel.uhf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.daltavel.uhf.Common.Comm;
import com.daltavel.uhf.Common.InventoryBuffer;
import com.daltavel.uhf.UHF5.UHF5helper.ReaderHelper;
import com.daltavel.uhf.UHF6.UHF006;
import com.rscja.deviceapi.RFIDWithUHF;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import sim.SimTag;

public class UHF6Test extends AppTest {

    static final String EPC_A = "E20000000000000000000001";
    static final String EPC_B = "E20000000000000000000002";
    // USER: "Hi", then GBK of two Chinese characters.
    static final String USER = "4869D6D0CEC4";

    RFIDWithUHF reader;
    UHF006 uhf6;
    List<InventoryBuffer.InventoryTagMap> rows;

    @Before
    public void setUp() {
        uhf6 = activity.uhf6;
        reader = Comm.baseTabFragment.mReader;
        reader.stopInventory();
        // Turns TID mode off, since an earlier test may have left it on.
        uhf6.uhf6SetInventoryTid(false);
        reader.field.clear();
        reader.field.add(new SimTag(EPC_A, "E2801100AAAA", USER, "00000000", -605));
        // The list is taken after startApp replaced the buffer, so it belongs to this test.
        rows = ReaderHelper.m_curInventoryBuffer.lsTagList;
    }

    @After
    public void tearDown() {
        uhf6.UHF6Stop();
    }

    @Test
    public void singleInventoryCountsRereads() {
        List<Message> inventory = new ArrayList<>();
        Comm.mInventoryHandler = recording(Comm.mInventoryHandler, inventory);
        uhf6.readTag(0);
        uhf6.readTag(0);
        assertEquals(1, rows.size());
        assertEquals(EPC_A, rows.get(0).strEPC);
        assertEquals(2, rows.get(0).nReadCount);
        // The two reads together leave one list refresh to run and a later one scheduled.
        assertOneRefreshDue(inventory);
    }

    @Test
    public void continuousInventoryFillsListAndScreen() throws Exception {
        reader.field.add(new SimTag(EPC_B, "E2801100BBBB", USER, "00000000", -700));
        uhf6.readTag(1);
        waitFor(() -> rows.size() == 2 && rows.get(1).nReadCount > 1 && screen().contains(EPC_B));
        // The tag's RSSI of -605 appears as -60.5; looking the row up through dtIndexMap means row
        // order does not matter.
        assertEquals("-60.5", rows.get(ReaderHelper.m_curInventoryBuffer.dtIndexMap.get(EPC_A)).strRSSI);
        assertTrue(screen().contains(EPC_A));
        uhf6.UHF6Stop();
        // Three pace intervals, 150 ms at rfidSleep 50, let a pass already running finish before
        // the count is taken.
        Thread.sleep(3 * Comm.rfidSleep);
        int count = rows.get(0).nReadCount;
        Thread.sleep(3 * Comm.rfidSleep);
        assertEquals(count, rows.get(0).nReadCount);
        assertRefreshEnded();
    }

    @Test
    public void tidModeKeepsTagsWithOneEpcApart() throws Exception {
        assertTrue(uhf6.uhf6SetInventoryTid(true));
        reader.field.add(new SimTag(EPC_A, "E2801100BBBB", USER, "00000000", -700));
        uhf6.readTag(2);
        waitFor(() -> rows.size() == 2);
        // In TID mode the key is EPC plus TID, so a second tag with EPC_A but another TID gets its
        // own row.
        assertTrue(ReaderHelper.m_curInventoryBuffer.dtIndexMap.containsKey(EPC_A + "E2801100BBBB"));
        // The reader refuses a mode change while it inventories; the flag stays.
        assertFalse(uhf6.uhf6SetInventoryTid(false));
        assertTrue(Comm.isInventoryTid);
    }

    @Test
    public void readsHexAsciiGbkWithOrWithoutChosenTag() {
        // The third argument counts two-byte units and the fourth is the start unit, so 3 units of
        // bank 2 give 12 hex digits; the last argument picks 0 hex, 1 ASCII or 2 GBK.
        assertEquals("E2801100AAAA", uhf6.uhf6readOp(0, 2, "3", "0", 0));
        assertEquals("00000000", Comm.strPwd);
        // With mCheckTag set, the reads must find that EPC; EPC_B below is not in the field.
        Comm.mCheckTag = EPC_A;
        assertEquals("Hi", uhf6.uhf6readOp(0, 3, "1", "0", 1));
        assertEquals("中文", uhf6.uhf6readOp(0, 3, "2", "1", 2));
        // Bank 1 from unit 2 for 6 units is the 12-byte EPC.
        assertEquals(EPC_A, uhf6.uhf6readOp(0, 1, "6", "2", 0));
        Comm.mCheckTag = EPC_B;
        assertTrue(uhf6.uhf6readOp(0, 3, "1", "0", 0).contains("fail"));
        Comm.strPwd = "123";
        // A three-digit password gets its own message instead of the plain read failure.
        assertEquals("password fail", uhf6.uhf6readOp(0, 3, "1", "0", 0));
        Comm.strPwd = "";
        Comm.mCheckTag = Comm.mChouseTag;
        reader.field.clear();
        assertTrue(uhf6.uhf6readOp(0, 3, "1", "0", 0).contains("fail"));
    }

    @Test
    public void writesHexAsciiGbk() {
        assertTrue(uhf6.uhf6writeOp(0, 3, "1", "0", 0, "1234"));
        assertTrue(uhf6.uhf6writeOp(0, 3, "2", "1", 1, "abc"));
        // "abc" fills 2 units, which is 4 bytes, and the read-back ends in 30, so the last byte
        // was filled with an ASCII 0.
        assertEquals("123461626330", uhf6.uhf6readOp(0, 3, "3", "0", 0));
        Comm.mCheckTag = EPC_A;
        assertTrue(uhf6.uhf6writeOp(0, 3, "1", "0", 2, "中"));
        assertEquals("中", uhf6.uhf6readOp(0, 3, "1", "0", 2));
        reader.field.clear();
        assertFalse(uhf6.uhf6writeOp(0, 3, "1", "0", 0, "1234"));
    }

    @Test
    public void locksWithTableCodeAndHexPassword() {
        SimTag tag = reader.field.get(0);
        for (String bad : new String[]{"", "1234", "1234567G"}) {
            Comm.strPwd = bad;
            // Empty, too-short and non-hex passwords are all refused, and the tag's lock code
            // stays empty.
            assertFalse(uhf6.uhf6lockOp(0, 2, 1));
        }
        assertEquals("", tag.lock);
        Comm.strPwd = "00000000";
        // The expected lock codes follow from the two table arguments, and each call replaces the
        // tag's code.
        assertTrue(uhf6.uhf6lockOp(0, 2, 1));
        assertEquals("008020", tag.lock);
        Comm.mCheckTag = EPC_A;
        assertTrue(uhf6.uhf6lockOp(0, 4, 2));
        assertEquals("000401", tag.lock);
        assertTrue(uhf6.uhf6lockOp(0, 4, 0));
        assertEquals("000800", tag.lock);
    }

    @Test
    public void powerAndRegionReadBackWhatWasSet() {
        assertTrue(uhf6.setOutputPower(17));
        assertEquals("17", uhf6.getOutputPower());
        // An out-of-range power is refused, and the earlier 17 stays.
        assertFalse(uhf6.setOutputPower(99));
        assertEquals("17", uhf6.getOutputPower());
        assertTrue(uhf6.setFrequencyRegion(3));
        assertEquals(3, uhf6.getFrequencyRegion());
    }
}
