/*
 * Builds UHF8 command frames as byte arrays. Each builder packs its arguments big endian into
 * params, and buildFrame adds the header, type, length, checksum and end mark. PacketParser checks
 * replies with the same calculateCheckSum.
 */
package com.daltavel.uhf.UHF8.rfid.cmd;

/**
 * Command frames of the UHF8 module: 0xBB, type 0x00, command, PL (2 bytes, big endian), params,
 * checksum (low byte of the sum from type to the last param), 0x7E.
 */
public class Commands {

    /**
     * Sums the bytes as unsigned values and keeps the low 8 bits: 0x22 + 0xF0 = 0x112 gives 0x12.
     */
    public static byte calculateCheckSum(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return (byte) sum;
    }

    private static byte[] buildFrame(int command, byte... params) {
        // A frame has seven bytes besides the params: header, type, command, two length bytes,
        // checksum and end mark. For example, buildReadSingleFrame gives BB 00 22 00 00 22 7E, its
        // checksum being 00+22+00+00.
        byte[] frame = new byte[params.length + 7];
        frame[0] = (byte) 0xBB;
        frame[1] = 0x00;
        frame[2] = (byte) command;
        frame[3] = (byte) (params.length >> 8);
        frame[4] = (byte) params.length;
        System.arraycopy(params, 0, frame, 5, params.length);
        // The sum covers frame[1] through the last param, that is type, command, PL and params.
        byte[] checked = new byte[params.length + 4];
        System.arraycopy(frame, 1, checked, 0, checked.length);
        frame[frame.length - 2] = calculateCheckSum(checked);
        frame[frame.length - 1] = 0x7E;
        return frame;
    }

    /** ap (4 bytes), then the rest. */
    private static byte[] withPassword(byte[] ap, byte... rest) {
        byte[] params = new byte[4 + rest.length];
        // A shorter ap leaves the remaining password bytes as zeros; bytes past the fourth are
        // ignored.
        System.arraycopy(ap, 0, params, 0, Math.min(4, ap.length));
        System.arraycopy(rest, 0, params, 4, rest.length);
        return params;
    }

    public static byte[] buildReadSingleFrame() {
        return buildFrame(0x22);
    }

    public static byte[] buildReadMultiFrame(int count) {
        // For example, count 10000 (0x2710) gives BB 00 27 00 03 22 27 10 83 7E.
        return buildFrame(0x27, (byte) 0x22, (byte) (count >> 8), (byte) count);
    }

    public static byte[] buildStopReadFrame() {
        return buildFrame(0x28);
    }

    public static byte[] buildSetSelectFrame(int target, int action, int memBank, long pointer, boolean truncate, byte[] mask) {
        byte[] params = new byte[7 + mask.length];
        // The fields are ORed without masking, so target must fit 3 bits, action 3 bits and
        // memBank 2 bits to stay in their own bits.
        params[0] = (byte) (target << 5 | action << 2 | memBank);
        for (int i = 0; i < 4; i++) {
            params[1 + i] = (byte) (pointer >> (24 - 8 * i));
        }
        // Gives the mask length in bits; one byte holds it only for masks of up to 31 bytes.
        params[5] = (byte) (mask.length * 8);
        params[6] = (byte) (truncate ? 0x80 : 0x00);
        System.arraycopy(mask, 0, params, 7, mask.length);
        return buildFrame(0x0C, params);
    }

    public static byte[] buildReadDataFrame(byte[] ap, byte mb, int sa, int dl) {
        // The params are four password bytes, the bank, then start and length as two bytes each, 9
        // bytes in all, so the frame is 16 bytes.
        return buildFrame(0x39, withPassword(ap, mb, (byte) (sa >> 8), (byte) sa, (byte) (dl >> 8), (byte) dl));
    }

    public static byte[] buildWriteDataFrame(byte[] ap, byte mb, int sa, int dl, byte[] data) {
        byte[] head = withPassword(ap, mb, (byte) (sa >> 8), (byte) sa, (byte) (dl >> 8), (byte) dl);
        byte[] params = new byte[head.length + data.length];
        System.arraycopy(head, 0, params, 0, head.length);
        System.arraycopy(data, 0, params, head.length, data.length);
        return buildFrame(0x49, params);
    }

    public static byte[] buildLockFrame(byte[] ap, int ld) {
        // ld goes as 3 bytes, high first; bits above the low 24 are dropped.
        return buildFrame(0x82, withPassword(ap, (byte) (ld >> 16), (byte) (ld >> 8), (byte) ld));
    }

    public static byte[] buildSetRegionFrame(byte region) {
        return buildFrame(0x07, region);
    }

    public static byte[] buildGetPaPowerFrame() {
        return buildFrame(0xB7);
    }

    public static byte[] buildSetPaPowerFrame(int power) {
        return buildFrame(0xB6, (byte) (power >> 8), (byte) power);
    }

    public static byte[] buildGetQueryFrame() {
        return buildFrame(0x0D);
    }

    public static byte[] buildSetQueryFrame(int dr, int m, int trext, int sel, int session, int target, int q) {
        // For example, trext 1, session 1, q 4 and 0 for the rest give params 11 20.
        return buildFrame(0x0E, (byte) (dr << 7 | m << 5 | trext << 4 | sel << 2 | session), (byte) (target << 7 | q << 3));
    }
}
