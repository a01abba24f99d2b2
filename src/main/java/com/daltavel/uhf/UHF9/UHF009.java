/*
 * Drives a UHF reader through UHFClient.mUHF.command, where each operation fills a parameter
 * object (Ware, Tags_data, Lock, Power, Frequency_region, Multi_interval), sends it with a numeric
 * command code and reads results back from the same object. Results go to the UI as Bundles on
 * Comm handlers: mRWLHandler for read and write, mOtherHandler for settings, mInventoryHandler for
 * inventory. Scanning runs as a loop: UHF9startScan registers this object as the callback, the
 * reader calls method for each tag report, and showMessage updates
 * ReaderHelper.m_curInventoryBuffer on a worker thread. runnable_refreshlist then pushes the list
 * and read count to the UI every 100 ms until UHF9stopScan removes it. Read, write and lock take
 * the password, filter and operation mode from Comm globals, so those must be set before calling.
 */
package com.daltavel.uhf.UHF9;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.daltavel.uhf.Common.Comm;
import com.daltavel.uhf.Common.InventoryBuffer;
import com.daltavel.uhf.Common.StringTool;
import com.daltavel.uhf.UHF5.UHF5helper.ReaderHelper;

import java.io.UnsupportedEncodingException;

import uhf.api.Frequency_region;
import uhf.api.Lock;
import uhf.api.MultiLableCallBack;
import uhf.api.Multi_interval;
import uhf.api.Multi_query_epc;
import uhf.api.Power;
import uhf.api.ShareData;
import uhf.api.Tags_data;
import uhf.api.Ware;

/**
 * UHF9 operating code
 */
public class UHF009 implements MultiLableCallBack
{
    /**
     * Tag reports counted since the last refresh message; runnable_refreshlist sends it and resets
     * it under the same lock showMessage uses.
     */
    private int readCount = 0;
    /**
     * Static, so all instances share one queue; new Handler() binds it to the looper of the thread
     * that first initialises this class, and the refresh runnable runs there.
     */
    private static Handler mUHF9handler = new Handler();
    /**
     * Passed as FMB for read, write and lock; it starts at 0.
     */
    private int int_filter = 0;
    /**
     * Retry counter for failed read and write commands, reset to 0 on success or after the last
     * retry.
     */
    private int count = 0;
    /** When the last new-tag sound played, so sounds stay at least 50 ms apart. */
    private long lastSoundTime = 0;

