package com.cellsnet.serialport;

import java.io.File;

/**
 * Replacement for the serial port library's device record: the device file of a port.
 */
public class Device {
    private final File file;

    public Device(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
