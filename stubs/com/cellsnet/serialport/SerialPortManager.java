package com.cellsnet.serialport;

import com.cellsnet.serialport.listener.OnOpenSerialPortListener;
import com.cellsnet.serialport.listener.OnSerialPortDataReceivedListener;
import com.cellsnet.serialport.listener.OnSerialPortDataSentListener;
import com.cellsnet.serialport.listener.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Replacement for the serial port library's manager: opens the device file for reading and
 * writing (the line settings, such as the baud rate, are left as the device has them) and hands
 * the bytes that a reader thread receives to the data-received listener.
 */
public class SerialPortManager {

    private OnOpenSerialPortListener openListener;
    private OnSerialPortDataReceivedListener receivedListener;
    private OnSerialPortDataSentListener sentListener;
    private FileOutputStream out;

    public void setOnOpenSerialPortListener(OnOpenSerialPortListener listener) {
        openListener = listener;
    }

    public void setOnSerialPortDataReceivedListener(OnSerialPortDataReceivedListener listener) {
        receivedListener = listener;
    }

    public void setOnSerialPortDataSentListener(OnSerialPortDataSentListener listener) {
        sentListener = listener;
    }

    public boolean openSerialPort(File device, int baudRate) {
        if (!device.canRead() || !device.canWrite()) {
            if (openListener != null) {
                openListener.onFail(device, device.exists() ? Status.NO_READ_WRITE_PERMISSION : Status.OPEN_FAIL);
            }
            return false;
        }
        final FileInputStream in;
        try {
            in = new FileInputStream(device);
            out = new FileOutputStream(device);
        } catch (IOException e) {
            if (openListener != null) {
                openListener.onFail(device, Status.OPEN_FAIL);
            }
            return false;
        }
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[512];
            try {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (receivedListener != null) {
                        receivedListener.onDataReceived(Arrays.copyOf(buffer, n));
                    }
                }
            } catch (IOException e) {
                // The device went away: the thread ends.
            }
        });
        reader.setDaemon(true);
        reader.start();
        if (openListener != null) {
            openListener.onSuccessfulOpen(device);
        }
        return true;
    }

    public boolean sendBytes(byte[] bytes) {
        if (out == null) {
            return false;
        }
        try {
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            return false;
        }
        if (sentListener != null) {
            sentListener.onDataSent(bytes);
        }
        return true;
    }
}