    /**
     * Desc: Connecting with reader
     */
    public boolean UHF9Connect(){
        // Up to five attempts: the counter is checked after each failure and before it is
        // incremented, so failures at 0, 1, 2 and 3 sleep 20 ms and retry, and the fifth failure
        // (counter 4) returns false.
        try {
            int ConnectTime = 0;
            // The command fills the version fields of this object, which are checked below.
            Ware mWare = new Ware(11, 0, 0, 0);
            while (true) {
                UHFClient info = UHFClient.getInstance();
                if (info != null) {
                    Boolean rett = UHFClient.mUHF.command((char) 0xb, mWare);
                    if (rett) {
                        Log.e("TAG", "Ver." + mWare.major_version + "." + mWare.minor_version + "." + mWare.revision_version);
                        //control reader version value
                        if (mWare.major_version == 1 && (mWare.minor_version == 0 || mWare.minor_version == 1 || mWare.minor_version == 2 || mWare.minor_version == 3) && (mWare.revision_version == 0 || mWare.revision_version == 1 || mWare.revision_version == 2 || mWare.revision_version == 3 || mWare.revision_version == 4 || mWare.revision_version == 5 || mWare.revision_version == 6 || mWare.revision_version == 7 || mWare.revision_version == 8 || mWare.revision_version == 9)) {
                            return true;
                        }
                    }
                }
                if (ConnectTime > 3) {
                    return false;
                }
                ConnectTime++;
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            // An interrupted sleep ends the retries with false.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Desc: Start scanning
     */
    public void UHF9startScan() {
        Multi_query_epc mMulti_query_epc = new Multi_query_epc();
        // The query object is sent with query_total set to 0.
        mMulti_query_epc.query_total = 0x00;
        UHFClient info = UHFClient.getInstance();
        if(info!=null)
        {
            // The callback must be registered before the start command so that the first tag
            // reports already reach method.
            UHFClient.mUHF.setCallBack(this);
            UHFClient.mUHF.command((char)23,mMulti_query_epc);
        }

    }

    /**
     * Desc: Stop scanning
     */
    public Boolean UHF9stopScan() {
        // The refresh loop is removed first, so UI list updates stop even when the client is
        // missing or the stop command fails.
        mUHF9handler.removeCallbacks(runnable_refreshlist);
        UHFClient info = UHFClient.getInstance();
        if(info!=null)
        {
            Boolean ret =  UHFClient.mUHF.command((char)24, null);//根据厂商给的函数，给予不同的参数进行命令接驳。
            if(ret){
                return true;
            }
        }
        return false;
    }

    /**
     * Desc: Set read-write parameter
     */

    public Boolean setUHF9Parameters() {
        // Each setter posts its own result to mOtherHandler; this method returns true whatever
        // those results are.
        UHF9setPower(25);
        UHF9setRegion(1);
        return true;
    }

    /**
     * Desc: Read operation
     */
    public String UHF9readTag(int ant, int tagBank, String opCount, String startAdd,int datatype) {
        String mDATA = "";
        char[] out = null;
        byte[] bDATA = null;

        // An empty or null password is replaced by eight zeros and stored back into Comm.strPwd,
        // so later operations use it too.
        if(Comm.strPwd==null || Comm.strPwd.equals("")){
            Comm.strPwd = "00000000";
        }

        Tags_data mTags_data = new Tags_data();
        mTags_data.password = Comm.strPwd;
        mTags_data.FMB = int_filter;
        mTags_data.filterData_len = 0;

        // No filter when the selected tag equals Comm.mChouseTag; otherwise the space-separated
        // hex filter becomes one char per token.
        if (Comm.mCheckTag.equals(Comm.mChouseTag)) {
            mTags_data.filterData_len = 0;//Do not filter
        } else {
            String[] strArray = Comm.mCheckTag.split(" ");
            char[] data = new char[strArray.length];
            if (!ShareData.StringToChar(Comm.mCheckTag, data, strArray.length)) {
                return "CheckTag Error";
            }
            mTags_data.filterData_len = data.length;
            mTags_data.filterData = data;
        }
        // startAdd and opCount must be decimal integers; anything else throws
        // NumberFormatException out of this method.
        mTags_data.start_addr = Integer.parseInt(startAdd);
        mTags_data.data_len = Integer.parseInt(opCount);
        mTags_data.mem_bank = tagBank;

        UHFClient info = UHFClient.getInstance();
        if(info!=null)
        {
            // On success the command fills mTags_data.data, which is turned into a spaced hex
            // string.
            Boolean ret =  UHFClient.mUHF.command((char)25, mTags_data);
            if (ret)
            {
                count = 0;
                mDATA = ShareData.CharToString(mTags_data.data,mTags_data.data.length);
            } else
            {
                // Failures retry by recursion while count stays below 3. count is an instance
                // field shared with UHF9writeTag, and starts again at 0 once an operation ends.
                if(count >= 3){
                    count = 0;
                    return "Read fail";
                }
                count++;
                // With count 0, 1 and 2 a failure retries, so the fourth failure returns "Read
                // fail" and posts no message to mRWLHandler.
                return UHF9readTag(ant, tagBank,opCount,  startAdd, datatype);
            }
        }

        // Spaces are removed so the hex pairs are contiguous, e.g. "30 00 A1" becomes "3000A1",
        // giving three bytes 0x30, 0x00, 0xA1.
        mDATA = mDATA.replace(" ","");
        if(!mDATA.equals("")){
            byte[] rdata = new byte[mDATA.length() / 2];
            StringTool.Str2Hex(mDATA, mDATA.length(), rdata);
            bDATA = rdata;
            // Mode 1 gives one char per byte, mode 2 decodes the bytes as GBK, and any other mode
            // keeps the hex string.
            if (datatype == 1) {
                out = new char[rdata.length];
                for (int i = 0; i < rdata.length; i++) {
                    // Each decoded byte becomes one char in mode 1, 0x80 and up as Latin-1.
                    out[i] = (char) (rdata[i] & 0xFF);
                }
                mDATA = String.valueOf(out);
            } else if (datatype == 2) {
                try {
                    mDATA = new String(rdata, "gbk");
                } catch (UnsupportedEncodingException e) {
                    // If GBK is unavailable, mDATA keeps the hex string.
                    Log.d("UHF9","readOP err:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        Message m = new Message();
        Bundle b=new Bundle();
        // Byte mode posts the raw bytes, which are null when nothing was read; other modes post
        // the string. A missing client still posts an empty result.
        if(Comm.opeT == Comm.operateType.readOpe_byte)
            b.putByteArray("readData",bDATA);
        else
            b.putString("readData",mDATA);
        m.setData(b);
        Comm.mRWLHandler.sendMessage(m);
        return mDATA;
    }

    /**
     * Desc: Write operation
     */
    public String UHF9writeTag(int ant, int tagBank, String opCount, String startAdd,int datatype, String strWriteData) {
        String strRet = "";

        if(Comm.strPwd==null || Comm.strPwd.equals("")){
            Comm.strPwd = "00000000";
        }
        Tags_data mTags_data = new Tags_data();
        mTags_data.password = Comm.strPwd;
        mTags_data.FMB = int_filter;
        // Unlike the read, the filter is skipped here only when Comm.mCheckTag is empty.
        if(Comm.mCheckTag.equals("")){
            mTags_data.filterData_len = 0;
        }else {
            String[] strArray = Comm.mCheckTag.split(" ");
            char[] data = new char[strArray.length];
            if(!ShareData.StringToChar(Comm.mCheckTag,data,strArray.length))
            {
                return "CheckTag Error";
            }
            mTags_data.filterData_len  = data.length;
            mTags_data.filterData = data;
        }
        String[] strArray=null;
        char[] data =  new char[0];
        if(Comm.opeT == Comm.operateType.writeOpe_byte) {

            // The regex adds a space after every pair except the last, e.g. "A1B2C3" becomes "A1
            // B2 C3" and an odd "ABC" becomes "AB C", giving one token per byte.
            strWriteData = strWriteData.replace(" ", "").replaceAll(".{2}(?!$)", "$0 ");
            strArray = strWriteData.split(" ");
            data = new char[strArray.length];
            if (!ShareData.StringToChar(strWriteData, data, strArray.length)) {
                return "input data error";
            }
        }else if(Comm.opeT == Comm.operateType.writeOpe) {
            if (datatype == 0) {

                strWriteData = strWriteData.replace(" ", "").replaceAll(".{2}(?!$)", "$0 ");
                strArray = strWriteData.split(" ");
                data = new char[strArray.length];
                if (!ShareData.StringToChar(strWriteData, data, strArray.length)) {
                    return "input data error";
                }
            } else if (datatype == 1) {
                // Text mode pads an odd length with the character '0', e.g. "abc" becomes "abc0",
                // and sends each character as one char.
                String ascstr = strWriteData;
                if (ascstr.length() % 2 != 0) {
                    ascstr += "0";
                }
                data = ascstr.toCharArray();
            } else if (datatype == 2) {
                try {
                    String GBKStr = strWriteData;
                    // GBK mode encodes the text, turns the bytes into hex and spaces it into
                    // pairs, like the hex path.
                    byte[] dataW = GBKStr.getBytes("gbk");
                    String hexGBK = StringTool.bytesToHexString(dataW);
                    hexGBK = hexGBK.replaceAll(".{2}(?!$)", "$0 ");
                    strArray = hexGBK.split(" ");
                    data = new char[strArray.length];
                    if (!ShareData.StringToChar(hexGBK, data, strArray.length)) {
                        return "input data error";
                    }
                } catch (UnsupportedEncodingException e) {
                    // If GBK is unavailable, data stays empty and the write goes ahead with no
                    // data.
                    Log.d(Comm.tagUHF1,"readOP err:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        mTags_data.start_addr = Integer.parseInt(startAdd);
        mTags_data.data_len = Integer.parseInt(opCount);
        mTags_data.mem_bank = tagBank;
        // Modes not handled above leave data as the empty array.
        mTags_data.data =data;

        UHFClient info = UHFClient.getInstance();
        if(info!=null)
        {
            Boolean ret =  UHFClient.mUHF.command((char)26, mTags_data);
            if (ret)
            {
                // Success resets the retries and posts isWriteSucceed; the method then returns the
                // empty string.
                count = 0;
                Message m = new Message();
                Bundle b=new Bundle();
                b.putBoolean("isWriteSucceed",true);
                m.setData(b);
                Comm.mRWLHandler.sendMessage(m);
            } else {
                if(count < 3) {
                    count++;
                    // As in the read, there are four attempts in all before "write fail" is
                    // returned, and no message is posted on failure.
                    return UHF9writeTag(ant, tagBank, opCount, startAdd, datatype, strWriteData);
                } else {
                    count = 0;
                    strRet = "write fail";
                }
            }
        }

      return strRet;
    }

    /**
     * Desc: Lock operation
     */
    public Boolean UHF9lockOp(int ant, int lbank,int ltype){
        Boolean isLock = false;
        // The access password must be exactly eight characters, or no lock command is sent.
        if(Comm.strPwd.length() != 8){
            return false;
        }

        try {
            if(Comm.strPwd.length() != 8){
                return false;
            }
            Lock mLock = new Lock();
            mLock.password = Comm.strPwd;
            mLock.FMB = int_filter;
            if(Comm.mCheckTag.equals("")){
                mLock.filterData_len = 0;
            }else {

                // The filter is spaced into a local copy; Comm.mCheckTag, spaced or not, is kept.
                String checkTag = Comm.mCheckTag.replace(" ", "").replaceAll(".{2}(?!$)", "$0 ");
                String[] strArray = checkTag.split(" ");
                char[] data = new char[strArray.length];
                if (!ShareData.StringToChar(checkTag, data, strArray.length)) {
                    return false;
                }
                mLock.filterData_len = data.length;
                mLock.filterData = data;
            }

            // Only the action byte of the pair is sent as lData.
            byte[] lock_mask_action = _lock_mask(lbank,ltype);
            mLock.lData = lock_mask_action[1];
            UHFClient info = UHFClient.getInstance();
            if(info!=null) {
                Boolean ret =  UHFClient.mUHF.command((char)27, mLock);
                if (ret)
                {
                   isLock = true;
                } else {
                    isLock = false;
                }
            }

        } catch (Exception ex) {
            // Any exception during setup or the command gives false.
            return false;
        }
        // Stays false when there is no client.
        return isLock;
    }

    /**
     * Desc: lock mask
     */
    private byte[] _lock_mask(int lbank,int ltype) {
        // lbank selects one mask bit, 0→0x08, 1→0x10, 2→0x04, 3→0x02, 4→0x01; ltype 0, 1, 2 gives
        // action 2, 3, 1. Values outside these leave the byte at 0.
        byte mask = 0;
        byte action = 0;
        int tmp = 1;

        switch (lbank) {
            case 0: //Lock User
                mask += (byte) (tmp << 3);
                break;
            case 1: //Lock Access Password
                mask += (byte) (tmp << 4);
                break;
            case 2: //Lock Kill Password
                mask += (byte) (tmp << 2);
                break;
            case 3: //Lock EPC Area
                mask += (byte) (tmp << 1);
                break;
            case 4: //Lock TID Area
                mask += (byte) (tmp << 0);
                break;
        }

        switch (ltype) {
            case 0: //暂时不锁定
                action = 2;//10
                break;
            case 1: //永久不锁定
                action = 3;
                break; //11
            case 2: //永久锁定
                action = 1;//01
                break;
        }
        return new byte[] { mask, action };

    }

    /**
     * Desc: Get power from reader
     */
    public void UHF9getPower(){
        Message m = new Message();
        Bundle b=new Bundle();
        Power mPower = new Power();
        mPower.com_type = 0x0c;
        mPower.loop=0;
        mPower.read=0;
        mPower.write=0;
        UHFClient info = UHFClient.getInstance();
        if(info!=null)
        {
            Boolean ret =  UHFClient.mUHF.command((char)12, mPower);
            if (ret)
            {
                // The reported value is the read power minus 5, e.g. 30 gives 25; on failure the
                // same key holds the String "Get fail", so the receiver must handle both types.
                int index = mPower.read-5;
                b.putInt("ant1Power",index);
            } else {
                b.putString("ant1Power","Get fail");
            }
        }
        // With no client an empty Bundle is still posted.
        m.setData(b);
        Comm.mOtherHandler.sendMessage(m);
    }

    /**
     * Desc: Set power from reader
     */

    public void UHF9setPower(int power){
        Message m = new Message();
        Bundle b=new Bundle();
        Power mPower = new Power();
        mPower.com_type = 0x00;
        mPower.loop=0;
        // The same value is used for read and write power.
        mPower.read=power;
        mPower.write=power;
        UHFClient info = UHFClient.getInstance();
        if(info!=null)
        {
            Boolean ret =  UHFClient.mUHF.command((char)0x00, mPower);
            if (ret)
            {
                b.putBoolean("isSetPower",true);
            } else {
                b.putBoolean("isSetPower",false);
            }
        }

        // As with the getter, a missing client posts an empty Bundle.
        m.setData(b);
        Comm.mOtherHandler.sendMessage(m);
    }

    /**
     * Desc: Get region
     */
    public void UHF9getRegion(){
        Message m = new Message();
        Bundle b=new Bundle();

        int int_save = 1;
        int int_region = -1;
        Frequency_region mFrequency_region = new Frequency_region((char)0x11,int_save,0);
        UHFClient info = UHFClient.getInstance();
        if(info!=null)
        {
            Boolean ret =  UHFClient.mUHF.command((char)0x11, mFrequency_region);
            if (ret)
            {
                // A positive code is shifted down by one and mapped to the UI index, matching
                // UHF9setRegion: code 2→0, 4→1, 3→2, 5→3, e.g. code 4 becomes 3 and then getReg 1.
                // Codes 1 and 6 map to 0 and 3, and codes above 6 put no key.
                if(mFrequency_region.region > 0){
                    int_region = mFrequency_region.region - 1;
                } else{
                    int_region = mFrequency_region.region;
                }
                switch (int_region){
                    case 0:
                    case 1:
                        b.putInt("getReg",0);
                        break;
                    case 2:
                        b.putInt("getReg",2);
                        break;
                    case 3:
                        b.putInt("getReg",1);
                        break;
                    case 4:
                    case 5:
                        b.putInt("getReg",3);
                        break;
                }
            } else {
                // -1 marks failure, both here and when there is no client.
                b.putInt("getReg",-1);
            }
        }
        else
        {
            b.putInt("getReg",-1);
        }
        m.setData(b);
        Comm.mOtherHandler.sendMessage(m);
    }

    /**
     * Desc: Set region
     */
    public void UHF9setRegion(int int_region_tmp){
        Message m = new Message();
        Bundle b=new Bundle();

        int int_save = 1;
        Frequency_region mFrequency_region = null;
        // UI index 0–3 is sent as region code 2, 4, 3, 5, with int_save 1.
        switch (int_region_tmp) {
            case 0:
                mFrequency_region = new Frequency_region((char)0x09,(char)int_save, (char)0x02);
                break;
            case 1:
                mFrequency_region = new Frequency_region((char)0x09,(char)int_save, (char)0x04);
                break;
            case 2:
                mFrequency_region = new Frequency_region((char)0x09,(char)int_save, (char)0x03);
                break;
            case 3:
                mFrequency_region = new Frequency_region((char)0x09,(char)int_save, (char)0x05);
                break;
        }

        UHFClient info = UHFClient.getInstance();
        if(info!=null)
        {
            Boolean ret =  UHFClient.mUHF.command((char)0x09, mFrequency_region);
            if (ret)
            {
                b.putBoolean("isSetReg",true);
            } else {
                b.putBoolean("isSetReg",false);
            }
        }
        else
        {
            b.putBoolean("isSetReg",false);
        }
        m.setData(b);
        Comm.mOtherHandler.sendMessage(m);
    }

    /**
     * Desc: Get operation time which is auto stop time and automatic inventory interval time.
     */
    public int UHF9getOpeTime(){
        int time = 0;

        Message m = new Message();
        Bundle b=new Bundle();

        Multi_interval mMulti_interval = new Multi_interval();
        mMulti_interval.com_type = 0x1e;
        mMulti_interval.work_time=0x00;
        mMulti_interval.interval=0x00;
        UHFClient info = UHFClient.getInstance();
        if(info!=null)
        {
            Boolean ret =  UHFClient.mUHF.command((char)0x1e, mMulti_interval);
            if (ret)
            {

                // Comm.opeT chooses which field is returned and posted; the interval is also
                // stored in Comm.rfidSleep.
                if(Comm.opeT == Comm.operateType.getRunTime){
                    time = mMulti_interval.work_time;
                    b.putString("getRunTime",String.valueOf(mMulti_interval.work_time));

                }else if(Comm.opeT == Comm.operateType.getIntervalTime){
                    time =  mMulti_interval.interval;
                    Comm.rfidSleep = time;
                    b.putString("getIntervalTime",String.valueOf(mMulti_interval.interval));
                }

            } else {
                // On failure both modes return and post -1; any other mode returns 0 with an empty
                // Bundle.
                if(Comm.opeT == Comm.operateType.getRunTime) {
                    time = -1;
                    b.putString("getRunTime", "-1");
                }else if(Comm.opeT == Comm.operateType.getIntervalTime) {
                    time = -1;
                    b.putString("getIntervalTime", "-1");
                }
            }
            m.setData(b);
            Comm.mOtherHandler.sendMessage(m);
        }
        // With no client nothing is posted and 0 is returned.
        return time;

    }

    /**
     * Desc: Set both operation time which is auto stop time and automatic inventory interval time.
     */
    public int  UHF9setOpeTime(String strTime){
        int ret = 0;
        UHFClient info = UHFClient.getInstance();
        if(info!=null){
            Multi_interval mMulti_interval = new Multi_interval();
            mMulti_interval.com_type = 0x1d;

            //Get setting
            Boolean retGet =  UHFClient.mUHF.command((char)0x1e, mMulti_interval);
            if (retGet){
                if(Comm.opeT == Comm.operateType.setRuntime){
                    mMulti_interval.work_time = Integer.parseInt(strTime);

                }else if(Comm.opeT == Comm.operateType.setIntervalTime){
                    mMulti_interval.interval = Integer.parseInt(strTime);
                }
                //Set setting
                Boolean retSet =  UHFClient.mUHF.command((char)0x1d, mMulti_interval);
                if (retSet){
                    ret = 1;
                    // 1 means the write succeeded, and Comm.rfidSleep then takes the interval; a
                    // failed read, a failed write or a missing client returns 0.
                    Comm.rfidSleep = mMulti_interval.interval;
                }else
                    ret = 0;
            }

        }
        return ret;

    }

    /**
     * Desc: Callback function of RFID inventory
     */

    @Override
    public void method(char[] data) {
        // A report holds two PC bytes, the EPC as pc words of two chars each, then two RSSI bytes;
        // short reports are dropped.
        if(data.length < 2 )
            return;

        char msb = data[0];
        char lsb = data[1];

        int pc = (msb & 0xFF) << 8 | lsb & 0xFF;
        // The top five bits of the PC word give the EPC length in words, e.g. PC 0x3000 gives 6
        // words, so 12 EPC chars and at least 16 entries in all.
        pc = (pc & 0xF800) >> 11;
        if (data.length < 2 + pc * 2 + 2)
            return;
        char[] tmp = new char[pc *2];
        System.arraycopy(data,2,tmp,0,tmp.length);

        String str_tmp = ShareData.CharToString(tmp,tmp.length);
        str_tmp = str_tmp.replace(" ","");

        // The two entries right after the EPC hold the RSSI.
        String str_rssi = "" + rssi_calculate(data[2+pc*2],data[2+pc*2+1]);

        showMessage( str_tmp, str_rssi,false);


    }

    /**
     * Desc: Display driver message
     */

    private void showMessage(final String mEPC, final String mRSSI,Boolean ishead) {


        // Each report is handled on a new thread, and the lock on this instance orders these
        // updates with the refresh runnable.
        new Thread(new Runnable() {
            public void run() {
        // One report at a time changes the list, its index and the read count.
        synchronized (UHF009.this) {
        InventoryBuffer.InventoryTagMap tag = null;

        // Tags are keyed by EPC string; a new tag is appended and its list position is stored in
        // dtIndexMap.
        Integer findIndex = ReaderHelper.m_curInventoryBuffer.dtIndexMap.get(mEPC);
        if (findIndex == null) {
            tag = new InventoryBuffer.InventoryTagMap();
            tag.bData = StringTool.hexStringToBytes(mEPC.replace(" ", ""));
            tag.strEPC = mEPC;
            tag.strRSSI = mRSSI;
            tag.nReadCount = 1;
            ReaderHelper.m_curInventoryBuffer.lsTagList.add(tag);
            ReaderHelper.m_curInventoryBuffer.dtIndexMap.put(mEPC, ReaderHelper.m_curInventoryBuffer.lsTagList.size() - 1);
            // Without repeat sound, a sound plays only for new tags and at most once per 50 ms;
            // with repeat sound it plays on every repeat read instead.
            if (!Comm.repeatSound && System.currentTimeMillis() - lastSoundTime > 50)
            {
                Comm.playSound();                               // audible prompt
                lastSoundTime = System.currentTimeMillis();
            }
        } else {
            tag = ReaderHelper.m_curInventoryBuffer.lsTagList.get(findIndex);
            tag.strRSSI = mRSSI;
            tag.nReadCount++;
            if (Comm.repeatSound) {
                Comm.playSound();
            }
        }

        // Counts this report for the next refresh message.
        readCount++;
        // Every tag report triggers an immediate list refresh, replacing one still queued.
        mUHF9handler.removeCallbacks(runnable_refreshlist);
        mUHF9handler.postDelayed(runnable_refreshlist, 0);
        }
            } }).start();
    }
    /**
     * Desc: Calculate RSSI
     */
    private double  rssi_calculate( char  rssi_msb, char  rssi_lsb) {
        double sh_rssi = 0;
        // The two chars form a 16-bit value, read as a signed short and divided by 10, e.g. 0xFD
        // and 0x8A give 0xFD8A = -630 and so -63.0.
        int temp_rssi = (rssi_msb << 8) + rssi_lsb;
        short temp_short = (short) temp_rssi;
        sh_rssi = temp_short / 10.0;
        return sh_rssi;
    }
    /**
     * Desc: Delayed task that hands the tag list to the inventory handler to refresh the displayed list
     */
    public Runnable  runnable_refreshlist =new Runnable() {
        public void run() {
            // Comm.lsTagList is set to the same list object, not a copy.
            Comm.lsTagList = ReaderHelper.m_curInventoryBuffer.lsTagList;
            // The inventory handler receives message code 3 with the count of reports since the
            // last refresh.
            Message m = Message.obtain(Comm.mInventoryHandler, 3);
            Bundle bundle = new Bundle();
            // Reading and resetting readCount under the lock showMessage uses means no report is
            // counted twice or lost between refreshes.
            synchronized (UHF009.this) {
            bundle.putInt("readCount", readCount);
            m.setData(bundle);
            Comm.mInventoryHandler.sendMessage(m);
            readCount=0;
            }
            // The refresh reposts itself every 100 ms, so it keeps running until UHF9stopScan
            // removes it.
            mUHF9handler.postDelayed(this, 100);
        }
    };
}
