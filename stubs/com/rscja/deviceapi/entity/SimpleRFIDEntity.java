package com.rscja.deviceapi.entity;

/**
 * Stand-in for the UHF6 reader library's read result: the data read, as hex.
 */
public class SimpleRFIDEntity {
    private final String data;

    public SimpleRFIDEntity(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
