package com.daltavel.uhf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;
import android.os.Message;

import com.daltavel.uhf.Common.Comm;
import com.daltavel.uhf.Common.InventoryBuffer;
import com.daltavel.uhf.Common.StringTool;
import com.daltavel.uhf.UHF5.UHF5helper.ReaderHelper;
import com.daltavel.uhf.UHF8.UHF008;
import com.daltavel.uhf.UHF8.rfid.parser.PacketDetailParser;
import com.daltavel.uhf.UHF8.rfid.parser.PacketParser;
import com.daltavel.uhf.UHF8.rfid.parser.ParamHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Plays the UHF8 module at the far end of a pty pair made by socat. */
public class UHF8Test extends AppTest {

    static final String EPC_A = "E2 00 00 00 00 00 00 00 00 00 00 0A";
    static final String EPC_B = "E2 00 00 00 00 00 00 00 00 00 00 0B";
    static final String GET_QUERY = "BB 00 0D 00 00 0D 7E";

    Process socat;
    FileOutputStream module;
    final LinkedBlockingQueue<Integer> sent = new LinkedBlockingQueue<>();
    UHF008 uhf8;

    @Before
    public void setUp() throws Exception {
        Path dir = Files.createTempDirectory("uhf8");
        File a = dir.resolve("A").toFile(), b = dir.resolve("B").toFile();
        socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b)
                .redirectErrorStream(true).redirectOutput(dir.resolve("socat.log").toFile()).start();
        settle(() -> a.exists() && b.exists());
        FileInputStream in = new FileInputStream(b);
        module = new FileOutputStream(b);
        Thread pump = new Thread(() -> {
            try {
                for (int c; (c = in.read()) >= 0; ) {
                    sent.add(c);
                }
            } catch (IOException e) {
                // The pty closed.
            }
        });
        pump.setDaemon(true);
        pump.start();
        Comm.COM = a.getPath();
        uhf8 = Comm.uhf8;
        assertTrue(uhf8.UHF8Connect());
        expect(GET_QUERY, "BB 00 0E 00 02 11 30 51 7E", "BB 00 B6 00 02 0A 28 EA 7E", "BB 00 07 00 01 02 0A 7E");
        reply(1, 0x0D, "11 30");
        waitFor(() -> !uhf8.isSetParms);
    }

    @After
    public void tearDown() {
        uhf8.UHF8stopScan();
        socat.destroy();
    }

    /** The next command frames that the driver sent, as spaced hex. */
    void expect(String... frames) throws InterruptedException {
        for (String frame : frames) {
            StringBuilder sb = new StringBuilder();
            int length = 7;
            for (int i = 0; i < length; i++) {
                Integer c = sent.poll(5, TimeUnit.SECONDS);
                if (c == null) {
                    fail("no frame; expected " + frame);
                }
                sb.append(String.format(i == 0 ? "%02X" : " %02X", c));
                if (i == 4) {
                    length += Integer.parseInt(sb.substring(9, 11) + sb.substring(12, 14), 16);
                }
            }
            assertEquals(frame, sb.toString());
        }
    }

    static byte[] frame(int type, int command, String params) {
        String body = String.format("%02X %02X %02X %02X %s", type, command, params.length() / 3 + 1 >> 8, (params.length() + 1) / 3, params).trim();
        int sum = 0;
        for (String b : body.split(" ")) {
            sum += Integer.parseInt(b, 16);
        }
        return com.cellsnet.serialport.utils.ByteArrayUtils.toBytes("BB " + body + String.format(" %02X 7E", sum & 0xFF));
    }

    /** A command frame to the module, as spaced hex. */
    static String cmd(int command, String params) {
        byte[] f = frame(0, command, params);
        return StringTool.byteArrayToString(f, 0, f.length);
    }

    void reply(int type, int command, String params) throws IOException {
        module.write(frame(type, command, params));
        module.flush();
    }

    @Test
    public void connectFailsWhenPortCannotOpen() {
        Comm.COM = Comm.COM + "-missing";
        assertFalse(new UHF008().UHF8Connect());
    }

    @Test
    public void scanFillsListFromSplitNoticesUntilStopped() throws Exception {
        List<Message> inventory = new ArrayList<>();
        Comm.mInventoryHandler = recording(Comm.mInventoryHandler, inventory);
        uhf8.UHF8startScan();
        expect(GET_QUERY, "BB 00 0E 00 02 11 30 51 7E", "BB 00 27 00 03 22 FF FF 4A 7E", "BB 00 28 00 00 28 7E", "BB 00 27 00 03 22 FF FF 4A 7E");
        byte[] b = frame(2, 0x22, "C8 30 00 " + EPC_B + " 12 34");
        module.write(frame(2, 0x22, "C5 30 00 " + EPC_A + " 12 34"));
        module.write(b, 0, 9);
        module.flush();
        Thread.sleep(20);
        module.write(b, 9, b.length - 9);
        module.write(frame(2, 0x22, "C6 30 00 " + EPC_A + " 12 34"));
        module.flush();
        List<InventoryBuffer.InventoryTagMap> rows = ReaderHelper.m_curInventoryBuffer.lsTagList;
        waitFor(() -> rows.size() == 2 && rows.get(0).nReadCount == 2 && screen().contains(EPC_B));
        assertEquals("C6", rows.get(0).strRSSI);
        assertEquals("30 00", rows.get(0).strPC);
        assertEquals(3, inventory.get(0).what);
        assertTrue(inventory.get(0).getData().getInt("readCount") > 0);
        module.write(frame(2, 0x22, "C7 30 00 " + EPC_A + " 12 34"));
        module.write(frame(2, 0x22, "C7 30 00 " + EPC_B + " 12 34"));
        module.flush();
        settle(() -> rows.get(0).nReadCount == 3 && rows.get(1).nReadCount == 2);
        assertOneRefreshDue(inventory);
        uhf8.UHF8stopScan();
        expect("BB 00 28 00 00 28 7E");
        assertRefreshEnded();
    }

    @Test
    public void singleReadSendsItsFrame() throws Exception {
        uhf8.readTagSingle();
        expect("BB 00 22 00 00 22 7E");
        reply(2, 0x22, "C5 30 00 " + EPC_A + " 12 34");
        waitFor(() -> ReaderHelper.m_curInventoryBuffer.lsTagList.size() == 1);
    }

    @Test
    public void readRepliesGoToScreenAsHexAsciiGbkOrBytes() throws Exception {
        String tagData = "0E 30 00 " + EPC_A + " ";
        assertEquals("", uhf8.UHF8readTag(0, 3, "2", "0", 0));
        expect(GET_QUERY, "BB 00 0E 00 02 11 00 21 7E", "BB 00 39 00 09 00 00 00 00 03 00 00 00 02 47 7E");
        reply(1, 0x39, tagData + "12 34 AB CD");
        assertEquals("1234ABCD", nextBundle(rwl).getString("readData"));
        assertEquals("readData: 1234ABCD\n", screen());

        Comm.mCheckTag = EPC_A;
        uhf8.UHF8readTag(0, 3, "1", "10", 1);
        expect(GET_QUERY, "BB 00 0E 00 02 11 00 21 7E",
                cmd(0x0C, "01 00 00 00 20 60 00 " + EPC_A), "BB 00 39 00 09 00 00 00 00 03 00 10 00 01 56 7E");
        reply(1, 0x39, tagData + "48 69");
        assertEquals("Hi", nextBundle(rwl).getString("readData"));

        uhf8.UHF8readTag(0, 3, "1", "0", 2);
        reply(1, 0x39, tagData + "D6 D0");
        assertEquals("中", nextBundle(rwl).getString("readData"));

        Comm.opeT = Comm.operateType.readOpe_byte;
        reply(1, 0x39, tagData + "01 FF");
        assertArrayEquals(new byte[]{1, (byte) 0xFF}, nextBundle(rwl).getByteArray("readData"));
    }

    @Test
    public void writeSendsDataAndReportsResult() throws Exception {
        Comm.strPwd = "0000000";
        assertEquals("password Err", uhf8.UHF8writeTag(0, 3, "1", "0", 0, "ABCD"));
        Comm.strPwd = "11223344";
        assertEquals("", uhf8.UHF8writeTag(0, 3, "4", "0", 0, "ABCDEF"));
        expect(GET_QUERY, "BB 00 0E 00 02 11 00 21 7E", GET_QUERY, "BB 00 0E 00 02 11 00 21 7E",
                cmd(0x49, "11 22 33 44 03 00 00 00 02 AB CD EF 00"));
        reply(1, 0x49, "0E 30 00 " + EPC_A + " 00");
        assertTrue(nextBundle(rwl).getBoolean("isWriteSucceed"));
        uhf8.UHF8writeTagByte(0, 1, "1", "2", new byte[]{0x12, 0x34});
        expect(GET_QUERY, "BB 00 0E 00 02 11 00 21 7E", "BB 00 49 00 0B 11 22 33 44 01 00 02 00 01 12 34 48 7E");
        reply(1, 0x49, "0E 30 00 " + EPC_A + " 10");
        assertFalse(nextBundle(rwl).getBoolean("isWriteSucceed", true));
        // Odd ASCII and GBK byte counts are padded to whole words; a chosen tag is selected by EPC.
        uhf8.UHF8writeTag(0, 3, "1", "0", 1, "ABC");
        uhf8.UHF8writeTag(0, 3, "1", "0", 2, "A中");
        Comm.mCheckTag = EPC_A;
        uhf8.UHF8writeTag(0, 3, "1", "0", 0, "1234");
        expect(GET_QUERY, "BB 00 0E 00 02 11 00 21 7E", cmd(0x49, "11 22 33 44 03 00 00 00 02 41 42 43 30"),
                GET_QUERY, "BB 00 0E 00 02 11 00 21 7E", cmd(0x49, "11 22 33 44 03 00 00 00 02 41 D6 D0 30"),
                GET_QUERY, "BB 00 0E 00 02 11 00 21 7E", cmd(0x0C, "01 00 00 00 20 60 00 " + EPC_A),
                cmd(0x49, "11 22 33 44 03 00 00 00 01 12 34"));
    }

    @Test
    public void lockSendsTablePayloadOnlyWithHexPassword() throws Exception {
        Comm.strPwd = "1122334G";
        assertFalse(uhf8.UHF8lockOp(0, 2, 1));
        Comm.strPwd = "11223344";
        assertTrue(uhf8.UHF8lockOp(0, 2, 1));
        expect(GET_QUERY, "BB 00 0E 00 02 11 00 21 7E", GET_QUERY, "BB 00 0E 00 02 11 00 21 7E",
                "BB 00 82 00 07 11 22 33 44 00 80 20 D3 7E");
        reply(1, 0x82, "0E 30 00 " + EPC_A + " 00");
        assertTrue(nextBundle(rwl).getBoolean("isLockSucceed"));
        assertTrue(uhf8.UHF8lockOp(0, 4, 0));
        expect(GET_QUERY, "BB 00 0E 00 02 11 00 21 7E", cmd(0x82, "11 22 33 44 00 08 00"));
    }

    @Test
    public void powerFramesAndReplies() throws Exception {
        uhf8.UHF8getPower();
        uhf8.UHF8setPower(1800);
        expect("BB 00 B7 00 00 B7 7E", "BB 00 B6 00 02 07 08 C7 7E");
        reply(1, 0xB7, "06 40");
        assertEquals(1, nextBundle(other).getInt("ant1Power"));
        reply(1, 0xB6, "00");
        assertTrue(nextBundle(other).getBoolean("isSetPower"));
    }

    @Test
    public void regionFrameAndReply() throws Exception {
        uhf8.UHF8setRegion(2);
        uhf8.UHF8setRegion(7);
        expect("BB 00 07 00 01 03 0B 7E", "BB 00 07 00 01 02 0A 7E");
        reply(1, 0x07, "00");
        assertTrue(nextBundle(other).getBoolean("isSetReg"));
    }

    @Test
    public void sessionAndQFromReplies() throws Exception {
        uhf8.UHF8getParameters();
        expect(GET_QUERY);
        reply(1, 0x0D, "12 20");
        Bundle b = nextBundle(other);
        assertEquals(2, b.getInt("session"));
        assertEquals(4, b.getInt("Q"));
        assertEquals(2, Comm.session);
        reply(1, 0x0D, "10 08");
        assertEquals(1, nextBundle(other).getInt("Q"));
        reply(1, 0x0E, "00");
        b = nextBundle(other);
        assertEquals(1, b.getInt("isSetQ"));
        assertTrue(b.getBoolean("isSetSes"));
    }

    @Test
    public void errorRepliesFollowPendingOperation() throws Exception {
        Comm.opeT = Comm.operateType.writeOpe;
        reply(1, 0xFF, "16 0E 30 00 " + EPC_A);
        Bundle b = nextBundle(rwl);
        assertEquals("16 0E 30 00 " + EPC_A, b.getString("Err"));
        assertFalse(b.getBoolean("isWriteSucceed", true));
        Comm.opeT = Comm.operateType.setReg;
        reply(1, 0xFF, "17");
        b = nextBundle(other);
        assertEquals("17", b.getString("Err"));
        assertFalse(b.getBoolean("isSetReg", true));
        assertEquals(1, rwl.size());
    }

    @Test
    public void otherRepliesFillResultMapAndBrokenFramesAreRefused() {
        PacketDetailParser parser = new PacketDetailParser();
        ParamHashMap map = parser.parsePacket(frame(1, 0x03, "00 56 31"));
        assertEquals("56 31", StringTool.byteArrayToString(map.get("firmware_version"), 0, 2));
        assertEquals(5, parser.parsePacket(frame(1, 0xAA, "05")).get("channel_index")[0]);
        assertEquals(1, parser.parsePacket(frame(1, 0x99, "05")).size());
        byte[] good = frame(1, 0x28, "00");
        for (int i : new int[]{0, 1, 4, 6, 7}) {
            byte[] bad = good.clone();
            bad[i]++;
            try {
                parser.parsePacket(bad);
                fail("accepted a broken frame at " + i);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }

    @Test
    public void packetParserJoinsChunksAndDropsBrokenFrames() {
        List<byte[]> packets = new ArrayList<>();
        PacketParser parser = new PacketParser(packets::add);
        byte[] good = frame(1, 0x28, "00");
        byte[] badSum = good.clone();
        badSum[6]++;
        byte[] badEnd = good.clone();
        badEnd[7] = 0x7F;
        parser.onDataReceived(new byte[]{0x55, good[0], good[1]});
        parser.onDataReceived(java.util.Arrays.copyOfRange(good, 2, good.length));
        parser.onDataReceived(badSum);
        parser.onDataReceived(badEnd);
        parser.onDataReceived(good);
        assertEquals(2, packets.size());
        assertArrayEquals(good, packets.get(1));
        parser.onDataReceived(new byte[]{good[0]});
        parser.reset();
        parser.onDataReceived(java.util.Arrays.copyOfRange(good, 1, good.length));
        assertEquals(2, packets.size());
    }
}
