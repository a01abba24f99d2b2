package uhf.api;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sim.SimTag;

/**
 * Stand-in for the UHF9 reader module: opens when its device path exists and answers each
 * command from the simulated tags in its field and its firmware, power, region and timing.
 */
public class UHF {

    public static final List<SimTag> field = new CopyOnWriteArrayList<>();
    public static Ware firmware = new Ware(0x0b, 1, 2, 3);
    public static int readPower = 30;
    public static int writePower = 30;
    public static int region = 2;
    public static int workTime = 0;
    public static int interval = 20;

    private static volatile boolean scanning;
    private final String path;
    private MultiLableCallBack callBack;

    public UHF(String path) {
        this.path = path;
    }

    public boolean open() {
        return path != null && new File(path).exists();
    }

    public void setCallBack(MultiLableCallBack callBack) {
        this.callBack = callBack;
    }

    public boolean command(char code, Object param) {
        switch (code) {
            case 0x0b: {
                Ware ware = (Ware) param;
                ware.major_version = firmware.major_version;
                ware.minor_version = firmware.minor_version;
                ware.revision_version = firmware.revision_version;
                return true;
            }
            case 23:
                if (callBack == null || scanning) {
                    return false;
                }
                scanning = true;
                int rounds = ((Multi_query_epc) param).query_total;
                new Thread(() -> inventory(callBack, rounds)).start();
                return true;
            case 24:
                scanning = false;
                return true;
            case 25:
            case 26: {
                Tags_data td = (Tags_data) param;
                SimTag tag = match(td.password, td.filterData, td.filterData_len);
                if (tag == null) {
                    return false;
                }
                if (code == 26) {
                    return td.data.length >= td.data_len * 2 && tag.write(td.mem_bank, td.start_addr, charsToHex(td.data, td.data_len * 2));
                }
                String hex = tag.read(td.mem_bank, td.start_addr, td.data_len);
                if (hex == null) {
                    return false;
                }
                td.data = hexToChars(hex);
                return true;
            }
            case 27: {
                Lock lock = (Lock) param;
                SimTag tag = match(lock.password, lock.filterData, lock.filterData_len);
                if (tag == null || lock.lData < 1 || lock.lData > 3) {
                    return false;
                }
                tag.lock = String.valueOf(lock.lData);
                return true;
            }
            case 12: {
                Power power = (Power) param;
                power.read = readPower;
                power.write = writePower;
                return true;
            }
            case 0x00: {
                Power power = (Power) param;
                if (power.read < 0 || power.read > 33 || power.write < 0 || power.write > 33) {
                    return false;
                }
                readPower = power.read;
                writePower = power.write;
                return true;
            }
            case 0x11:
                ((Frequency_region) param).region = region;
                return true;
            case 0x09:
                if (param == null) {
                    return false;
                }
                region = ((Frequency_region) param).region;
                return true;
            case 0x1e: {
                Multi_interval mi = (Multi_interval) param;
                mi.work_time = workTime;
                mi.interval = interval;
                return true;
            }
            case 0x1d: {
                Multi_interval mi = (Multi_interval) param;
                workTime = mi.work_time;
                interval = mi.interval;
                return true;
            }
            default:
                return false;
        }
    }

    /** Reports every tag of the field each round, interval ms apart, until stopped, rounds or the run time end. */
    private static void inventory(MultiLableCallBack callBack, int rounds) {
        long end = workTime > 0 ? System.currentTimeMillis() + workTime : Long.MAX_VALUE;
        for (int round = 0; scanning && (rounds == 0 || round < rounds) && System.currentTimeMillis() < end; round++) {
            for (SimTag tag : field) {
                callBack.method(hexToChars(tag.uii() + String.format("%04X", tag.rssi & 0xFFFF)));
            }
            try {
                Thread.sleep(Math.max(interval, 10));
            } catch (InterruptedException e) {
                break;
            }
        }
        scanning = false;
    }

    /** The tag of the field that the filter (EPC bytes) picks, when the password lets through. */
    private static SimTag match(String password, char[] filter, int filterLen) {
        SimTag tag = SimTag.find(field, filterLen > 0 ? charsToHex(filter, filterLen) : null);
        return tag != null && tag.allows(password) ? tag : null;
    }

    private static char[] hexToChars(String hex) {
        char[] data = new char[hex.length() / 2];
        ShareData.StringToChar(hex.replaceAll(".{2}(?!$)", "$0 "), data, data.length);
        return data;
    }

    private static String charsToHex(char[] data, int len) {
        return ShareData.CharToString(data, len).replace(" ", "");
    }
}
