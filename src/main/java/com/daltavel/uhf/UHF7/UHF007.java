/*
 * Drives a UHF reader through the UhfReader library and keeps tag counts in
 * ReaderHelper.m_curInventoryBuffer. UHF7Connect sets the port path, takes the shared reader
 * instance and sets output power 26. UHF7StartScan creates a fresh buffer and posts two runnables
 * on one static Handler. One polls inventoryRealTime while Comm.isrun is true and counts each EPC
 * hex string. The other publishes the buffer's tag list to Comm every 100 ms. UHF7StopScan removes
 * both runnables; uhf7readOp does one bank read and returns text, or a string containing "fail".
 */
package com.daltavel.uhf.UHF7;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.magicrf.uhfreaderlib.reader.Tools;
import com.magicrf.uhfreaderlib.reader.UhfReader;
import com.daltavel.uhf.Common.Comm;
import com.daltavel.uhf.Common.InventoryBuffer;
import com.daltavel.uhf.Common.StringTool;
import com.daltavel.uhf.UHF5.UHF5helper.ReaderHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UHF007 {
    public byte[] versionBytes;
    private byte[] accessPassword;

    /**
     * A Handler built with no Looper argument binds to the looper of the thread that first loads
     * this class, so every runnable below runs on that thread.
     */
    public static Handler uhf7Handler = new Handler();
    /**
     * Static and set only by UHF7Connect; every other method dereferences it, so UHF7Connect must
     * run first.
     */
    public static UhfReader u7Reader;
    public static ArrayList<EPC> listEPC = new ArrayList<>();
    public static List<byte[]> epcList;
    public static ArrayList<Map<String, Object>> listMap;

    public boolean UHF7Connect() {

        UhfReader.setPortPath(Comm.COM);
        u7Reader = UhfReader.getInstance();
        Log.d("u7", "reader = " + u7Reader);
        versionBytes = u7Reader.getFirmware();
        Log.d("u7", "versionBytes = " + versionBytes);
        // Success is judged only by a non-null port path, not by the firmware reply.
        if (u7Reader.getPortPath() != null) {
            setUHF7Parameters();
            return true;
        }
        return false;
    }

    public void UHF7Close() {
        u7Reader.close();
    }

    public Boolean setUHF7Parameters() {
        u7Reader.setOutputPower(26);
        return true;
    }

    /**
     * Returns the fixed 26 that setUHF7Parameters applies, without querying the reader.
     */
    public String getOutputPower() {
        int readPower = 26;
        return String.valueOf(readPower);
    }

    public void setUHF7OutputPower(int power) {
        u7Reader.setOutputPower(power);
    }

    private static Runnable runnable_refreshlist = new Runnable() {
        @Override
        public void run() {
            // Copies the list reference, not its contents, so Comm sees the same list that
            // runnable_cycleRead appends to.
            Comm.lsTagList = ReaderHelper.m_curInventoryBuffer.lsTagList;

            // sendMessage on Comm.mInventoryHandler makes that handler the message target, so it
            // is handled there with what = 1.
            Message m = Message.obtain(uhf7Handler, 1);
            Bundle bundle = new Bundle();
            // readCount is set only by addToList; runnable_cycleRead does not change it.
            bundle.putInt("readCount", readCount);
            m.setData(bundle);

            Comm.mInventoryHandler.sendMessage(m);
            // Re-posts itself every 100 ms until UHF7StopScan removes it.
            uhf7Handler.postDelayed(this, 100);
        }
    };

    public static int readCount = 0;
    public static Runnable runnable_cycleRead = new Runnable() {
        @Override
        public void run() {
            // While Comm.isrun is false the runnable still re-posts itself at the end, so the loop
            // idles without reading.
            if (Comm.isrun) {

                //取EPC号
                epcList = u7Reader.inventoryRealTime();

                if (epcList != null && !epcList.isEmpty()) {
                    for (byte[] epc : epcList) {
                        if (epc == null) {
                            continue;
                        }

                        String epcStr = Tools.Bytes2HexString(epc, epc.length);
                        Log.d("Uhf7", "epcStr----" + epcStr);
                        InventoryBuffer.InventoryTagMap tag = null;
                        // dtIndexMap maps an EPC hex string to its position in lsTagList; new EPCs
                        // are appended and indexed at size - 1. Reads A, B, A give lsTagList [A:2,
                        // B:1] and dtIndexMap {A:0, B:1}.
                        Integer findIndex = ReaderHelper.m_curInventoryBuffer.dtIndexMap.get(epcStr);
                        if (findIndex == null) {


                            tag = new InventoryBuffer.InventoryTagMap();


                            tag.strEPC = epcStr;
                            tag.nReadCount = 1;
                            ReaderHelper.m_curInventoryBuffer.lsTagList.add(tag);

                            Log.e("runnable", "findIndex dtIndexMap.put");
                            ReaderHelper.m_curInventoryBuffer.dtIndexMap.put(epcStr, ReaderHelper.m_curInventoryBuffer.lsTagList.size() - 1);
                        } else {
                            tag = ReaderHelper.m_curInventoryBuffer.lsTagList.get(findIndex);
                            tag.nReadCount++;
                        }
                    }
                }
                // Clears the shared static field so a stale batch is not seen on the next pass.
                epcList = null;

            }
            // Posts again with no delay, so inventory repeats back to back on the handler thread
            // until UHF7StopScan removes it.
            uhf7Handler.post(this);

        }
    };

    /**
     * Counts an EPC in list, then rebuilds lsTagList from list: one row per EPC with its count,
     * and dtIndexMap keyed by EPC. For a list of 3: readCount 3.
     */
    public static void addToList(final List<EPC> list, String epc) {
        // 第一次读入数据
        if (list.isEmpty()) {
            EPC epcTag = new EPC();
            epcTag.setEpc(epc);
            epcTag.setCount(1);
            list.add(epcTag);
        } else {
            // Linear search: on a match the count rises and the loop stops; reaching the last
            // index without a match appends one new entry.
            for (int i = 0; i < list.size(); i++) {
                EPC mEPC = list.get(i);
                // list中有此EPC
                if (epc.equals(mEPC.getEpc())) {
                    mEPC.setCount(mEPC.getCount() + 1);
                    list.set(i, mEPC);
                    break;
                } else if (i == list.size() - 1) {
                    // list中没有此epc
                    EPC newEPC = new EPC();
                    newEPC.setEpc(epc);
                    newEPC.setCount(1);
                    list.add(newEPC);
                    break;
                }
            }
        }

        InventoryBuffer.InventoryTagMap tag = null;
        // idcount counts rows from 1, so after the loop readCount equals the number of distinct
        // EPCs.
        int idcount = 1;
        Comm.tag = new String[idcount];
        // Both the list and the index are rebuilt from scratch on each call, so stored counts
        // always mirror the EPC list.
        ReaderHelper.m_curInventoryBuffer.lsTagList.clear();
        ReaderHelper.m_curInventoryBuffer.dtIndexMap.clear();
        for (EPC epcdata : list) {
            tag = new InventoryBuffer.InventoryTagMap();
            tag.nReadCount = epcdata.getCount();
            tag.strEPC = epcdata.getEpc();
            readCount = idcount++;
            ReaderHelper.m_curInventoryBuffer.lsTagList.add(tag);
            ReaderHelper.m_curInventoryBuffer.dtIndexMap.put(epcdata.getEpc(), ReaderHelper.m_curInventoryBuffer.lsTagList.size() - 1);
            // The sound plays once per row when repeatSound is false, so a list of 3 EPCs gives 3
            // sounds on each call.
            if (!Comm.repeatSound)
                Comm.playSound();
        }

    }

    public void UHF7StartScan() {
        // Replaces the buffer before the runnables first read it, which drops all counts from any
        // earlier scan.
        ReaderHelper.m_curInventoryBuffer = new InventoryBuffer();

        uhf7Handler.postDelayed(runnable_cycleRead, 0);
        uhf7Handler.postDelayed(runnable_refreshlist, 0);

    }

    public void UHF7StopScan() {
        // removeCallbacks drops only pending posts; because both runnables run on the handler
        // thread, none of them is mid-run when this returns on that thread.
        uhf7Handler.removeCallbacks(runnable_cycleRead);
        uhf7Handler.removeCallbacks(runnable_refreshlist);
    }

    public String uhf7readOp(int ant, int tagBank, String opCount, String startAdd, int datatype) {
        Log.d("uhf7readOp", "uhf7readOp:");
        String strEPC = "";
        try {

            // An empty password is defaulted to eight zeros and written back to Comm.strPwd. Any
            // other value must be exactly 8 characters, otherwise "password fail" is returned.
            if (TextUtils.isEmpty(Comm.strPwd)) {
                Comm.strPwd = "00000000";
                accessPassword = Tools.HexString2Bytes(Comm.strPwd);
            } else {
                if (Comm.strPwd.length() != 8)
                    return "password fail";
                accessPassword = Tools.HexString2Bytes(Comm.strPwd);
            }


            byte[] entitys = {};
            String strtagBank = "UII";
            //0-Reserved  1-UII  2-TID  3-User

            if (tagBank == 0) {
                strtagBank = "RESERVED";
            } else if (tagBank == 1) {
                strtagBank = "EPC";

            } else if (tagBank == 2) {
                strtagBank = "TID";
            } else if (tagBank == 3) {
                strtagBank = "USER";
            }
            // In this branch a null reply leaves strEPC empty, which becomes "read fail" at the
            // end.
            if (Comm.mCheckTag.equals(Comm.mChouseTag)) {

                // length is used only in the log line.
                int length = Integer.parseInt(opCount) - Integer.parseInt(startAdd);
                Log.d("uhf7readOp", "length = " + length + ", tagBank =" + tagBank + ", startAdd =" + startAdd + ", accessPassword = " + accessPassword);
                // startAdd and opCount are parsed as decimal; a non-number throws
                // NumberFormatException, which is caught below as IllegalArgumentException.
                entitys = u7Reader.readFrom6C(tagBank, Integer.parseInt(startAdd), Integer.parseInt(opCount), accessPassword);


                if (entitys != null) {
                    strEPC = Tools.Bytes2HexString(entitys, entitys.length);
                }
            } else {

                entitys = u7Reader.readFrom6C(tagBank, Integer.parseInt(startAdd), Integer.parseInt(opCount), accessPassword);
                if (entitys != null) {
                    strEPC = Tools.Bytes2HexString(entitys, entitys.length);
                } else {
                    strEPC = "read fail";
                }
            }
            // Any result containing "fail" skips conversion; datatype 0 returns the hex string
            // unchanged.
            if (!strEPC.contains("fail")) {                      //返回十六进制字符串
                char[] out = null;
                // Sized as two bytes per word of opCount, so opCount 4 gives an 8-byte buffer for
                // the decoded reply.
                byte[] rdata = new byte[Integer.parseInt(opCount) * 2];
                StringTool.Str2Hex(strEPC, strEPC.length(), rdata);
                if (datatype == 1) {     //转换成Ascii码
                    out = new char[rdata.length];
                    for (int i = 0; i < rdata.length; i++) {
                        // Bytes of 0x80 and above give Latin-1 chars.
                        out[i] = (char) (rdata[i] & 0xFF);
                    }
                    strEPC = String.valueOf(out);
                } else if (datatype == 2) {    //转换成GBK码
                    try {
                        strEPC = new String(rdata, "gbk");
                    } catch (UnsupportedEncodingException e) {
                        Log.d(Comm.tagUHF1, "readOP err:" + e.getMessage());
                        strEPC = "GBK fail";
                        e.printStackTrace();
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.d("uhf6readOp", "IllegalArgumentException:" + e.getMessage());
            strEPC = "fail" + e.getMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("uhf6readOp", "Exception:" + ex.getMessage());
            strEPC = "fail" + ex.getMessage();
        }

        if (strEPC.equals("")) {
            strEPC = "read fail";
        }
        return strEPC;
    }


}
