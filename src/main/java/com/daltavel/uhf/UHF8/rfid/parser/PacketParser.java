/*
 * Turns the serial byte stream into reply frames. Each onDataReceived call adds the new bytes to
 * pending, passes every whole valid frame to the listener, and keeps the unfinished tail for the
 * next call. Bytes before a 0xBB header are dropped.
 */
package com.daltavel.uhf.UHF8.rfid.parser;

import com.cellsnet.serialport.listener.OnSerialPortDataReceivedListener;
import com.daltavel.uhf.UHF8.rfid.cmd.Commands;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Gathers the bytes of the serial line into whole reply frames and hands on the valid ones: 0xBB,
 * type 0x01 or 0x02, command, PL (2 bytes), params, checksum, 0x7E. A broken frame is dropped
 * from its header on, and the search goes on at the next 0xBB.
 */
public class PacketParser implements OnSerialPortDataReceivedListener {

    public interface OnPacketParseListener {
        void onPacketReceived(byte[] packet);
    }

    private final OnPacketParseListener listener;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public PacketParser(OnPacketParseListener listener) {
        this.listener = listener;
    }

    public synchronized void reset() {
        pending.reset();
    }

    @Override
    public synchronized void onDataReceived(byte[] bytes) {
        pending.write(bytes, 0, bytes.length);
        byte[] buf = pending.toByteArray();
        int pos = 0;
        while (true) {
            while (pos < buf.length && buf[pos] != (byte) 0xBB) {
                pos++;
            }
            // Fewer than 7 bytes from the header cannot be a frame yet, so they wait for more
            // data.
            if (buf.length - pos < 7) {
                break;
            }
            // For example, PL 00 03 makes the frame 10 bytes long: 7 fixed bytes plus 3 params.
            int end = pos + 7 + (((buf[pos + 3] & 0xFF) << 8) | (buf[pos + 4] & 0xFF));
            if (end > buf.length) {
                break;
            }
            byte[] frame = Arrays.copyOfRange(buf, pos, end);
            boolean valid = (frame[1] == 0x01 || frame[1] == 0x02) && frame[frame.length - 1] == 0x7E
                    && frame[frame.length - 2] == Commands.calculateCheckSum(Arrays.copyOfRange(frame, 1, frame.length - 2));
            if (valid) {
                listener.onPacketReceived(frame);
                pos = end;
            } else {
                // Skipping only this 0xBB lets a real header inside the bad span still be found.
                pos++;
            }
        }
        // When no header was found, pos equals buf.length, so nothing is kept.
        pending.reset();
        pending.write(buf, pos, buf.length - pos);
    }
}
