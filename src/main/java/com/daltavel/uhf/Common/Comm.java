/*
 * Holds static state that MainActivity fills and the drivers and screens read: the three handlers
 * that carry results to the screen, the reader settings, the chosen tag and password, and the
 * current operation. The fields are plain statics, so their values last as long as the process,
 * and the tests reset them before each run.
 */
package com.daltavel.uhf.Common;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;

import com.daltavel.uhf.BaseTabFragment;
import com.daltavel.uhf.UHF8.UHF008;

import java.util.List;

/**
 * State shared by the screens and the drivers, all static.
 */
public class Comm {

    /**
     * Names the operation in progress; opeT starts at nullOperate.
     */
    public enum operateType {
        nullOperate, readOpe, readOpe_byte, writeOpe, writeOpe_byte, lockOpe, getPower, setPower,
        getReg, setReg, getQ, setQ, getSession, setSession, getRunTime, getIntervalTime,
        setRuntime, setIntervalTime
    }

    public static String tagUHF1 = "UHF";

    public static BaseTabFragment baseTabFragment;
    public static UHF008 uhf8;

    public static Handler mInventoryHandler;
    public static Handler mRWLHandler;
    public static Handler mOtherHandler;

    public static List<InventoryBuffer.InventoryTagMap> lsTagList;
    public static String[] tag;

    /** Serial device path of the reader module. */
    public static String COM = "/dev/ttyS1";
    /**
     * After a UHF6 read with this left empty, it holds 00000000, as UHF6Test checks.
     */
    public static String strPwd = "";
    /** mCheckTag equal to mChouseTag means that no tag is chosen. */
    public static String mChouseTag = "";
    /**
     * The value is copied once, at class init, so a later change to mChouseTag is not followed;
     * AppTest copies it again to clear the choice.
     */
    public static String mCheckTag = mChouseTag;
    public static operateType opeT = operateType.nullOperate;

    public static int Qvalue = 4;
    public static int session = 1;
    /** Pace of the UHF6 inventory thread, in ms. */
    public static int rfidSleep = 50;
    public static boolean isInventoryTid = false;
    public static boolean repeatSound = false;
    public static boolean isrun = false;

    private static ToneGenerator toneGenerator;

    /**
     * Creates the ToneGenerator on the first call and reuses it after that. A RuntimeException
     * from creating it or from starting the tone is printed, so playSound stays silent instead of
     * throwing, and a failed creation is tried again on the next call.
     */
    public static void playSound() {
        try {
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
            }
            // Beeps for 50 ms on the notification stream, at volume 80 of 100.
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 50);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
