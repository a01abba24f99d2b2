package com.daltavel.uhf.UHF8.rfid.parser;

import com.daltavel.uhf.Common.StringTool;

import java.util.HashMap;
import java.util.Map;

/**
 * The named fields of one reply, each as bytes, with the command under "command".
 */
public class ParamHashMap extends HashMap<String, byte[]> {

    public ParamHashMap(byte command) {
        put("command", new byte[]{command});
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, byte[]> e : entrySet()) {
            sb.append(e.getKey()).append('=').append(StringTool.byteArrayToString(e.getValue(), 0, e.getValue().length)).append('\n');
        }
        return sb.toString();
    }
}
