/*
 * Holds one inventory. dtIndexMap maps each tag key to its index in lsTagList, so a reread can
 * update its row in place, and the two must always change together.
 */
package com.daltavel.uhf.Common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tags of one inventory: the rows in order and, by key, each row's position in lsTagList.
 */
public class InventoryBuffer {

    public List<InventoryTagMap> lsTagList = new ArrayList<>();
    public Map<String, Integer> dtIndexMap = new HashMap<>();

    public static class InventoryTagMap {
        public String strEPC;
        public String strPC;
        public String strRSSI;
        public int nReadCount;
        public byte[] bData;
    }
}
