package uhf.api;

/**
 * Stand-in for the UHF9 reader library's inventory callback: one call a tag read, with PC, EPC
 * and RSSI (2 bytes, tenths of dBm), one byte a char.
 */
public interface MultiLableCallBack {
    void method(char[] data);
}
