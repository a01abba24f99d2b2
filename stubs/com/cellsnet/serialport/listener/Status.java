package com.cellsnet.serialport.listener;

/**
 * Replacement for the serial port library's reasons that a port did not open.
 */
public enum Status {
    NO_READ_WRITE_PERMISSION,
    OPEN_FAIL
}
