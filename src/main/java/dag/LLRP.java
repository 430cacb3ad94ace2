/*
 * Acts as the reader side of an LLRP link served by a socket server on port 5084. Frames arrive
 * through the local broadcast DAG_SOCKET_SERVER and are decoded in LLRP_DecodeFrame, and each
 * handled type gets a fixed response built by the Add* and AddValue* helpers and sent through
 * Send. Outgoing messages are Strings in which each char carries one byte value from 0 to 255,
 * with multi-byte fields big-endian. AddReport queues 12-byte tag records while a client is
 * connected, and a GET_REPORT request drains every record not yet sent into one report message.
 * Connection changes and reader configuration from the client are rebroadcast to the app under the
 * action DAG_LLRP.
 */
package dag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class LLRP {

    private LocalBroadcastManager lbmLLRP;

    /**
     * Event names placed in the "event" extra of DAG_LLRP broadcasts, so receivers can tell a
     * status change from a configuration.
     */
    public static final String DAG_LLRP_STATUS        	         = "DAG_LLRP_STATUS";
    public static final String DAG_READER_CONFIG        	     = "DAG_READER_CONFIG";


    /**
     * Queued tag records, each 4 tag bytes followed by an 8-byte big-endian timestamp in
     * microseconds. xReport is the index of the first record not yet sent; only ClearReport resets
     * both.
     */
    public List<byte[]> Report = new ArrayList<>();
    public int xReport;

    private Context mContext;
    /**
     * This field is static, so each new LLRP replaces the socket server that every instance's Send
     * and getIpAddress use.
     */
    private static SocketServer mySocketServer;

    private static final int LLRP_PORT  = 5084;
    private LocalBroadcastManager mLocalBroadcastManager;
    public static final String DAG_LLRP               = "DAG_LLRP";
    /**
     * Values of the status extra, both in the socket server's broadcast and in the DAG_LLRP status
     * broadcast.
     */
    public  static final int DECONNECTED = 0;
    public  static final int CONNECTED = 1;
    private int MessageLLRpLength;

    /**
     * The receiver sets this on connect and clears it on disconnect; AddReport drops records while
     * it is false.
     */
    public boolean IsConnected;
    private byte[] MessageLLRP;

    public LLRP(Context C) {
        mContext = C;
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        IsConnected = false;

        mySocketServer = new SocketServer(mContext, LLRP_PORT);

        Log.e("IP", mySocketServer.getIpAddress());
        lbmLLRP = LocalBroadcastManager.getInstance(mContext);

        // Filter the Broadcast Intents received
        IntentFilter filter = new IntentFilter();
        filter.addAction("DAG_SOCKET_SERVER");
        // Without this registration no connection event or frame reaches the decoder.
        lbmLLRP.registerReceiver(mRecvLLRP, filter);
    }


    //----------------------------------------------------------------------
    // Classe pour recevoir les messages Broadcast
    //----------------------------------------------------------------------

    private final BroadcastReceiver mRecvLLRP = new BroadcastReceiver() {
        //----------------------------------------------------------------------
        // Réception des Broadcast
        //----------------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent) {

            String tag = intent.getAction();

            switch (tag) {

                case "DAG_SOCKET_SERVER":

                    // The socket server's broadcast carries an event extra: either a status event
                    // with a status int (read as DECONNECTED when absent), or a message event with
                    // the raw frame bytes under "value".
                    switch (intent.getStringExtra("event")){
                        case "DAG_SOCKET_SERVER_STATUS":
                            switch (intent.getIntExtra("status", DECONNECTED)) {

                                case CONNECTED:
                                    // Le client LLRP vient de se connecter, on lui envoie un ReaderEventNotification
                                    String ReaderEventNotificationMsg = LLRP_ReaderEventNotificationMsg(0);
                                    // A new client first gets the event notification with status
                                    // 0. Only then is IsConnected set, so AddReport starts
                                    // queueing from this point.
                                    Send(ReaderEventNotificationMsg);
                                    Log.w("BroadcastReceiver", "CX");
                                    IsConnected = true;
                                    PostLLRPStatus(DAG_LLRP_STATUS, CONNECTED);
                                    break;

                                case DECONNECTED:
                                    // Le client LLRP vient de se déconnecter
                                    Log.w("BroadcastReceiver", "DX");
                                    // Clearing the flag stops AddReport from queueing, but records
                                    // already in Report stay until ClearReport.
                                    IsConnected = false;
                                    PostLLRPStatus(DAG_LLRP_STATUS, DECONNECTED);
                                    break;
                            }
                            break;

                        case "DAG_SOCKET_SERVER_MESSAGE":
                            byte[] message = intent.getByteArrayExtra("value");

                            Log.w("BroadcastReceiver","DAG_SOCKET_SERVER_MESSAGE");
                            LLRP_DecodeFrame(message);
                            break;
                    }
                    break;
            }
        }
    };



    //----------------------------------------------------------------------
    // Message LLRP à décoder
    //----------------------------------------------------------------------
    private void LLRP_DecodeFrame(byte[] InMessage){

        // A null frame or one shorter than 10 bytes throws here, and the empty catch drops it with
        // no response; exceptions thrown by the handlers end up in the same catch.
        try {
            byte MsgTypeM = InMessage[0];

            int MessageType = MsgTypeM & 0xFF;
            MessageType = MessageType * 256 + (InMessage[1] & 0xFF);
            // The type is the low 10 bits of the first two bytes, which drops the bits above them;
            // bytes 0x04 0x03 give 0x0403 & 0x3FF = 3, handled as SET_READER_CONFIG.
            MessageType = MessageType & 0x3FF;

            byte Id3 = InMessage[6];
            byte Id2 = InMessage[7];
            byte Id1 = InMessage[8];
            byte Id0 = InMessage[9];

            // Handlers receive only the bytes after the first 10; types not listed in the switch
            // get no reply.
            byte[] request = Arrays.copyOfRange(InMessage, 10, InMessage.length);

            switch(MessageType) {
                case 3: // SET_READER_CONFIG
                    Log.w("LLRP_DecodeFrame", "LLRP_SetReaderConfigMsg");
                    LLRP_SetReaderConfigMsg(request);
                    break;
                case 20: // ADD_ROSPEC
                    Log.w("LLRP_DecodeFrame", "LLRP_AddROSpecMsg");
                    LLRP_AddROSpecMsg();
                    break;
                case 24: // ENABLE_ROSPEC
                    Log.w("LLRP_DecodeFrame", "LLRP_EnableROSpecMsg");
                    LLRP_EnableROSpecMsg();
                    break;
                case 21: // DELETE_ROSPEC
                    Log.w("LLRP_DecodeFrame", "LLRP_DeleteROSpecMsg");
                    LLRP_DeleteROSpecMsg();
                    break;
                case 60: // GET_REPORT
                    Log.w("LLRP_DecodeFrame", "LLRP_GetReportMsg");
                    LLRP_GetReportMsg();
                    break;
                case 1023: // CUSTOM_MESSAGE
                    Log.w("LLRP_DecodeFrame", "LLRP_CustomMessageMsg");
                    LLRP_CustomMessageMsg(request);
                    break;
                case 41: // DELETE_ACCESSSPEC
                    Log.w("LLRP_DecodeFrame", "LLRP_DeleteAccessSpecMsg");
                    LLRP_DeleteAccessSpecMsg();
                    break;
                default:
                    break;
            }
        }
        catch(Exception ex) {
        }
    }

    private void LLRP_GetReportMsg(){

        // The type field is written as the bare value 61, without the 1024 that
        // LLRP_CustomMessageStatusResponse adds.
        String ROAccessReportResponse = LLRP_ROAccessReportResponse(61);
        Send(ROAccessReportResponse);
    }


    private void LLRP_CustomMessageMsg(byte[] request){

        byte VendorId3 = request[0];
        byte VendorId2 = request[1];
        byte VendorId1 = request[2];
        byte VendorId0 = request[3];
        byte MsgSubType = request[4];

        // request[4] is the subtype byte after the 4-byte vendor id. Only subtype 21 is answered,
        // and any other subtype gets no reply.
        switch(MsgSubType){

            case 21:
                // Acknowledge with subtype 22
                String CustomMessageStatusResponse = LLRP_CustomMessageStatusResponse(1023, 42586, (byte) 22, 0);
                Send(CustomMessageStatusResponse);
                break;
        }
    }

    /**
     * Replies with type 51 and status 0 without reading the request; the ROSpec handlers below do
     * the same with 31, 30 and 34.
     */
    private void LLRP_DeleteAccessSpecMsg(){

        String ReaderStatusResponse = LLRP_ReaderStatusResponse(51, 0);
        Send(ReaderStatusResponse);
    }


    private void LLRP_DeleteROSpecMsg(){

        String ReaderStatusResponse = LLRP_ReaderStatusResponse(31, 0);
        Send(ReaderStatusResponse);
    }


    private void LLRP_AddROSpecMsg(){

        String ReaderStatusResponse = LLRP_ReaderStatusResponse(30, 0);
        Send(ReaderStatusResponse);
    }



    private void LLRP_EnableROSpecMsg(){

        String ReaderStatusResponse = LLRP_ReaderStatusResponse(34, 0);
        Send(ReaderStatusResponse);
    }

    /**
     * Parses the payload at fixed offsets: bytes 1-2 are the parameter type, 5-8 the vendor id and
     * 9-12 the subtype; for subtype 2, the triggers and two settings follow up to byte 34. The
     * check only covers 14 bytes, so a subtype-2 request shorter than 35 bytes throws into
     * LLRP_DecodeFrame's catch and no response is sent. In every other case a type-13 status-0
     * response goes out, whether or not a configuration was used.
     */
    private void LLRP_SetReaderConfigMsg(byte[] request) {

        // Only a custom parameter (type 1023) carries the reader configuration
        if(request.length > 13 && ((request[1] & 0xFF) * 256 + (request[2] & 0xFF)) == 1023) {

            byte VendorId3 = request[5];
            byte VendorId2 = request[6];
            byte VendorId1 = request[7];
            byte VendorId0 = request[8];

            int ParameterSubType = request[9] & 0xFF;
            ParameterSubType = ParameterSubType * 256 + (request[10] & 0xFF);
            ParameterSubType = ParameterSubType * 256 + (request[11] & 0xFF);
            ParameterSubType = ParameterSubType * 256 + (request[12] & 0xFF);

            switch(ParameterSubType){

                case 2:

                    Calendar StartTrig = Calendar.getInstance();
                    // Date words pack the day in bits 24-31, the 1-based month in bits 16-23 and
                    // the year in the low 16 bits; time words pack hour, minute and second in bits
                    // 16-23, 8-15 and 0-7. A date word 0x0A040064 gives day 10, month 4 (Calendar
                    // month 3, since Calendar counts from 0) and year 0x64 = 100.
                    int StartTrigDateTime = request[13] & 0xFF;
                    StartTrigDateTime = StartTrigDateTime * 256 + (request[14] & 0xFF);
                    StartTrigDateTime = StartTrigDateTime * 256 + (request[15] & 0xFF);
                    StartTrigDateTime = StartTrigDateTime * 256 + (request[16] & 0xFF);

                    int StartTrigDate = request[17] & 0xFF;
                    StartTrigDate = StartTrigDate * 256 + (request[18] & 0xFF);
                    StartTrigDate = StartTrigDate * 256 + (request[19] & 0xFF);
                    StartTrigDate = StartTrigDate * 256 + (request[20] & 0xFF);

                    // The six-field set leaves the milliseconds that getInstance took from the
                    // current clock.
                    StartTrig.set(
                            ((StartTrigDate >> 0) & 0xFFFF),
                            (((StartTrigDate >> 16) & 0x000000FF) -1),
                            ((StartTrigDate >> 24) & 0x000000FF),
                            ((StartTrigDateTime >> 16) & 0x000000FF),
                            ((StartTrigDateTime >> 8) & 0x000000FF),
                            ((StartTrigDateTime >> 0) & 0x000000FF));

                    int StopTrigTimeOut = request[21] & 0xFF;
                    StopTrigTimeOut = StopTrigTimeOut * 256 + (request[22] & 0xFF);
                    StopTrigTimeOut = StopTrigTimeOut * 256 + (request[23] & 0xFF);
                    StopTrigTimeOut = StopTrigTimeOut * 256 + (request[24] & 0xFF);

                    int StopTrigDateTime = request[25] & 0xFF;
                    StopTrigDateTime = StopTrigDateTime * 256 + (request[26] & 0xFF);
                    StopTrigDateTime = StopTrigDateTime * 256 + (request[27] & 0xFF);
                    StopTrigDateTime = StopTrigDateTime * 256 + (request[28] & 0xFF);

                    int StopTrigDate = request[29] & 0xFF;
                    StopTrigDate = StopTrigDate * 256 + (request[30] & 0xFF);
                    StopTrigDate = StopTrigDate * 256 + (request[31] & 0xFF);
                    StopTrigDate = StopTrigDate * 256 + (request[32] & 0xFF);

                    Calendar StopTrig = Calendar.getInstance();
                    StopTrig.set(
                            ((StopTrigDate >> 0) & 0xFFFF),
                            (((StopTrigDate >> 16) & 0x000000FF) -1),
                            ((StopTrigDate >> 24) & 0x000000FF),
                            ((StopTrigDateTime >> 16) & 0x000000FF),
                            ((StopTrigDateTime >> 8) & 0x000000FF),
                            ((StopTrigDateTime >> 0) & 0x000000FF));
                    // A nonzero timeout, packed like a time word, is subtracted from the stop
                    // instant; 0x00010203 moves it back 1 h 2 min 3 s. The raw packed value is
                    // what goes out as the offset extra.
                    if(StopTrigTimeOut>0) {
                        StopTrig.add(Calendar.HOUR_OF_DAY, -((StopTrigTimeOut >> 16) & 0x000000FF));
                        StopTrig.add(Calendar.MINUTE, -((StopTrigTimeOut >> 8) & 0x000000FF));
                        StopTrig.add(Calendar.SECOND, -((StopTrigTimeOut >> 0) & 0x000000FF));
                    }

                    int LLRPLILinkTimeOut = request[33]& 0xFF;
                    int LLRPConnectUplinkBaudRate = request[34]& 0xFF;

                    // The configuration is broadcast before the response is sent, so app receivers
                    // see it even if the client drops the link.
                    PostLLRPReaderConfig(DAG_READER_CONFIG, StartTrig, StopTrig, StopTrigTimeOut, LLRPLILinkTimeOut, LLRPConnectUplinkBaudRate);
                    break;
            }
        }

        String ReaderStatusResponse = LLRP_ReaderStatusResponse(13, 0);
        Send(ReaderStatusResponse);
    }


    private String LLRP_ReaderEventNotificationMsg(int LLRPStatus){

        String ReaderEventNotificationMsg = "";
        // Chars 0x04 0x3F form the 16-bit type field 0x043F, whose low 10 bits are 63.
        ReaderEventNotificationMsg = ReaderEventNotificationMsg + Character.toString((char) 0x04) + Character.toString((char) 0x3F);

        // Message Length
        // 2 + 4 + 4 + Event Notification
        String ReaderEventNotificationData = Add_EventNotificationDataPrm(LLRPStatus);
        // The length counts the 2-byte type, the 4-byte length field itself and the 4-byte message
        // ID (1 here), plus the parameter. This works because each char of the String stands for
        // one byte.
        ReaderEventNotificationMsg = ReaderEventNotificationMsg + AddValue32Bits(2 + 4 + 4 + ReaderEventNotificationData.length());
        ReaderEventNotificationMsg = ReaderEventNotificationMsg + AddValue32Bits(1);
        ReaderEventNotificationMsg = ReaderEventNotificationMsg + ReaderEventNotificationData;

        return ReaderEventNotificationMsg;
    }


    private String LLRP_ROAccessReportResponse(int MessageId){

        String ROAccessReportPrm = "";
        String ROAccessReportData = "";
        String ROAccessReportResponse = "";

        ROAccessReportResponse = ROAccessReportResponse + AddValue16Bits(MessageId);

        // Sends every queued record from xReport on, so each record goes out in one report
        // response only; with no new records, the response holds just the 10-byte header.
        while(Report.size() > xReport) {
            byte[] report = Report.get(xReport);
            // Bytes 0-3 become the tag value and bytes 4-11 the timestamp, both read big-endian.
            int tag = report[0] & 0xFF;
            tag = tag * 256 + (report[1] & 0xFF);
            tag = tag * 256 + (report[2] & 0xFF);
            tag = tag * 256 + (report[3] & 0xFF);
            long data;
            data = report[4] & 0xFF;
            data = data * 256 + (report[5] & 0xFF);
            data = data * 256 + (report[6] & 0xFF);
            data = data * 256 + (report[7] & 0xFF);
            data = data * 256 + (report[8] & 0xFF);
            data = data * 256 + (report[9] & 0xFF);
            data = data * 256 + (report[10] & 0xFF);
            data = data * 256 + (report[11] & 0xFF);
            ROAccessReportPrm = Add_TAGReportPrm(tag, data);
            ROAccessReportData = ROAccessReportData + ROAccessReportPrm;
            xReport ++;
        }

        // Message Length
        // 2 + 4 + 4 + Report
        ROAccessReportResponse = ROAccessReportResponse + AddValue32Bits(2 + 4 + 4 + ROAccessReportData.length());
        ROAccessReportResponse = ROAccessReportResponse + AddValue32Bits(1);
        ROAccessReportResponse = ROAccessReportResponse + ROAccessReportData;

        return ROAccessReportResponse;
    }


    private String LLRP_ReaderStatusResponse(int MessageId, int LLRPStatus){

        String LLRPStatusResponse = "";
        LLRPStatusResponse = LLRPStatusResponse + AddValue16Bits(MessageId);


        // The message ID 1 is placed in the data block, so the 2 + 4 length still counts its 4
        // bytes; the whole message is 2 + 4 + 4 + 8 = 18 bytes.
        String ReaderStatusResponseData = AddValue32Bits(1);
        ReaderStatusResponseData = ReaderStatusResponseData + Add_StatusPrm(LLRPStatus);

        LLRPStatusResponse = LLRPStatusResponse + AddValue32Bits(2 + 4 + ReaderStatusResponseData.length());
        LLRPStatusResponse = LLRPStatusResponse + ReaderStatusResponseData;

        return LLRPStatusResponse;
    }


    private String LLRP_CustomMessageStatusResponse(int MessageId, int VendorId, byte MsgSubType, int LLRPStatus){

        String CustomMessageStatusResponse = "";
        // Protocol version 1 in the upper bits of the message type
        CustomMessageStatusResponse = CustomMessageStatusResponse + AddValue16Bits(MessageId + 1024);


        String CustomMessageStatusResponseData = AddValue32Bits(1);
        // After the message ID come the 4-byte vendor id and a single subtype byte; the status
        // parameter follows them.
        CustomMessageStatusResponseData = CustomMessageStatusResponseData +  AddValue32Bits(VendorId);
        CustomMessageStatusResponseData = CustomMessageStatusResponseData +  Character.toString((char) (MsgSubType & 0xff));
        CustomMessageStatusResponseData = CustomMessageStatusResponseData + Add_StatusPrm(LLRPStatus);

        // With the 8-byte status parameter, the length is 2 + 4 + (4 + 4 + 1 + 8) = 23.
        CustomMessageStatusResponse = CustomMessageStatusResponse + AddValue32Bits(2 + 4 + CustomMessageStatusResponseData.length());
        CustomMessageStatusResponse = CustomMessageStatusResponse + CustomMessageStatusResponseData;

        return CustomMessageStatusResponse;
    }





    /**
     * Wraps the EPC data in a parameter with type chars 0x00 0xF0 and a 16-bit length of 2 + 2
     * plus the inner parameter's chars.
     */
    private String Add_TAGReportPrm(int Ant, long DateTime){

        String TagReportData = "";
        TagReportData = TagReportData + Character.toString((char) 0x00) + Character.toString((char) 0xF0);
        String EpcData = Add_EPCDataPrm(Ant, DateTime);
        TagReportData = TagReportData + AddValue16Bits(2 + 2 + EpcData.length());

        TagReportData = TagReportData + EpcData;

        return TagReportData;
    }


    private String Add_EPCDataPrm(int Ant, long DateTime){

        String EpcData = "";
        EpcData = EpcData + Character.toString((char) 0x00) + Character.toString((char) 0xF1);

        // Epc PRM
        String EPCData = AddValue16Bits(32) + AddValue32Bits(Ant);

        // Each remaining field is a one-byte marker followed by its value: 0x81 with a 16-bit 1,
        // 0x86 with one zero byte, 0x82 with the 64-bit timestamp, and 0x90 with a 32-bit 220.
        EPCData = EPCData + Character.toString((char) 0x81) + AddValue16Bits(1);

        EPCData = EPCData + Character.toString((char) 0x86) + Character.toString((char) 0x00);

        // Timestamp
        EPCData = EPCData + Character.toString((char) 0x82) + AddValue64Bits(DateTime);

        EPCData = EPCData + Character.toString((char) 0x90) + AddValue32Bits(220);

        // Length field is sent as a fixed value
        EpcData = EpcData + AddValue16Bits(10);
        EpcData = EpcData + EPCData;

        return EpcData;
    }


    /**
     * Type chars 0x01 0x1F, then a length of 4 + 4 = 8 that covers the status code and the zero
     * field-error word.
     */
    private String Add_StatusPrm(int LLRPStatus){

        String LLRPStatusData = "";
        LLRPStatusData = LLRPStatusData + Character.toString((char) 0x01) + Character.toString((char) 0x1F);

        String StatusPrmData = AddValue16Bits(LLRPStatus);
        // Field Error = 0
        StatusPrmData = StatusPrmData + AddValue16Bits(0);

        LLRPStatusData = LLRPStatusData + AddValue16Bits(4 + StatusPrmData.length());
        LLRPStatusData = LLRPStatusData + StatusPrmData;

        return LLRPStatusData;
    }


    private String Add_EventNotificationDataPrm(int LLRPStatus){

        String EventNotificationDataPrmData = "";
        EventNotificationDataPrmData = EventNotificationDataPrmData + Character.toString((char) 0x00) + Character.toString((char) 0xF6);

        // The event notification body always holds these three parameters in this order, and its
        // length is 4 plus their combined chars.
        String EventNotificationData =  Add_UTCTimeStampPrm() + Add_ConnectionAttemptEventPrm(LLRPStatus);
        EventNotificationData = EventNotificationData + Add_BrataRexReaderInfo(42586, 1, 1, 100);
        EventNotificationDataPrmData = EventNotificationDataPrmData + AddValue16Bits(4 + EventNotificationData.length());
        EventNotificationDataPrmData = EventNotificationDataPrmData + EventNotificationData;

        return EventNotificationDataPrmData;
    }


    private String Add_UTCTimeStampPrm(){

        String UTCTimeStampData = "";
        UTCTimeStampData = UTCTimeStampData + Character.toString((char) 0x00) + Character.toString((char) 0x80);


        // The timestamp is written as zero, not as the current time.
        String UTCTimeStampPrm = AddValue64Bits((long) 0);
        UTCTimeStampData = UTCTimeStampData + AddValue16Bits(4 + UTCTimeStampPrm.length());
        UTCTimeStampData = UTCTimeStampData + UTCTimeStampPrm;

        return UTCTimeStampData;
    }



    private String Add_ConnectionAttemptEventPrm(int LLRPStatus){

        String ConnectionAttemptEventPrmData = "";
        // Type chars 0x01 0x00 and a length of 4 + 2 = 6 around the 16-bit status.
        ConnectionAttemptEventPrmData = ConnectionAttemptEventPrmData + Character.toString((char) 0x01) + Character.toString((char) 0x00);
        String ConnectionAttemptEventPrm = AddValue16Bits(LLRPStatus);
        ConnectionAttemptEventPrmData = ConnectionAttemptEventPrmData + AddValue16Bits(4 + ConnectionAttemptEventPrm.length());
        ConnectionAttemptEventPrmData = ConnectionAttemptEventPrmData + ConnectionAttemptEventPrm;

        return ConnectionAttemptEventPrmData;
    }


    private String Add_BrataRexReaderInfo(int VendorId, int ModelName, int ROunit, int Power) {

        String BrataRexReaderInfoData = "";
        // The 16-bit type field is 16383. The body is the vendor id, a 32-bit 1, then ModelName,
        // ROunit and Power as 16-bit values, so the length is 4 + 14 = 18.
        BrataRexReaderInfoData = BrataRexReaderInfoData + AddValue16Bits(16383);

        // Add VendorId
        String BrataRexReaderInfoPrm = AddValue32Bits(VendorId);

        BrataRexReaderInfoPrm = BrataRexReaderInfoPrm + AddValue32Bits(1);
        BrataRexReaderInfoPrm = BrataRexReaderInfoPrm + AddValue16Bits(ModelName);
        BrataRexReaderInfoPrm = BrataRexReaderInfoPrm + AddValue16Bits(ROunit);
        BrataRexReaderInfoPrm = BrataRexReaderInfoPrm + AddValue16Bits(Power);


        BrataRexReaderInfoData = BrataRexReaderInfoData + AddValue16Bits(4 + BrataRexReaderInfoPrm.length());
        BrataRexReaderInfoData = BrataRexReaderInfoData + BrataRexReaderInfoPrm;

        return BrataRexReaderInfoData;
    }




    /**
     * Writes 8 chars, most significant byte first. The parameter is a boxed Long, so the long
     * arguments are autoboxed.
     */
    private String AddValue64Bits(Long data){

        long byteMask = 0xFF;
        String ValueBytes = Character.toString((char)((data >> 56) & byteMask));
        ValueBytes = ValueBytes + Character.toString((char)((data >> 48) & byteMask));
        ValueBytes = ValueBytes + Character.toString((char)((data >> 40) & byteMask));
        ValueBytes = ValueBytes + Character.toString((char)((data >> 32) & byteMask));
        ValueBytes = ValueBytes + Character.toString((char)((data >> 24) & byteMask));
        ValueBytes = ValueBytes + Character.toString((char)((data >> 16) & byteMask));
        ValueBytes = ValueBytes + Character.toString((char)((data >> 8) & byteMask));
        ValueBytes = ValueBytes + Character.toString((char)(data & byteMask));

        return ValueBytes;
    }



    /**
     * Writes 4 chars big-endian: 300 gives 0x00 0x00 0x01 0x2C, and negative ints keep their
     * two's-complement bytes.
     */
    private String AddValue32Bits(int data){

        String ValueBytes = Character.toString((char)((data >> 24) & 0x000000FF));
        ValueBytes = ValueBytes + Character.toString((char)((data >> 16) & 0x000000FF));
        ValueBytes = ValueBytes + Character.toString((char)((data >> 8) & 0x000000FF));
        ValueBytes = ValueBytes + Character.toString((char)(data & 0x000000FF));

        return ValueBytes;
    }

    /**
     * Keeps only the low 16 bits: 2047 gives 0x07 0xFF, and 65536 would give 0x00 0x00.
     */
    private String AddValue16Bits(int data){

        String ValueBytes = Character.toString((char)((data >> 8) & 0x000000FF));
        ValueBytes = ValueBytes + Character.toString((char)(data & 0x000000FF));

        return ValueBytes;
    }


    /**
     * An IOException from the socket server is dropped, so callers never learn that a write
     * failed.
     */
    private void Send(String msg) {

        try {
            mySocketServer.Send(msg);

        }
        catch (IOException e) {

        }

    }

    /**
     * Queues a record only while connected. data must parse as an int, or NumberFormatException
     * reaches the caller. The year and day of year come from the current clock, while the
     * timestamp comes from now.
     */
    public void AddReport(String data, Calendar now){

        if(IsConnected) {
            int iA = Integer.valueOf(data);

            // Splits iA into HiA = iA / 32768 and LiA = iA % 32768; "40000" gives HiA 1 and LiA
            // 7232. MiA starts at 168, which HiA 8 and 9 keep. HiA 0 gives 232, HiA 2 to 7 give
            // the listed values, and any other HiA, including 1, gives 0.
            int HiA = iA / (32 * 1024);
            int LiA = iA - (32 * 1024 * HiA);
            int MiA = 168;
            switch (HiA) {
                case 0:
                    MiA = 232;
                    break;
                case 2:
                    MiA = 24;
                    break;
                case 3:
                    MiA = 48;
                    break;
                case 4:
                    MiA = 72;
                    break;
                case 5:
                    MiA = 96;
                    break;
                case 6:
                    MiA = 120;
                    break;
                case 7:
                    MiA = 144;
                    break;
                case 8:
                case 9:
                    break;
                default:
                    MiA = 0;
                    break;
            }


            Calendar C = Calendar.getInstance();
            // iYear is MiA plus the years since 2016, so with HiA 0 in 2017 it is 233; in the byte
            // casts below only its low 8 bits matter.
            int iYear = MiA + (C.get(Calendar.YEAR) - 2016);
            int iDoY = C.get(Calendar.DAY_OF_YEAR);

            TimeZone tz = TimeZone.getDefault();
            // The offset is rounded toward zero to whole seconds. With an offset of 3600000 ms and
            // now at 1000500 ms, DateTime is 4600 s, that is 4600000000 µs.
            long Offset = 1000 * (tz.getOffset(now.getTimeInMillis()) / 1000);
            // Local time in microseconds, truncated to the second
            long DateTime = ((now.getTimeInMillis() + Offset) / 1000) * 1000 * 1000;


            byte TagBytes[] = new byte[8];
            TagBytes[0] = 0x14;
            TagBytes[1] = 0x00;
            // Bytes 3 to 5 spread bits 1-8 of the day of year, bit 0 of the day with bits 8-14 of
            // LiA, and the low byte of LiA, each XORed with iYear or its complement. With iYear
            // 232, day 1 and LiA 100, they are 0xE8, 0x97 and 0x8C.
            TagBytes[3] = (byte)(((iDoY & 0x01FE) / 2) ^ iYear);
            TagBytes[4] = (byte)((((iDoY & 0x0001) * 128) + ((LiA & 0x00007F00) / 256)) ^ ~iYear);
            TagBytes[5] = (byte)((LiA & 0x000000FF) ^ iYear);

            // Check byte
            TagBytes[2] = (byte)(TagBytes[3] ^ TagBytes[4]);
            TagBytes[2] ^= TagBytes[5];
            TagBytes[2] ^= iYear;

            // The record keeps bytes 2 to 5 as the 4-byte tag value in the order
            // LLRP_ROAccessReportResponse reads them, followed by DateTime big-endian.
            byte[] report = new byte[] {  TagBytes[2], TagBytes[3], TagBytes[4], TagBytes[5],
                    (byte)((DateTime >> 56) & 0x00000000000000FF),
                    (byte)((DateTime >> 48) & 0x00000000000000FF),
                    (byte)((DateTime >> 40) & 0x00000000000000FF),
                    (byte)((DateTime >> 32) & 0x00000000000000FF),
                    (byte)((DateTime >> 24) & 0x00000000000000FF),
                    (byte)((DateTime >> 16) & 0x00000000000000FF),
                    (byte)((DateTime >> 8) & 0x00000000000000FF),
                    (byte)((DateTime >> 0) & 0x00000000000000FF)
            };

            Report.add(report);
        }
    }

    public String getIpAddress(){

        return mySocketServer.getIpAddress();
    }

    public void ClearReport(){

        // Both resets are needed: with only the clear, the next GET_REPORT would skip new records
        // up to the old index.
        Report.clear();
        xReport = 0;
    }

    /**
     * Broadcasts under DAG_LLRP with the given event tag and the CONNECTED or DECONNECTED status.
     */
    private void PostLLRPStatus(String tag, int status){
        try {
            Intent broadcast = new Intent(DAG_LLRP);
            broadcast.putExtra("event", tag);
            broadcast.putExtra("status", status);
            mLocalBroadcastManager.sendBroadcast(broadcast);
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    private void PostLLRPReaderConfig(String filter, Calendar startTrig, Calendar stopTrig, int OffsetTimeZone, int LLRPLILinkTimeOut, int LLRPConnectUplinkBaudRate){
        try {
            // Extras: datetime and chrono carry the start and stop instants in epoch milliseconds,
            // offset the raw packed stop timeout, and option and line the two trailing bytes of
            // the configuration.
            Intent broadcast = new Intent(DAG_LLRP);
            broadcast.putExtra("event", filter);
            broadcast.putExtra("datetime", startTrig.getTimeInMillis());
            broadcast.putExtra("chrono", stopTrig.getTimeInMillis());
            broadcast.putExtra("offset", OffsetTimeZone);
            broadcast.putExtra("option", LLRPLILinkTimeOut);
            broadcast.putExtra("line", LLRPConnectUplinkBaudRate);
            mLocalBroadcastManager.sendBroadcast(broadcast);
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

}
