/*
 * Holds one shared InventoryBuffer, which AppTest replaces before each test so that it starts
 * empty.
 */
package com.daltavel.uhf.UHF5.UHF5helper;

import com.daltavel.uhf.Common.InventoryBuffer;

public class ReaderHelper {
    /** The inventory that the drivers fill and the list screen shows. */
    public static InventoryBuffer m_curInventoryBuffer = new InventoryBuffer();
}
