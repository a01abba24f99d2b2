package com.cellsnet.serialport.listener;

/**
 * Replacement for the serial port library's listener of the bytes sent.
 */
public interface OnSerialPortDataSentListener {
    void onDataSent(byte[] bytes);
}
