/*
 * Keeps one open UHF reader per port: getInstance opens a new one when there is none yet or when
 * Comm.COM has changed since the last open.
 */
package com.daltavel.uhf.UHF9;

import com.daltavel.uhf.Common.Comm;

import uhf.api.UHF;

/**
 * Opens the UHF9 reader on Comm.COM and keeps it in mUHF.
 */
public class UHFClient {

    public static UHF mUHF;
    private static UHFClient client;
    private static String port;

    /** The client for the reader on Comm.COM, opened on first use; null when it can't be opened. */
    public static synchronized UHFClient getInstance() {
        if (client == null || !Comm.COM.equals(port)) {
            UHF reader = new UHF(Comm.COM);
            // On failure, client, port and mUHF stay as they were, so the next call tries again.
            if (!reader.open()) {
                return null;
            }
            mUHF = reader;
            port = Comm.COM;
            client = new UHFClient();
        }
        return client;
    }
}
