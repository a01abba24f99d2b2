package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.SimpleRFIDEntity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sim.SimTag;

/**
 * Stand-in for the UHF6 reader module: answers from the simulated tags in its field and its own
 * power, region and TID mode. A UII is PC + EPC.
 */
public class RFIDWithUHF {

    public enum BankEnum { RESERVED, UII, TID, USER }

    private static RFIDWithUHF instance;

    public final List<SimTag> field = new CopyOnWriteArrayList<>();
    private int power = 30;
    private int frequencyMode = 0;
    private boolean epcTidMode;
    private boolean inventorying;
    private int next;

    public static synchronized RFIDWithUHF getInstance() {
        if (instance == null) {
            instance = new RFIDWithUHF();
        }
        return instance;
    }

    public String inventorySingleTag() {
        return field.isEmpty() ? null : field.get(0).uii();
    }

    public String convertUiiToEPC(String uii) {
        return uii.substring(4, 4 + (Integer.parseInt(uii.substring(0, 4), 16) >> 11) * 4);
    }

    public synchronized boolean startInventoryTag(int flag, int q) {
        if (inventorying) {
            return false;
        }
        inventorying = true;
        return true;
    }

    public synchronized boolean stopInventory() {
        inventorying = false;
        return true;
    }

    /** The next tag of the field while inventory runs, as {TID, UII, RSSI}; TID is zeros outside TID mode. */
    public synchronized String[] readTagFromBuffer() {
        if (!inventorying || field.isEmpty()) {
            return null;
        }
        SimTag tag = field.get(next++ % field.size());
        return new String[]{epcTidMode ? tag.banks[2] : "000000000000000000000000", tag.uii(), String.valueOf(tag.rssi / 10.0)};
    }

    public SimpleRFIDEntity readData(String pwd, BankEnum bank, int ptr, int cnt) {
        String data = read(pwd, bank, ptr, cnt, SimTag.find(field, null));
        return data == null ? null : new SimpleRFIDEntity(data);
    }

    public String readData(String pwd, BankEnum bank, int ptr, int cnt, String uii) {
        return read(pwd, bank, ptr, cnt, byUii(uii));
    }

    public boolean writeData(String pwd, BankEnum bank, int ptr, int cnt, String data, String uii) {
        SimTag tag = byUii(uii);
        return tag != null && tag.allows(pwd) && data.length() >= cnt * 4 && tag.write(bank.ordinal(), ptr, data.substring(0, cnt * 4));
    }

    public boolean lockMem(String pwd, String lockCode, String uii) {
        SimTag tag = byUii(uii);
        if (tag == null || !tag.allows(pwd) || !lockCode.matches("[0-9A-Fa-f]{6}")) {
            return false;
        }
        tag.lock = lockCode;
        return true;
    }

    public int getPower() {
        return power;
    }

    public boolean setPower(int power) {
        if (power < 5 || power > 30) {
            return false;
        }
        this.power = power;
        return true;
    }

    public int getFrequencyMode() {
        return frequencyMode;
    }

    public boolean setFrequencyMode(byte mode) {
        if (mode < 0) {
            return false;
        }
        frequencyMode = mode;
        return true;
    }

    /** Refused while inventory runs. */
    public synchronized boolean setEPCTIDMode(boolean enable) {
        if (inventorying) {
            return false;
        }
        epcTidMode = enable;
        return true;
    }

    private static String read(String pwd, BankEnum bank, int ptr, int cnt, SimTag tag) {
        return tag == null || !tag.allows(pwd) ? null : tag.read(bank.ordinal(), ptr, cnt);
    }

    /** The tag whose EPC is the one in the UII. */
    private SimTag byUii(String uii) {
        for (SimTag tag : field) {
            if (uii != null && uii.length() > 4 && tag.epc().equalsIgnoreCase(uii.substring(4))) {
                return tag;
            }
        }
        return null;
    }
}
