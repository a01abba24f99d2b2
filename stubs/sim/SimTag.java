package sim;

import java.util.List;

/**
 * Stand-in: one simulated UHF tag in a reader stand-in's field, shared by the device stand-ins.
 * Memory is hex text per bank, addressed in 16-bit words: 0 RESERVED (kill and access password),
 * 1 EPC (CRC, PC, EPC), 2 TID, 3 USER.
 */
public class SimTag {

    public final String[] banks = new String[4];
    /** Signal strength in tenths of dBm. */
    public int rssi;
    /** The last lock payload applied to the tag. */
    public String lock = "";

    public SimTag(String epc, String tid, String user, String accessPwd, int rssi) {
        banks[0] = "00000000" + accessPwd;
        banks[1] = "0000" + String.format("%04X", epc.length() / 4 << 11) + epc;
        banks[2] = tid;
        banks[3] = user;
        this.rssi = rssi;
    }

    public String pc() {
        return banks[1].substring(4, 8);
    }

    /** The EPC, as long as the PC says. */
    public String epc() {
        return banks[1].substring(8, 8 + (Integer.parseInt(pc(), 16) >> 11) * 4);
    }

    public String uii() {
        return pc() + epc();
    }

    /** A zero access password lets any password through. */
    public boolean allows(String pwd) {
        String access = banks[0].substring(8, 16);
        return access.equals("00000000") || access.equalsIgnoreCase(pwd);
    }

    /** Hex of count words from word start of the bank, or null past its end. */
    public String read(int bank, int start, int count) {
        if (bank < 0 || bank > 3 || count < 1 || (start + count) * 4 > banks[bank].length()) {
            return null;
        }
        return banks[bank].substring(start * 4, (start + count) * 4);
    }

    public boolean write(int bank, int start, String hex) {
        if (read(bank, start, hex.length() / 4) == null || hex.length() % 4 != 0) {
            return false;
        }
        banks[bank] = banks[bank].substring(0, start * 4) + hex.toUpperCase() + banks[bank].substring(start * 4 + hex.length());
        return true;
    }

    /** The first tag of the field whose EPC starts with the filter; any tag for an empty one. */
    public static SimTag find(List<SimTag> field, String epcFilter) {
        for (SimTag tag : field) {
            if (epcFilter == null || tag.epc().startsWith(epcFilter.toUpperCase())) {
                return tag;
            }
        }
        return null;
    }
}
