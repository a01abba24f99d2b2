package com.cellsnet.serialport.listener;

import java.io.File;

/**
 * Replacement for the serial port library's open listener.
 */
public interface OnOpenSerialPortListener {
    void onSuccessfulOpen(File device);

    void onFail(File device, Status status);
}
