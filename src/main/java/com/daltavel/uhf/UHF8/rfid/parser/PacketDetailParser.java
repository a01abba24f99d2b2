/*
 * Checks UHF reader reply frames and turns each one into a ParamHashMap of its fields, while also
 * reporting outcomes to Android handlers held in Comm. parsePacket checks the frame and passes the
 * command byte and payload to parser, which picks a helper by command code. Inventory replies fill
 * the shared tag buffer in ReaderHelper. A self-rescheduling runnable then pushes that list and a
 * read count to Comm.mInventoryHandler. Read, write and lock replies go to Comm.mRWLHandler and
 * settings replies to Comm.mOtherHandler, while error replies are routed by the operation type in
 * Comm.opeT, so that field must match the command whose reply is being parsed.
 */
package com.daltavel.uhf.UHF8.rfid.parser;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.daltavel.uhf.Common.Comm;
import com.daltavel.uhf.Common.InventoryBuffer;
import com.daltavel.uhf.Common.StringTool;
import com.daltavel.uhf.UHF5.UHF5helper.ReaderHelper;
import com.daltavel.uhf.UHF8.UHF008;
import com.daltavel.uhf.UHF8.rfid.cmd.Commands;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class PacketDetailParser {

    /**
     * Tag frames handled by parseTagInfo since the last refresh; runnable_refreshlist sends it and
     * sets it back to 0, so each inventory message carries the reads of one interval.
     */
    int readCount;

    /** When the last new-tag sound played, so sounds stay at least 50 ms apart. */
    long lastSoundTime = 0;

    /**
     * Frame layout checked here: [0]=0xBB head, [1]=type 0x01 or 0x02, [2]=command, [3..4]=payload
     * length PL big-endian, then PL payload bytes, a checksum byte and 0x7E at the end, so a frame
     * is always 7 + PL bytes long. A null, short or bad frame throws IllegalArgumentException and
     * is never parsed.
     */
    public ParamHashMap parsePacket(byte[] packet) {
        ParamHashMap result = null;
        if (packet == null || packet.length < 7)// check length
            throw new IllegalArgumentException("packet error");
        if (packet[0] != (byte) 0xBB || packet[packet.length - 1] != 0x7E || (packet[1] != 0x01 && packet[1] != 0x02))// check head and end
            throw new IllegalArgumentException("packet error");
        // Each byte is masked because Java sign-extends bytes when it widens them; for 0x01 0x80
        // this gives 0x0100 | 0x80 = 384, but without the masks 0x80 would become -128.
        int pl = ((packet[3] << 8) & 0xFF00) | (packet[4] & 0xff);
        if (pl != packet.length - 7)// check PL length
            throw new IllegalArgumentException("packet error");
        // The checksum covers the type, command, length and payload bytes, leaving out the head,
        // the checksum itself and the end byte.
        byte[] checkBuffer = Arrays.copyOfRange(packet, 1, packet.length - 2);
        // check checkSum
        byte checkSum = Commands.calculateCheckSum(checkBuffer);
        if (checkSum != packet[packet.length - 2])
            throw new IllegalArgumentException("packet error");

        // parse packet
        result = parser(packet[2], Arrays.copyOfRange(packet, 5, packet.length - 2));

        return result;
    }

    /**
     * Any exception thrown while reading params, such as an index past a short payload, is caught
     * and printed, and the map is returned with whatever had been put into it before the failure.
     */
    private ParamHashMap parser(byte command, byte[] params) {
        ParamHashMap result = new ParamHashMap(command);
        Message msg = new Message();
        Bundle b = new Bundle();
        // One zero byte to compare result codes against: 0x00 is reported as success in the
        // Q/session, lock and write replies.
        byte[] by = new byte[]{(byte) 0x00};
        try {
            switch (command) {
                case (byte) 0xFF:
                    parseError(result, params);
                    break;
                case 0x03:
                    parseModuleInfo(result, params);// software and firmware and manufacturers
                    break;
                case (byte) 0xB6:
                    result.put("set_pow_result_code", new byte[]{params[0]});// success/fail
                    b.putBoolean("isSetPower", true);
                    msg.setData(b);
                    if (null != Comm.mOtherHandler) {
                        Comm.mOtherHandler.sendMessage(msg);
                    }
                    break;
                case (byte) 0xB7:
                    result.put("pow", params);
                    getPowerData(params);
                    break;
                case 0x07:
                    result.put("set_region_result_code", new byte[]{params[0]});// success/fail
                    b.putBoolean("isSetReg", true);
                    msg.setData(b);
                    if (null != Comm.mOtherHandler) {
                        Comm.mOtherHandler.sendMessage(msg);
                    }
                    break;
                case 0x22:
                case 0x27:
                    parseTagInfo(result, params);// rssi PC EPC
                    break;
                case 0x28:
                    result.put("stop_read_result_code", new byte[]{params[0]});// success/fail
                    break;
                case 0x0C:
                    result.put("set_select_result_code", new byte[]{params[0]});// success/fail
                    break;
                case 0x0E:
                    result.put("set_q_result_code", new byte[]{params[0]});// success/fail
                    // The handler is told the outcome from the last payload byte, while the map
                    // records the first; for a one-byte payload they are the same byte.
                    byte[] ret = {params[params.length - 1]};
                    if (Arrays.equals(ret, by)) {
                        b.putInt("isSetQ", 1);
                        b.putBoolean("isSetSes", true);
                    } else {
                        b.putInt("isSetQ", 0);
                        b.putBoolean("isSetSes", false);
                    }
                    msg.setData(b);
                    Comm.mOtherHandler.sendMessage(msg);
                    break;
                case 0x0D:
                    // Needs at least two payload bytes; paramsData reads the same two bytes as
                    // session and Q.
                    result.put("para", new byte[]{params[0], params[1]});
                    paramsData(params);
                    break;
                case 0x39:
                    parseReadTagData(result, params);// len PC EPC data

                    break;
                case 0x49:
                    parseWriteTagData(result, params);// len PC EPCuid ResultJudge
                    break;
                // Same payload layout as 0x65, but only this command also tells mRWLHandler
                // whether the lock succeeded.
                case (byte) 0x82:
                    parsePCAndEPC(result, params);// len pc epc succeed /fail
                    result.put("lock_result_code", new byte[]{params[params.length - 1]});// success/fail

                    byte[] ret2 = {params[params.length - 1]};
                    if (Arrays.equals(ret2, by)) {
                        b.putBoolean("isLockSucceed", true);
                    } else {
                        b.putBoolean("isLockSucceed", false);
                    }
                    msg.setData(b);
                    Comm.mRWLHandler.sendMessage(msg);
                    break;
                case 0x65:
                    parsePCAndEPC(result, params);// len pc epc succeed /fail
                    result.put("lock_result_code", new byte[]{params[params.length - 1]});// success/fail
                    break;
                case (byte) 0xAB:
                    result.put("set_channel_result_code", new byte[]{params[0]});// success/fail
                    break;
                case (byte) 0xAA:
                    result.put("channel_index", new byte[]{params[0]});
                    break;
                case (byte) 0xAD:
                    result.put("set_fhss_result_code", new byte[]{params[0]});// success/fail
                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;

    }

    /**
     * With one payload byte only the error code is kept; a longer payload is read as err, UL,
     * PC(2), EPC, where UL counts the PC and EPC bytes, so UL = 14 gives a 12-byte EPC at 4..16.
     */
    private void parseError(ParamHashMap result, byte[] params) {
        String mErr = StringTool.byteArrayToString(params, 0, params.length);

        result.put("err_code", new byte[]{params[0]});// error type

        Message m = new Message();
        Bundle b = new Bundle();

        if (params.length == 1) {

        } else {
            int ul = params[1] & 0xFF;
            result.put("PC", Arrays.copyOfRange(params, 2, 4));// PC
            result.put("EPC", Arrays.copyOfRange(params, 4, 4 + ul - 2));// EPC
        }
        // Builds the error bundle for the current operation; the operation types not listed add
        // nothing.
        switch (Comm.opeT) {
            case readOpe:
                b.putString("Err", mErr);
                break;
            case writeOpe:
                b.putString("Err", mErr);
                b.putBoolean("isWriteSucceed", false);
                break;
            case lockOpe:
                b.putString("Err", mErr);
                b.putBoolean("isLockSucceed", false);
                break;
            case getPower:
                b.putString("Err", mErr);
                break;
            case setPower:
                b.putString("Err", mErr);
                b.putBoolean("isSetPower", false);
                break;
            case getReg:
                b.putString("Err", mErr);
                b.putInt("getReg", -1);
                break;
            case setReg:
                b.putString("Err", mErr);
                b.putBoolean("isSetReg", false);
                break;
            case getQ:
                b.putString("Err", mErr);
                b.putInt("Q", -1);
                break;
            case setQ:
                b.putString("Err", mErr);
                b.putBoolean("isSetQ", false);
                break;
            case getSession:
                b.putString("Err", mErr);
                b.putInt("session", -1);
                break;
            case setSession:
                b.putString("Err", mErr);
                b.putBoolean("isSetSes", false);
                break;
        }

        // Read, write and lock errors go to mRWLHandler and nullOperate sends nothing. Every other
        // type, readOpe_byte included, goes to mOtherHandler if one is set.
        if (Comm.opeT == Comm.operateType.readOpe || Comm.opeT == Comm.operateType.writeOpe || Comm.opeT == Comm.operateType.lockOpe) {
            m.setData(b);
            Comm.mRWLHandler.sendMessage(m);
        } else if (Comm.opeT == Comm.operateType.nullOperate) {
        } else {
            m.setData(b);
            if (null != Comm.mOtherHandler) {
                Comm.mOtherHandler.sendMessage(m);
            }
        }

    }

    /**
     * The first payload byte picks which string the rest holds; any other selector leaves the map
     * without an entry.
     */
    private void parseModuleInfo(ParamHashMap result, byte[] params) {

        if (params[0] == (byte) 0x00) {// firmware version
            result.put("firmware_version", Arrays.copyOfRange(params, 1, params.length));
        } else if (params[0] == (byte) 0x01) {// software version
            result.put("software_version", Arrays.copyOfRange(params, 1, params.length));
        } else if (params[0] == (byte) 0x02) {// manufacturers info
            result.put("manufacturers_info", Arrays.copyOfRange(params, 1, params.length));
        }

    }

    private void parseTagInfo(ParamHashMap result, byte[] params) {

        // Tag replies are ignored unless an inventory is running.
        if (Comm.isrun) {
            // One pending refresh at most: an earlier one still queued is replaced.
            UHF008.mUHF8handler.removeCallbacks(runnable_refreshlist);
            UHF008.mUHF8handler.postDelayed(runnable_refreshlist, 0);

            // Payload is RSSI(1), PC(2), EPC, then two trailing bytes that are not kept; a 17-byte
            // payload gives a 12-byte EPC at 3..15.
            byte[] bRSSI = Arrays.copyOfRange(params, 0, 1);   //rssi
            byte[] bPC = Arrays.copyOfRange(params, 1, 3);  //pc
            byte[] bEPC = Arrays.copyOfRange(params, 3, params.length - 2);     //epc

            String mRSSI = StringTool.byteArrayToString(bRSSI, 0, bRSSI.length);
            String mPC = StringTool.byteArrayToString(bPC, 0, bPC.length);
            String mEPC = StringTool.byteArrayToString(bEPC, 0, bEPC.length);
            InventoryBuffer.InventoryTagMap itmNew = null;
            InventoryBuffer.InventoryTagMap itm = null;
            // dtIndexMap maps the EPC text to its position in lsTagList, so one tag seen many
            // times stays one entry; the map and the list must be changed together or the stored
            // indexes point at the wrong tags.
            Integer findIndex = ReaderHelper.m_curInventoryBuffer.dtIndexMap.get(mEPC);
            if (findIndex == null) {
                itmNew = new InventoryBuffer.InventoryTagMap();
                itmNew.bData = bEPC;

                itmNew.strPC = mPC;
                itmNew.strEPC = mEPC;

                itmNew.strRSSI = mRSSI;

                itmNew.nReadCount = 1;
                ReaderHelper.m_curInventoryBuffer.lsTagList.add(itmNew);
                ReaderHelper.m_curInventoryBuffer.dtIndexMap.put(mEPC,
                        ReaderHelper.m_curInventoryBuffer.lsTagList.size() - 1);

                // With repeatSound off, only a first sighting beeps, at most once per 50 ms; with
                // it on, only repeat reads beep, and without that limit.
                if (!Comm.repeatSound && (System.currentTimeMillis() - lastSoundTime) > 50) {
                    Comm.playSound();
                    lastSoundTime = System.currentTimeMillis();
                }

            } else {
                itm = ReaderHelper.m_curInventoryBuffer.lsTagList
                        .get(findIndex);
                itm.strRSSI = mRSSI;
                itm.nReadCount = itm.nReadCount + 1;
                if (Comm.repeatSound) {
                    Comm.playSound();
                }
            }

            readCount++;
        }

    }

    /**
     * Payload is UL, PC(2), EPC(UL-2), then the read data from UL+1 to the end; UL = 14 puts the
     * EPC at 3..15 and the data from 15 on.
     */
    private void parseReadTagData(ParamHashMap result, byte[] params) {
        int ul = params[0] & 0xFF;
        String mDATA = "";
        byte[] bPC = Arrays.copyOfRange(params, 1, 3);
        byte[] bEPC = Arrays.copyOfRange(params, 3, 3 + ul - 2);
        byte[] bDATA = Arrays.copyOfRange(params, ul + 1, params.length);

        StringTool.byteArrayToString(bPC, 0, bPC.length);
        StringTool.byteArrayToString(bEPC, 0, bEPC.length);
        mDATA = StringTool.byteArrayToString(bDATA, 0, bDATA.length);
        // The spaces StringTool puts in the text are removed so Str2Hex can turn it back into
        // bytes, two characters per byte, which is why rdata is half the text's length.
        mDATA = mDATA.replace(" ", "");
        char[] out = null;
        byte[] rdata;

        if (!mDATA.equals("")) {

            rdata = new byte[mDATA.length() / 2];
            StringTool.Str2Hex(mDATA, mDATA.length(), rdata);

            // Data type 1 maps each byte to the char of the same value 0 to 255, type 2 decodes
            // the bytes as GBK, and any other type sends the hex text unchanged; if GBK is
            // missing, the hex text is sent as well.
            if (Comm.uhf8.uhf8DataType == 1) {
                out = new char[rdata.length];
                for (int i = 0; i < rdata.length; i++){
                    out[i] = (char) (rdata[i] & 0xFF);
                }
                mDATA = String.valueOf(out);
            }else if (Comm.uhf8.uhf8DataType == 2){

                try {
                    mDATA = new String(rdata,"gbk");
                } catch (UnsupportedEncodingException e) {
                    Log.d(Comm.tagUHF1, "readOP err:"+ e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        Message m = new Message();
        Bundle b = new Bundle();
        // A byte-mode read gets the raw data bytes; any other mode is switched back to readOpe and
        // gets the text form.
        if (Comm.opeT == Comm.operateType.readOpe_byte) {
            b.putByteArray("readData", bDATA);
        } else {
            Comm.opeT = Comm.operateType.readOpe;
            b.putString("readData", mDATA);
        }
        m.setData(b);
        Comm.mRWLHandler.sendMessage(m);
    }

    /**
     * Payload is UL, PC(2), EPC(UL-2), result code; only the last byte decides isWriteSucceed.
     */
    private void parseWriteTagData(ParamHashMap result, byte[] params) {
        byte[] by = new byte[]{(byte) 0x00};
        int ul = params[0] & 0xFF;

        result.put("PC", Arrays.copyOfRange(params, 1, 3));// PC
        result.put("EPC", Arrays.copyOfRange(params, 3, 3 + ul - 2));// EPC
        result.put("write_data_result_code", new byte[]{params[params.length - 1]});// success/fail
        byte[] ret = {params[params.length - 1]};
        Message m = new Message();
        Bundle b = new Bundle();
        if (Arrays.equals(ret, by)) {
            b.putBoolean("isWriteSucceed", true);
        } else {
            b.putBoolean("isWriteSucceed", false);
        }
        m.setData(b);
        Comm.mRWLHandler.sendMessage(m);
    }

    /**
     * UL in the first byte counts the PC and EPC bytes together, so the EPC is UL-2 bytes long
     * from offset 3.
     */
    private void parsePCAndEPC(ParamHashMap result, byte[] params) {
        int ul = params[0] & 0xFF;
        result.put("PC", Arrays.copyOfRange(params, 1, 3));// PC
        result.put("EPC", Arrays.copyOfRange(params, 3, 3 + ul - 2));// EPC
    }

    /**
     * Reads the payload as one hex number in hundredths of a dBm and maps 1500..2000 to the
     * indexes 0..5; for example 07 D0 gives 2000 and index 5, and any value off the list also
     * gives 5.
     */
    public void getPowerData(byte[] params) {
        Message m = new Message();
        Bundle b = new Bundle();
        int index = 0;
        String strHex;
        try {
            strHex = StringTool.byteArrayToString(params, 0, params.length);
            strHex = strHex.replace(" ", "");
            int power = Integer.parseInt(strHex, 16);
            switch (power) {
                case 1500:
                    index = 0;
                    break;
                case 1600:
                    index = 1;
                    break;
                case 1700:
                    index = 2;
                    break;
                case 1800:
                    index = 3;
                    break;
                case 1900:
                    index = 4;
                    break;
                case 2000:
                    index = 5;
                    break;
                default:
                    index = 5;
                    break;
            }
            b.putInt("ant1Power", index);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            // On a parse failure ant1Power holds the error message as a string instead of an
            // index.
            b.putString("ant1Power", e.getMessage());
        }

        if (null != Comm.mOtherHandler) {
            m.setData(b);
            Comm.mOtherHandler.sendMessage(m);
        }
    }

    /**
     * Expects a session byte followed by a Q byte and sends their decoded values to mOtherHandler.
     * It also stores them in Comm.session and Comm.uhf8.uhf8QValue. Fewer than two payload bytes
     * make substring throw, which parser catches.
     */
    public void paramsData(byte[] params) {
        Message m = new Message();
        Bundle b = new Bundle();

        String strHex = StringTool.byteArrayToString(params, 0, params.length);
        strHex = strHex.replace(" ", "");

        // first byte: session, second byte: Q value
        String strSessionHex = strHex.substring(0,2);
        String strQvalueHex = strHex.substring(2,4);

        // Session bytes 0x10..0x13 stand for sessions 0..3; any other value changes neither the
        // bundle nor Comm.session.
        switch (strSessionHex)
        {
            case "10":
                b.putInt("session",0);
                Comm.session=0;
                break;
            case "11":
                b.putInt("session",1);
                Comm.session=1;
                break;
            case "12":
                b.putInt("session",2);
                Comm.session=2;
                break;
            case "13":
                b.putInt("session",3);
                Comm.session=3;
                break;
        }

        // The Q byte is Q times 8, so 0x28 = 40 gives Q 5; only 0x00..0x50 in steps of 8 are
        // decoded, and other values leave the stored Q as it was.
        switch (strQvalueHex)
        {
            case "00":
                b.putInt("Q",0);
                Comm.uhf8.uhf8QValue=0;
                break;
            case "08":
                b.putInt("Q",1);
                Comm.uhf8.uhf8QValue=1;
                break;
            case "10":
                b.putInt("Q",2);
                Comm.uhf8.uhf8QValue=2;
                break;
            case "18":
                b.putInt("Q",3);
                Comm.uhf8.uhf8QValue=3;
                break;
            case "20":
                b.putInt("Q",4);
                Comm.uhf8.uhf8QValue=4;
                break;
            case "28":
                b.putInt("Q",5);
                Comm.uhf8.uhf8QValue=5;
                break;
            case "30":
                b.putInt("Q",6);
                Comm.uhf8.uhf8QValue=6;
                break;
            case "38":
                b.putInt("Q",7);
                Comm.uhf8.uhf8QValue=7;
                break;
            case "40":
                b.putInt("Q",8);
                Comm.uhf8.uhf8QValue=8;
                break;
            case "48":
                b.putInt("Q",9);
                Comm.uhf8.uhf8QValue=9;
                break;
            case "50":
                b.putInt("Q",10);
                Comm.uhf8.uhf8QValue=10;
                break;
        }

        m.setData(b);
        if (null != Comm.mOtherHandler) {
            // When isSetParms is set, this reply is not reported; the flag is then always cleared,
            // so it holds back just one reply.
            if ( !Comm.uhf8.isSetParms ) {
                Comm.mOtherHandler.sendMessage(m);
            }
        }
        Comm.uhf8.isSetParms = false;
    }

    /**
     * Publishes the shared tag list to Comm, sends what=3 with the read count to
     * mInventoryHandler, and then starts the count again from 0. It runs again every 100 ms until
     * UHF8stopScan removes it.
     */
    public Runnable runnable_refreshlist = new Runnable() {
        @Override
        public void run() {
            // Shares the buffer's list object itself rather than a copy, so Comm.lsTagList sees
            // later changes as they are made.
            Comm.lsTagList = ReaderHelper.m_curInventoryBuffer.lsTagList;
            // Message.obtain fills in mInventoryHandler as target and 3 as what.
            Message m = Message.obtain(Comm.mInventoryHandler, 3);
            Bundle bundle = new Bundle();

            bundle.putInt("readCount", readCount);
            m.setData(bundle);
            Comm.mInventoryHandler.sendMessage(m);
            readCount = 0;
            // Reschedules itself, so the refresh keeps running until it is removed from
            // mUHF8handler.
            UHF008.mUHF8handler.postDelayed(this, 100);
        }
    };
}
