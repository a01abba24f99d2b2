/*
 * Runs a UHF RFID reader through Comm.baseTabFragment.mReader: single or looped tag inventory,
 * reading, writing and locking tag memory banks, and getting or setting power, frequency region
 * and EPC+TID mode. Inventory results go into the shared ReaderHelper.m_curInventoryBuffer, where
 * lsTagList holds the entries and dtIndexMap maps each key to its list position. A static Handler
 * reposts runnable_refreshlist every 100 ms to push that list to Comm.mInventoryHandler. Looped
 * modes start TagThread, which polls the reader buffer while loopFlag is true; UHF6Stop clears the
 * flag, stops the reader and cancels the refresh. The read, write and lock calls share a pattern:
 * they map the bank number to a name and, when Comm.mCheckTag differs from Comm.mChouseTag, build
 * a target filter from an inventoried tag's first four characters plus mCheckTag.
 */
package com.daltavel.uhf.UHF6;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.rscja.deviceapi.RFIDWithUHF;
import com.rscja.deviceapi.entity.SimpleRFIDEntity;
import com.daltavel.uhf.Common.Comm;
import com.daltavel.uhf.Common.InventoryBuffer;
import com.daltavel.uhf.Common.StringTool;
import com.daltavel.uhf.UHF5.UHF5helper.ReaderHelper;
import com.daltavel.uhf.UHF6.tools.StringUtils;

import java.io.UnsupportedEncodingException;

public class UHF006 {

    /**
     * Volatile because TagThread reads it on its own thread while readTag and UHF6Stop write it.
     * Setting it false ends every running TagThread at its next loop check.
     */
    volatile boolean loopFlag=false;
    /** When the last new-tag sound played, so sounds stay at least a second apart. */
    long lastSoundTime = 0;
    public static Handler UHF6handler;
    static
    {
        // A Handler built with no Looper binds to the looper of the thread that first loads this
        // class, so the class must first be loaded on a thread that has one, such as the main
        // thread. The refresh runnable then runs on that thread.
        UHF6handler = new Handler();
    }

