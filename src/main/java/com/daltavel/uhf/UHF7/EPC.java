/*
 * Is a plain holder of an EPC and its count; UHF007.addToList adds one per new EPC and raises the
 * count on repeats.
 */
package com.daltavel.uhf.UHF7;

/**
 * One EPC and how often it was read.
 */
public class EPC {
    private String epc;
    private int count;

    public String getEpc() {
        return epc;
    }

    public void setEpc(String epc) {
        this.epc = epc;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
