/*
 * Is a HashMap, so a later put under the same key, including "command", replaces the earlier
 * field.
 */
package com.daltavel.uhf.UHF8.rfid.parser;

import java.util.HashMap;

/**
 * The named fields of one reply, each as bytes, with the command under "command".
 */
public class ParamHashMap extends HashMap<String, byte[]> {

    public ParamHashMap(byte command) {
        put("command", new byte[]{command});
    }
}
