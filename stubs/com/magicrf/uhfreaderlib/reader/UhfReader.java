package com.magicrf.uhfreaderlib.reader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sim.SimTag;

/**
 * Stand-in for the UHF7 reader module on a serial port: it opens when the port path exists and
 * answers from the simulated tags in its field, its firmware and its output power.
 */
public class UhfReader {

    public static final List<SimTag> field = new CopyOnWriteArrayList<>();
    public static byte[] firmware = {1, 0};

    private static String portPath;
    private static UhfReader reader;

    private String path;
    private boolean open;
    public int outputPower;

    public static void setPortPath(String path) {
        portPath = path;
    }

    /** The reader on the port path set last, opened when it isn't open there yet. */
    public static synchronized UhfReader getInstance() {
        if (reader == null || !reader.open || !reader.path.equals(portPath)) {
            reader = new UhfReader();
            reader.path = portPath;
            reader.open = portPath != null && new File(portPath).exists();
        }
        return reader;
    }

    /** null unless the reader is open. */
    public String getPortPath() {
        return open ? path : null;
    }

    public byte[] getFirmware() {
        return open ? firmware.clone() : null;
    }

    public void close() {
        open = false;
    }

    public boolean setOutputPower(int power) {
        if (!open) {
            return false;
        }
        outputPower = power;
        return true;
    }

    /** The EPC of every tag in the field. */
    public List<byte[]> inventoryRealTime() {
        if (!open) {
            return null;
        }
        List<byte[]> epcs = new ArrayList<>();
        for (SimTag tag : field) {
            epcs.add(Tools.HexString2Bytes(tag.epc()));
        }
        return epcs;
    }

    /** count words from start of the bank of the first tag in the field, or null. */
    public byte[] readFrom6C(int bank, int start, int count, byte[] pwd) {
        SimTag tag = SimTag.find(field, null);
        if (!open || tag == null || !tag.allows(Tools.Bytes2HexString(pwd, pwd.length))) {
            return null;
        }
        String data = tag.read(bank, start, count);
        return data == null ? null : Tools.HexString2Bytes(data);
    }
}
