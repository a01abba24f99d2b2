/*
 * Keeps the UHF6 reader in a fragment: onCreate fetches it once from RFIDWithUHF.getInstance(),
 * and the screens and drivers reach it through Comm.baseTabFragment.
 */
package com.daltavel.uhf;

import android.app.Fragment;
import android.os.Bundle;

import com.rscja.deviceapi.RFIDWithUHF;

/**
 * Holds the UHF6 reader for the screens and the driver.
 */
public class BaseTabFragment extends Fragment {

    public RFIDWithUHF mReader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mReader stays null until the fragment has been added and onCreate has run.
        mReader = RFIDWithUHF.getInstance();
    }

    /** True for a non-empty string of hex digits only. */
    public boolean vailHexInput(String str) {
        return str != null && str.matches("[0-9A-Fa-f]+");
    }
}