    /**
     * ReadStyle 0 runs one inventory and records the tag at once. 1 starts continuous inventory
     * with startInventoryTag(0, 0), and 2 with startInventoryTag(1, Comm.Qvalue). Any other value
     * only starts the refresh. Exceptions are logged and not rethrown.
     */
    public void readTag(int ReadStyle)
    {
        String strUII = null;
        try {
            // Started for every mode, single-step included, replacing one still queued; only
            // UHF6Stop ends it.
            UHF6handler.removeCallbacks(runnable_refreshlist);
            UHF6handler.postDelayed(runnable_refreshlist, 0);
            switch (ReadStyle)
            {
                case 0:// 单步模式
                    strUII = Comm.baseTabFragment.mReader.inventorySingleTag();
                    if (!TextUtils.isEmpty(strUII)) {
                        String strEPC = Comm.baseTabFragment.mReader.convertUiiToEPC(strUII);
                        InventoryBuffer.InventoryTagMap tag = null;
                        // A new key is appended and its index stored as size-1, so list and map
                        // stay in step. For example, with three tags listed, a new EPC gets index
                        // 3. A known key only has its count increased.
                        Integer findIndex= ReaderHelper.m_curInventoryBuffer.dtIndexMap.get(strEPC);
                        if (findIndex==null)//填充数据
                        {
                            // Unlike the TagThread path, this entry gets no bData or strRSSI.
                            tag =new InventoryBuffer.InventoryTagMap();
                            tag.strEPC=strEPC;
                            tag.nReadCount=1;
                            ReaderHelper.m_curInventoryBuffer.lsTagList.add(tag);
                            Log.e("runnable", "findIndex dtIndexMap.put");
                            ReaderHelper.m_curInventoryBuffer.dtIndexMap.put(strEPC,ReaderHelper.m_curInventoryBuffer.lsTagList.size()-1);
                        }
                        else
                        {
                            tag=ReaderHelper.m_curInventoryBuffer.lsTagList.get(findIndex);
                            tag.nReadCount++;
                        }

                    }
                    break;
                case 1:// 循环读写
                    Log.d("UHFREAD", "startInventoryTag");
                    // When starting fails, stopInventory resets the reader, but the refresh posted
                    // above keeps running until UHF6Stop.
                    if (Comm.baseTabFragment.mReader.startInventoryTag(0, 0)) {
                        Log.d("UHFREAD", "startInventoryTag=TRUE");
                        loopFlag=true;
                        // Each successful start creates one thread. Every running thread ends once
                        // loopFlag goes false.
                        new TagThread().start();
                    }
                    else
                    {
                        Comm.baseTabFragment.mReader.stopInventory();
                    }
                    break;
                case 2:
                    if (Comm.baseTabFragment.mReader.startInventoryTag(1, Comm.Qvalue)) {
                        loopFlag=true;
                        new TagThread().start();
                    }
                    else
                    {
                        Comm.baseTabFragment.mReader.stopInventory();
                    }
                    break;

            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
            Log.d("UHFREAD", "Exception:" + ex.getMessage());
        }


    }

    public void UHF6Stop()
    {
        // The flag is cleared before the reader stops, so polling threads stop reading the buffer.
        // Removing the refresh means no further list updates reach the UI.
        loopFlag=false;
        Comm.baseTabFragment.mReader.stopInventory();
        UHF6handler.removeCallbacks(runnable_refreshlist);
    }





    /**
     * Applies no setting and always returns true.
     */
    public boolean setUHF6Parameters()
    {
        return true;
    }


    class TagThread extends Thread{

        /**
         * Each poll reads res[0] as TID, res[1] as UII and res[2] as RSSI. An empty buffer gives
         * null, and the thread just sleeps Comm.rfidSleep ms and tries again.
         */
        public void run(){
            Log.d("UHFREAD", "UHFREAD run");
            String[] res = null;
            String strTid = "";
            String strResult = "";
            while (loopFlag)
            {
                res = Comm.baseTabFragment.mReader.readTagFromBuffer();
                if (res != null) {
                    Log.d("UHFREAD", "res != null");
                    strTid = res[0];
                    if (!strTid.equals("0000000000000000") &&
                            !strTid.equals("000000000000000000000000")) {
                        strResult = "TID:" + strTid + "\n";
                    } else {
                        strResult = "";
                    }
                    String strEPC="";
                    // In EPC+TID mode the key is the EPC followed by the TID, so one EPC seen with
                    // two different TIDs makes two entries.
                    if (Comm.isInventoryTid) {
                        if (strTid != "" && strTid != null) {
                            strEPC = Comm.baseTabFragment.mReader.convertUiiToEPC(res[1]);
                        }
                        strEPC = strEPC + strTid;
                    }
                    else
                        strEPC = Comm.baseTabFragment.mReader.convertUiiToEPC(res[1]);

                    String strRSSI = res[2];
                    Integer findIndex= ReaderHelper.m_curInventoryBuffer.dtIndexMap.get(strEPC);
                    if (findIndex==null)//填充数据
                    {
                        InventoryBuffer.InventoryTagMap tag=new InventoryBuffer.InventoryTagMap();
                        // bData is the hex key converted to bytes, and it includes the TID part in
                        // EPC+TID mode.
                        tag.bData = StringTool.hex2byte(strEPC);
                        tag.strEPC=strEPC;
                        tag.strRSSI=strRSSI;
                        tag.nReadCount=1;
                        ReaderHelper.m_curInventoryBuffer.lsTagList.add(tag);
                        ReaderHelper.m_curInventoryBuffer.dtIndexMap.put(strEPC,ReaderHelper.m_curInventoryBuffer.lsTagList.size()-1);
                        // With repeatSound off, a new tag sounds only if more than 1000 ms have
                        // passed since the last sound. For example, new tags at 0 ms and 600 ms
                        // give one sound, and a third at 1200 ms sounds again. With repeatSound
                        // on, new tags make no sound here; only repeat reads do.
                        if (Comm.repeatSound==false && (System.currentTimeMillis()-lastSoundTime)>1000){
                            Comm.playSound();
                            lastSoundTime = System.currentTimeMillis();
                        }

                    }
                    else
                    {
                        // Repeat reads keep the first entry and replace its RSSI with the newest
                        // value.
                        InventoryBuffer.InventoryTagMap tag= ReaderHelper.m_curInventoryBuffer.lsTagList.get(findIndex);
                        tag.strRSSI = strRSSI;
                        tag.nReadCount++;
                        if (Comm.repeatSound)
                            Comm.playSound();
                    }
                    Log.d("UHFREAD", "findIndex");
                }
                try {
                    // Also paces the loop when the buffer was empty, so polling never busy-spins.
                    sleep(Comm.rfidSleep);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    //失败时返回含fail的字符串，读取成功时返回读到的数据。
    public String uhf6readOp(int ant,int tagBank,String opCount,String startAdd,int datatype)
    {
        String strUII="";
        String strEPC="";
        String strtagBank="UII";
        Log.d("uhf6readOp","uhf6readOp:");
        try
        {
            if (!TextUtils.isEmpty(Comm.strPwd)) {
                if (Comm.strPwd.length()!=8)
                    return "password fail";
            }
            else
                Comm.strPwd="00000000";

            if(tagBank==0)
            {strtagBank="RESERVED";}
            else if(tagBank==1)
            {strtagBank="UII";}
            else if(tagBank==2)
            {strtagBank="TID";}
            else if(tagBank==3)
            {strtagBank="USER";}


            // The direct readData returns an entity; a null entity leaves strEPC empty, which
            // becomes "read fail" at the end.
            if(Comm.mCheckTag.equals(Comm.mChouseTag))//对于指定epc，直接调用读取接口，而不用执行盘存操作。
            {
                SimpleRFIDEntity entity = Comm.baseTabFragment.mReader.readData(Comm.strPwd, RFIDWithUHF.BankEnum.valueOf(strtagBank), Integer.parseInt(startAdd), Integer.parseInt(opCount));
                if (entity != null) {
                    strEPC=entity.getData();
                }
            }
            else//如果不指定epc，在读取时，先执行盘存操作,然后根据盘存到的标签进行读取。
            {
                strUII = Comm.baseTabFragment.mReader.inventorySingleTag();
                if (strUII != null && !strUII.equals("")) {

                    // Keeps the inventoried tag's first four hex characters and appends mCheckTag,
                    // so readData targets the tag whose EPC matches mCheckTag rather than whatever
                    // tag answered.
                    strUII = strUII.substring(0,4);//只保留PC值，再拼接过滤用的epc
                    strUII=strUII+Comm.mCheckTag;
                    strEPC = Comm.baseTabFragment.mReader.readData(Comm.strPwd, RFIDWithUHF.BankEnum.valueOf(strtagBank), Integer.parseInt(startAdd), Integer.parseInt(opCount),strUII);
                } else {
                    strEPC="read fail";
                }
            }
            // Success is judged by the absence of "fail" in the text. The hex data itself, made
            // only of 0-9 and A-F, cannot contain that word.
            if(!strEPC.contains("fail"))//读取成功的情况，进行数据类型转换转换。
            {
                char chars[]=null;
                // opCount counts 2-byte words, so the buffer holds opCount*2 bytes. For example,
                // opCount "4" gives 8 bytes from 16 hex digits.
                byte[] rdata = new byte[Integer.parseInt(opCount) * 2];
                StringTool.Str2Hex(strEPC, strEPC.length(), rdata);


                switch (datatype) {//按数据类型转换
                    case 0://hex
                        break;
                    case 1://ASCII
                        chars = new char[rdata.length];
                        for (int i = 0; i < rdata.length; i++) {
                            // Masking with 0xFF maps each byte to a char from 0 to 255, one char
                            // per byte with no decoding.
                            chars[i] = (char) (rdata[i] & 0xFF);
                        }
                        strEPC=String.valueOf(chars);
                        break;
                    case 2: //GBK
                        try {
                            strEPC =new String(rdata,"gbk");
                        } catch (UnsupportedEncodingException e) {
                            Log.d(Comm.tagUHF1, "readOP err:" + e.getMessage());
                            strEPC="GBK fail";
                            e.printStackTrace();

                        }
                        break;
                    case 3:
                        break;
                    default:
                        break;
                }
            }
        } catch (IllegalArgumentException eArgumentException){
            eArgumentException.printStackTrace();
            Log.d("uhf6readOp","IllegalArgumentException:"+eArgumentException.getMessage());
            strEPC="fail"+eArgumentException.getMessage();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.d("uhf6readOp","Exception:"+ex.getMessage());
            strEPC="fail"+ex.getMessage();
        }
        if (strEPC.equals("")) {
            strEPC="read fail";
        }
        return  strEPC;
    }

    /**
     * Returns writeData's result, or false when no tag is inventoried in filtered mode or an
     * exception occurs. Data types 0 and 3 pass strWriteData through as given hex.
     */
    public boolean uhf6writeOp(int ant,int tagBank,String opCount,String startAdd,int datatype,String strWriteData)
    {
        String strUII="";
        String ascstr="";
        String strtagBank="UII";
        try
        {
            if (!StringUtils.isNotEmpty(Comm.strPwd)) {
                Comm.strPwd="00000000";
            }

            if(tagBank==0) {
                strtagBank="RESERVED";
            }
            else if(tagBank==1) {
                strtagBank="UII";
            }
            else if(tagBank==2) {
                strtagBank="TID";
            }
            else if(tagBank==3) {
                strtagBank="USER";
            }
            byte[] dataW=null;
            switch (datatype) {
                case 0://hex
                    break;
                case 1://ASCII
                    ascstr=strWriteData;
                    // ASCII text of odd length is padded with a '0' character before encoding. For
                    // example, "ABC" becomes "ABC0", which is 4 bytes or 8 hex digits. getBytes()
                    // uses the platform default charset.
                    if(ascstr.length() % 2 != 0)
                    {
                        ascstr+="0";
                    }
                    dataW=ascstr.getBytes();
                    strWriteData=StringTool.bytesToHexString(dataW);
                    break;
                case 2: //GBK
                    try {
                        ascstr=strWriteData;
                        // GBK text is not padded. If the charset is unavailable, strWriteData
                        // stays as the original text.
                        dataW=ascstr.getBytes("gbk");
                        strWriteData=StringTool.bytesToHexString(dataW);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    break;
                default:
                    break;
            }


            // Both branches run an inventory. Here the full inventoried UII is used as the filter,
            // while the other branch keeps only its first four characters plus mCheckTag.
            if(Comm.mCheckTag.equals(Comm.mChouseTag))//对于指定epc，直接使用盘存到的标签，不再拼接过滤条件。
            {
                strUII = Comm.baseTabFragment.mReader.inventorySingleTag();

            }
            else
            {
                strUII = Comm.baseTabFragment.mReader.inventorySingleTag();
                if (strUII != null && !strUII.equals("")) {

                    strUII = strUII.substring(0,4);//只保留PC值，再拼接过滤用的epc
                    strUII=strUII+Comm.mCheckTag;
                }
                else
                {
                    return false;//阅读失败
                }

            }
            // Integer.valueOf parses opCount as the word count, the same way the read path does.
            return Comm.baseTabFragment.mReader.writeData(Comm.strPwd, RFIDWithUHF.BankEnum.valueOf(strtagBank), Integer.parseInt(startAdd), Integer.valueOf(opCount), strWriteData, strUII);


        } catch (IllegalArgumentException eArgumentException)
        {
            eArgumentException.printStackTrace();
            Log.d("uhf6readOp","IllegalArgumentException:"+eArgumentException.getMessage());
            return false;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.d("uhf6readOp","Exception:"+ex.getMessage());

        }
        return false;
    }

    /**
     * Returns false before any reader call unless the password is 8 characters and passes
     * vailHexInput. Reader failures and exceptions also give false.
     */
    public boolean uhf6lockOp(int ant,int lbank,int ltype)
    {
        String strUII="";
        String strLockCode="";
        Boolean blRes;
        try
        {
            if (TextUtils.isEmpty(Comm.strPwd)) {
                return false;
            }
            if (Comm.strPwd.length()!=8) {
                return false;
            }
            if (!Comm.baseTabFragment.vailHexInput(Comm.strPwd)) {
                return false;
            }
            // ltype 0 with lbank 0 to 4 sets the bank's write-lock mask bit with a cleared action
            // bit. ltype 1 and 2 pick a per-bank code from the table below. Any other pair leaves
            // the code empty, and it is passed to lockMem as is.
            if((lbank==0 ||lbank==1||lbank==2||lbank==3||lbank==4)&&ltype==0)//解锁
            {
                strLockCode=new String[]{"080000","020000","008000","002000","000800"}[lbank];
            }
            else
            {
                // Each remaining (lbank, ltype) pair selects one fixed code string.
                if (lbank==0  && ltype==1){
                    strLockCode="080200";
                }
                else if (lbank==1  && ltype==1){
                    strLockCode="020080";
                }
                else if (lbank==2  && ltype==1){
                    strLockCode="008020";
                }
                else if (lbank==3 && ltype==1){
                    strLockCode="002008";
                }
                else if (lbank==4 && ltype==1){
                    strLockCode="000802";
                }
                else if (lbank==0  && ltype==2){
                    strLockCode="040100";
                }
                else if (lbank==1  && ltype==2){
                    strLockCode="010040";
                }
                else if (lbank==2  && ltype==2){
                    strLockCode="004010";
                }
                else if (lbank==3 && ltype==2){
                    strLockCode="001004";
                }
                else if (lbank==4 && ltype==2){
                    strLockCode="000401";
                }
            }
            if(Comm.mCheckTag.equals(Comm.mChouseTag))//对于指定epc，直接使用盘存到的标签，不再拼接过滤条件。
            {
                strUII = Comm.baseTabFragment.mReader.inventorySingleTag();

            }
            else//如果不指定epc，先执行盘存操作,然后根据盘存到的标签进行加锁。
            {
                strUII = Comm.baseTabFragment.mReader.inventorySingleTag();
                if (strUII != null && !strUII.equals("")) {

                    strUII = strUII.substring(0,4);//只保留PC值，再拼接过滤用的epc
                    strUII=strUII+Comm.mCheckTag;
                }
                else
                {
                    return false;//阅读失败
                }

            }
            // The code string and the filter built above are passed to lockMem, and its Boolean
            // becomes the result.
            blRes = Comm.baseTabFragment.mReader.lockMem(Comm.strPwd,strLockCode,strUII);

            return blRes;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.d("uhf6readOp","Exception:"+ex.getMessage());
        }
        return false;
    }

    /**
     * Returns the power as decimal text, or an empty string when getPower reports a negative value
     * or throws.
     */
    public String getOutputPower()
    {
        String strPower="";
        try
        {

            int iPower=Comm.baseTabFragment.mReader.getPower();
            if (iPower> -1)
            {
                strPower = String.valueOf(iPower);
            }
            Log.d("uhf6readOp","iPower:"+String.valueOf(iPower));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.d("uhf6readOp","Exception:"+ex.getMessage());
        }
        return strPower;
    }
    /**
     * True only when setPower reports success; a false result or an exception gives false.
     */
    public Boolean setOutputPower(int power)
    {
        Log.d("uhf6readOp","power:"+String.valueOf(power));
        try
        {
            if (Comm.baseTabFragment.mReader.setPower(power))
            {
                return true;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.d("uhf6readOp","Exception:"+ex.getMessage());
        }
        return false;
    }

    /**
     * No try block, so a reader exception reaches the caller.
     */
    public int getFrequencyRegion( )
    {
        int idx=Comm.baseTabFragment.mReader.getFrequencyMode();


        Log.d("uhf6readOp","idx:" +String.valueOf(idx));
        return idx;
    }

    public boolean setFrequencyRegion(int Region)
    {
        try
        {
            // The cast keeps only the low 8 bits, so for example 257 is sent as 1.
            if (Comm.baseTabFragment.mReader.setFrequencyMode((byte)Region))
            {
                return true;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.d("uhf6readOp","Exception:"+ex.getMessage());
            return  false;
        }
        return false;
    }

    /**
     * Comm.isInventoryTid changes only when the reader accepts the mode, so TagThread's key format
     * follows what the reader actually returns.
     */
    public boolean uhf6SetInventoryTid(boolean Enable)
    {
        boolean b=Comm.baseTabFragment.mReader.setEPCTIDMode(Enable);
        if (b)
            Comm.isInventoryTid = Enable;
        return b;
    }

    /**
     * Reposts itself every 100 ms, so once posted it hands the shared tag list to
     * Comm.mInventoryHandler as message 3 until UHF6Stop removes it.
     */
    private static Runnable runnable_refreshlist = new Runnable() {
        @Override
        public void run() {

            // Assigns the same list object that the inventory code appends to, so Comm.lsTagList
            // always refers to the live buffer.
            Comm.lsTagList=ReaderHelper.m_curInventoryBuffer.lsTagList;

            // The message carries only code 3 and an empty Bundle. The receiver reads the list
            // from Comm.lsTagList.
            Message msg = Message.obtain(Comm.mInventoryHandler, 3);
            Bundle bundle = new Bundle();
            msg.setData(bundle);
            //刷新界面
            Comm.mInventoryHandler.sendMessage(msg);
            UHF6handler.postDelayed(this, 100);
        }
    };

}
