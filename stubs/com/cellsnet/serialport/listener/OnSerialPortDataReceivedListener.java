package com.cellsnet.serialport.listener;

/**
 * Replacement for the serial port library's listener of the bytes received.
 */
public interface OnSerialPortDataReceivedListener {
    void onDataReceived(byte[] bytes);
}
