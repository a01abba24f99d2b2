/*
 * Drives a UHF reader over a serial port opened at 115200 baud. Frames are built by Commands and
 * written through SerialPortManager. Replies arrive asynchronously through PacketParser, which
 * hands whole packets to onPacketReceived and on to PacketDetailParser. The public methods
 * therefore return only send or parse errors, never tag data. Most tag operations first resend the
 * Query settings with uhf8QValue (6 for scanning, 0 for single access) and sleep between frames,
 * which blocks the caller. UHF8Connect must succeed first; it resets the inventory buffer and
 * applies the default session, Q, power and region.
 */
package com.daltavel.uhf.UHF8;

import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.cellsnet.serialport.Device;
import com.cellsnet.serialport.SerialPortManager;
import com.cellsnet.serialport.listener.OnOpenSerialPortListener;
import com.cellsnet.serialport.listener.OnSerialPortDataSentListener;
import com.cellsnet.serialport.listener.Status;
import com.cellsnet.serialport.utils.ByteArrayUtils;
import com.daltavel.uhf.Common.Comm;
import com.daltavel.uhf.Common.InventoryBuffer;
import com.daltavel.uhf.Common.StringTool;
import com.daltavel.uhf.UHF5.UHF5helper.ReaderHelper;
import com.daltavel.uhf.UHF8.rfid.cmd.Commands;
import com.daltavel.uhf.UHF8.rfid.parser.PacketDetailParser;
import com.daltavel.uhf.UHF8.rfid.parser.PacketParser;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class UHF008 implements OnSerialPortDataSentListener, OnOpenSerialPortListener, PacketParser.OnPacketParseListener {
    public String Tag = "UHF008";

    /**
     * Receives this object as its packet listener and is reset on every connect, so leftover bytes
     * from a previous session are not parsed.
     */
    public PacketParser packetParser = new PacketParser(this);//数据包解析对象
    public PacketDetailParser packetDetailParser = new PacketDetailParser();//数据包详情解析解析对象
    public SerialPortManager serialPortManager;

    public static Handler mUHF8handler = new Handler();
    /**
     * Read by UHF8setParameters when it builds the Query frame, so callers set it immediately
     * before calling that method.
     */
    public int uhf8QValue = 0;
    public int uhf8DataType = 0;
    public SharedPreferences sp;
    public boolean isSetParms = false;


    public boolean UHF8Connect() {

        Device mDeviceTemp = new Device(new File(Comm.COM));

        //获取串口物理地址
        File mPortDir = mDeviceTemp.getFile();
        //调用串口管理工具类打开串口
        serialPortManager = new SerialPortManager();
        packetParser.reset();//重置包解析对象
        // Listeners are registered before the port opens, so the first bytes received are already
        // routed to the parser.
        serialPortManager.setOnSerialPortDataReceivedListener(packetParser);//设置串口数据接收监听（数据包仅接受有效包）
        serialPortManager.setOnSerialPortDataSentListener(this);//设置发送数据的监听
        serialPortManager.setOnOpenSerialPortListener(this);//设置打开串口的监听
        boolean result = serialPortManager.openSerialPort(mPortDir, 115200);
        if (result) {
            // A fresh inventory buffer is created only when the port opened.
            ReaderHelper.m_curInventoryBuffer = new InventoryBuffer();

            setUHF8Parameters();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDataSent(byte[] dataSent) {
    }

    @Override
    public void onFail(File device, Status status) {
        // All failure statuses are ignored here; the caller sees failure only through the false
        // return of UHF8Connect.
        switch (status) {
            default:
                break;
        }
    }


    /**
     * 接收数据回调
     *
     * @param packet
     */
    @Override
    public void onPacketReceived(byte[] packet) {
        // Decoding and any UI update happen inside PacketDetailParser, not in this class.
        packetDetailParser.parsePacket(packet);
    }

    @Override
    public void onSuccessfulOpen(File device) {
    }


    /**
     * 发送数据
     *
     * @param sendPacket
     */
    private void sendPacket(byte[] sendPacket) {
        // Before UHF8Connect has run, frames are silently dropped.
        if (serialPortManager != null) {
            serialPortManager.sendBytes(sendPacket);
        }
    }


    public void UHF8startScan() {
        try {
            //启动循环读取标签,有时候再次发送不会读到标签
            uhf8QValue = 6;
            UHF8setParameters();
            Thread.sleep(30);
            // The start, stop, start sequence, with 20 to 30 ms gaps, gives the reader time to act
            // on each frame; 65535 is passed as the read-multi count.
            sendPacket(Commands.buildReadMultiFrame(65535));
            Thread.sleep(20);
            sendPacket(Commands.buildStopReadFrame());//停止读标签
            Thread.sleep(20);
            sendPacket(Commands.buildReadMultiFrame(65535));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Log.d(Tag, e.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(Tag, ex.getMessage());
        }
    }

    public void UHF8stopScan() {
        sendPacket(Commands.buildStopReadFrame());//停止读标签
        // Stops only the parser's list refresh posts on mUHF8handler; this class does not post
        // that runnable.
        mUHF8handler.removeCallbacks(packetDetailParser.runnable_refreshlist);
    }

    public void readTagSingle() {//一次只读一个标签，这时候不用开多线程去接收
        // Sends one single-read frame; the result still arrives through onPacketReceived.
        sendPacket(Commands.buildReadSingleFrame());
    }

    public String UHF8readTag(int ant, int tagBank, String opCount, String startAdd, int datatype) {
        String strErr = "";
        try {
            // Q 0 is set for access to a single tag, after which the Query frame is resent and the
            // code waits 30 ms.
            uhf8QValue = 0;
            UHF8setParameters();
            Thread.sleep(30);
            byte AP[] = {0, 0, 0, 0};
            if (TextUtils.isEmpty(Comm.strPwd)) {
                // The empty password is defaulted and written back to Comm.strPwd; unlike the
                // write and lock methods, its length is not checked here.
                Comm.strPwd = "00000000";
            }
            byte mb = 0;
            //0-Reserved  1-UII  2-TID  3-User

            if (tagBank == 0) {
                mb = 0;
            } else if (tagBank == 1) {
                mb = 1;
            } else if (tagBank == 2) {
                mb = 2;
            } else if (tagBank == 3) {
                mb = 3;
            }
            uhf8DataType = datatype;
            AP = StringTool.hexStringToBytes(Comm.strPwd);
            // Unlike UHF007, start address and word count are parsed as hex here, so "10" means
            // 16. A bad value throws NumberFormatException, whose message is returned.
            int sa = Integer.valueOf(startAdd, 16);
            int dl = Integer.valueOf(opCount, 16);

            // When a specific tag is chosen, a Select frame masked on its EPC hex, in the EPC bank
            // from bit 0x20 (after CRC and PC), is sent first so that only matching tags act on
            // the read.
            if (!Comm.mCheckTag.equals(Comm.mChouseTag)) {
                byte target = 0;                            //by Epc
                byte action = 0;                            //matching ->SL, not match -> deSL
                // 0x20 is 32 bits, the offset used by the Select mask described above.
                String ms = "00000020";
                long pointer = Long.valueOf(ms, 16);          //address on tags from where matching started
                byte[] maskBit = ByteArrayUtils.toBytes(Comm.mCheckTag);
                sendPacket(Commands.buildSetSelectFrame(target, action, 1, pointer, false, maskBit));
            }

            // A 10 ms gap separates the optional Select frame from the read frame.
            Thread.sleep(10);
            sendPacket(Commands.buildReadDataFrame(AP, mb, sa, dl));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            strErr = e.getMessage();
        } catch (InterruptedException e) {
            e.printStackTrace();

            strErr = e.getMessage();
        }
        // An empty string means only that the frames were sent.
        return strErr;
    }

    public String UHF8writeTag(int ant, int tagBank, String opCount, String startAdd, int datatype, String strWriteData) {
        String strErr = "";
        try {
            uhf8QValue = 0;
            UHF8setParameters();
            Thread.sleep(30);
            // A non-empty password must be 8 characters; an empty one is defaulted to eight zeros
            // and stored back in Comm.strPwd.
            if (!TextUtils.isEmpty(Comm.strPwd)) {
                if (Comm.strPwd.length() != 8)
                    return "password Err";

            } else {
                Comm.strPwd = "00000000";
            }
            byte mb = 0;
            //0-Reserved  1-UII  2-TID  3-User

            if (tagBank == 0) {
                mb = 0;
            } else if (tagBank == 1) {
                mb = 1;
            } else if (tagBank == 2) {
                mb = 2;
            } else if (tagBank == 3) {
                mb = 3;
            }
            byte AP[] = StringTool.hexStringToBytes(Comm.strPwd);
            byte data[] = StringTool.hexStringToBytes(strWriteData);
            int sa = Integer.valueOf(startAdd, 16);
            // For datatype 0 to 2 the word count from opCount is replaced by one derived from the
            // data. Any other datatype sends the hex-decoded data with the opCount word count.
            int dl = Integer.valueOf(opCount, 16);

            // Splits the upper-cased input into 2-character pieces; their count drives the buffer
            // size and the word count for datatype 0.
            String[] result = StringTool.stringToStringArray(strWriteData.toUpperCase(), 2);
            if (datatype == 0) {    //
                // "ABCDEF" gives 3 pieces, so the buffer is 3 + 1 = 4 bytes, and the unfilled last
                // byte stays 0.
                data = new byte[result.length + result.length % 2];
                StringTool.Str2Hex(strWriteData, strWriteData.length(), data);
                // Word count from hex pairs, rounded up; an odd last byte is padded with 0. "ABCDEF"
                // is 3 pairs, so 2 words. The byte cast keeps dl in -128 to 127.
                dl = (byte) ((result.length / 2 + result.length % 2) & 0xFF);
            } else if (datatype == 1) {   //Ascii码
                String ascstr = strWriteData;
                // Odd ASCII input is padded with '0' to whole words: "ABC" sends 4 bytes with dl 2.
                if (ascstr.length() % 2 != 0) {
                    ascstr = ascstr + "0";
                }
                // getBytes() with no argument uses the platform default charset.
                data = ascstr.getBytes();
                dl = (byte) (ascstr.length() / 2);

            } else  if (datatype == 2){  //GBK编码
                try {
                    String ascstr = strWriteData;
                    data = ascstr.getBytes("gbk");
                    // An odd byte count is padded with '0' to whole words, as ASCII is. Two GBK
                    // Chinese characters make 4 bytes and dl 2.
                    if (data.length % 2 != 0) {
                        data = (ascstr + "0").getBytes("gbk");
                    }
                    dl = (byte) (data.length / 2);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // The same Select frame as in UHF8readTag, sent only when a specific tag is chosen.
            if (!Comm.mCheckTag.equals(Comm.mChouseTag)) {
                byte target = 0;                            //by Epc
                byte action = 0;                            //matching ->SL, not match -> deSL
                String ms = "00000020";
                long pointer = Long.valueOf(ms, 16);          //address on tags from where matching started
                byte[] maskBit = ByteArrayUtils.toBytes(Comm.mCheckTag);
                sendPacket(Commands.buildSetSelectFrame(target, action, 1, pointer, false, maskBit));
            }

            Thread.sleep(10);
            sendPacket(Commands.buildWriteDataFrame(AP, mb, sa, dl, data));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            strErr = e.getMessage();
        } catch (InterruptedException e) {
            e.printStackTrace();

            strErr = e.getMessage();
        }
        return strErr;
    }

    /**
     * Writes the given bytes unchanged, with the word count taken from opCount as hex. This method
     * sends no Select frame, whatever Comm.mCheckTag holds.
     */
    public String UHF8writeTagByte(int ant, int tagBank, String opCount, String startAdd, byte[] dataByte) {
        String strErr = "";
        try {
            uhf8QValue = 0;
            UHF8setParameters();
            Thread.sleep(30);
            if (!TextUtils.isEmpty(Comm.strPwd)) {
                if (Comm.strPwd.length() != 8)
                    return "password Err";

            } else {
                Comm.strPwd = "00000000";
            }
            byte mb = 0;
            //0-Reserved  1-UII  2-TID  3-User

            if (tagBank == 0) {
                mb = 0;
            } else if (tagBank == 1) {
                mb = 1;
            } else if (tagBank == 2) {
                mb = 2;
            } else if (tagBank == 3) {
                mb = 3;
            }
            byte AP[] = StringTool.hexStringToBytes(Comm.strPwd);
            int sa = Integer.valueOf(startAdd, 16);
            int dl = Integer.valueOf(opCount, 16);

            Thread.sleep(10);
            sendPacket(Commands.buildWriteDataFrame(AP, mb, sa, dl, dataByte));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            strErr = e.getMessage();
        } catch (InterruptedException e) {
            e.printStackTrace();

            strErr = e.getMessage();
        }
        return strErr;
    }

    public boolean UHF8lockOp(int ant, int lbank, int ltype) {
        try {
            uhf8QValue = 0;
            UHF8setParameters();
            Thread.sleep(30);

            String dl = "";
            // Unlike the read and write methods, an empty password is not defaulted; the lock is
            // refused with false.
            if (TextUtils.isEmpty(Comm.strPwd)) {
                return false;

            } else {
                if (Comm.strPwd.length() != 8)
                    return false;
            }

            // The password must also pass the hex check in Comm.baseTabFragment.
            if (Comm.baseTabFragment.vailHexInput(Comm.strPwd) == false) {
                return false;
            }
            // lbank 0 and 1 share the same payloads. lbank 3, any other bank, or an ltype outside
            // 0 to 2 leaves dl empty. Integer.valueOf("") then throws NumberFormatException, which
            // returns false.
            switch (lbank) {
                case 0://Reserved
                case 1:{ //"UII"
                    if (ltype == 0) {
                        dl = "0A0000";
                    } else if (ltype == 1) {
                        dl = "0A0280";
                    } else if (ltype == 2) {
                        dl = "0F03C0";
                    }
                    break;
                }
                case 2:  //TID
                    if (ltype == 0) {
                        dl = "008000";
                    } else if (ltype == 1) {
                        dl = "008020";
                    } else if (ltype == 2) {
                        dl = "00C030";
                    }
                    break;
                case 4:
                    if (ltype == 0) {
                        dl = "000800";
                    } else if (ltype == 1) {
                        dl = "000802";
                    } else if (ltype == 2) {
                        dl = "000C03";
                    }
                    break;

                default:
                    break;
            }

            byte[] aap = StringTool.hexStringToBytes(Comm.strPwd);
            int ld = Integer.valueOf(dl, 16);

            sendPacket(Commands.buildLockFrame(aap, ld));

        } catch (NumberFormatException e) {
            Log.d("uhf6readOp", "NumberFormatException:" + e.getMessage());
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("uhf6readOp", "Exception:" + ex.getMessage());
            return false;
        }
        // true means the lock frame was sent; whether the tag locked is reported only through the
        // parser.
        return true;
    }

    /**
     * 设置地区
     *
     * @param hopTable
     */
    public void UHF8setRegion(int hopTable) {

        // hopTable 0, 1 and 2 send codes 0x01, 0x02 and 0x03; any other value falls back to the
        // same code as 1.
        switch (hopTable) {
            case 0:
                sendPacket(Commands.buildSetRegionFrame((byte) 0x01));
                break;
            case 1:
                sendPacket(Commands.buildSetRegionFrame((byte) 0x02));
                break;
            case 2:
                sendPacket(Commands.buildSetRegionFrame((byte) 0x03));
                break;
            default:


                sendPacket(Commands.buildSetRegionFrame((byte) 0x02));
                break;
        }

    }

    public void UHF8getPower() {
        sendPacket(Commands.buildGetPaPowerFrame());
    }

    public void UHF8setPower(int UHF8Power) {
        // The value goes to the frame as given; setUHF8Parameters uses 2600.
        sendPacket(Commands.buildSetPaPowerFrame(UHF8Power));
    }

    public void UHF8getParameters() {
        sendPacket(Commands.buildGetQueryFrame());
    }


    public void UHF8setParameters() {
        try {
            // Set on every call and never cleared in this class.
            isSetParms = true;
            int sel = 0;
            int target = 0;

            // The current Query is requested first, then after 20 ms a new one is sent. It carries
            // sel 0, target 0, session Comm.session and Q uhf8QValue.
            UHF8getParameters();
            Thread.sleep(20);
            sendPacket(Commands.buildSetQueryFrame(0, 0, 1, sel, Comm.session, target, uhf8QValue));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * The order is fixed: session and Q are stored before the Query frame is sent, then power 2600
     * and region hopTable 1 follow with no delay between them.
     */
    public boolean setUHF8Parameters() {
        isSetParms = true;
        Comm.session = 1;
        uhf8QValue = 6;
        UHF8setParameters();
        UHF8setPower(2600);
        UHF8setRegion(1);


        return true;
    }
}
