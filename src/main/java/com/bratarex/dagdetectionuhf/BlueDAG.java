/*
 * Talks to one device over a Bluetooth link and turns its replies into events for the
 * application's Handler. Received text collects in DataRx, and a ManageDataThread drains it one
 * character at a time into STX-framed commands or AT-mode lines, posting each to
 * handlerBlueDAGCom. That handler cancels the pending reply timeout, then passes the same message
 * first to TTE, which runs command exchanges through StateTTEBlueDAG, and then to TTEDetect, which
 * runs archive polling and AT-mode sessions through StateTTEBlueDAGDetect. SendBlueDAG keeps each
 * command for resends and arms a timeout, and Timer tasks turn polling, clock updates and timeouts
 * into further events.
 */
package com.bratarex.dagdetectionuhf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Public methods only set a state and send the first command of an exchange. The replies, timeouts
 * and retries that follow are handled in TTE_BlueDAG on the thread that runs the handlers. Every
 * Handler field is built with the no-argument constructor during construction, so all of them
 * share the looper of the thread that creates the BlueDAG, and their messages run one after
 * another in posting order.
 */
public class BlueDAG {

    /**
     * Events handed to the two automatons. The string stored for each constant is used as the
     * Bundle key, and TTE and TTEDetect turn that key back into a constant with valueOf. Each
     * string must therefore stay equal to its constant's own name, or valueOf throws
     * IllegalArgumentException as soon as the event arrives.
     */
    public static enum EvtBlueDAGCom{
        csEvtMsgDispo("csEvtMsgDispo"),
        csEvtTimout("csEvtTimout"),
        csEvtTimerPolling("csEvtTimerPolling"),
        csEvtTimerRead("csEvtTimerRead"),
        csEvtBatRead("csEvtBatRead"),
        csEvtReadFail("csEvtReadFail"),
        csEvtTimerMAJ_Time("csEvtTimerMAJ_Time"),
        csEvtExitATMode("csEvtExitATMode");

        private String name = "";

        EvtBlueDAGCom(String name){
            this.name = name;
        }

        public String toString(){
            return name;
        }
    }

    /**
     * Reports the link state to the application. Connected puts exactly one key,
     * csEvtCOMOPEN_BlueDAG or csEvtCOMNOTOPEN_BlueDAG, with the value "1" into a fresh Bundle and
     * posts it to handlerRx. The constructor receives the application's ghBlueDAG, not the
     * automaton handler, so these events never reach TTE or TTEDetect.
     */
    private class TTE_COM_BlueDAG{
        Handler handlerRx = null;

        TTE_COM_BlueDAG(Handler h){
            handlerRx = h;
        }

        public void Connected(Boolean cnx){
            Message e = handlerRx.obtainMessage();
            Bundle b = new Bundle();

            // cnx is a boxed Boolean and is unboxed for this comparison, so a null argument throws
            // NullPointerException before any message is sent.
            if (cnx == true) {
                b.putString(EvtBlueDAG.csEvtCOMOPEN_BlueDAG.toString(), "1");
                e.setData(b);
                handlerRx.sendMessage(e);
            }else{
                b.putString(EvtBlueDAG.csEvtCOMNOTOPEN_BlueDAG.toString(), "1");
                e.setData(b);
                handlerRx.sendMessage(e);
            }

        }

    }

    /**
     * States of the receive parser in ManageDataThread.run. csATT_STX is the resting state.
     * csMSB_CMD and csLSB_CMD collect the two command characters after STX, csTAB_CMD decides
     * between end of frame and a data part, and csATT_DATA collects the fields. The csATMODE_
     * states collect an unframed line that must end in CR followed by LF.
     */
    public enum TTEComState{
        csATT_STX,
        csATT_DATA,
        csMSB_CMD,
        csLSB_CMD,
        csTAB_CMD,
        csATMODE_ATT_DATA1,
        csATMODE_ATT_DATA,
        csATMODE_ATT_0A_END,
    }

    /**
     * Index of the last archive frame accepted in order. TTEDetect expects the next frame to carry
     * this value plus one, or 0 when this value plus one equals nNbArchiveMAX. A successful erase
     * sets it to -1, so the next expected index is -1 + 1 = 0.
     */
    private int nNumArchive_Precedente = 0;
    /**
     * Index of an archive found missing and to be fetched with a 0B command; -1 means no gap is
     * pending. GetArchives and SetArchivePointer set it to 0, and the wrap-around check sets it to
     * 0 when archive 0 is the one that did not arrive.
     */
    private int nNumArchive_Manquante = 0;
    /**
     * Archive pointer from the fourth field of a V= reply, parsed as hex. The archive-count step
     * derives the starting indices from it, and GetNbArchiveRestante counts the remaining archives
     * up to it.
     */
    private int nPTArchive = 0;
    /**
     * Archive limit from the fifth V= field, parsed as hex. TTEDetect treats index nNbArchiveMAX -
     * 1 as the last one before wrapping back to 0, so with a limit of 100 the indices run from 0
     * to 99.
     */
    private int nNbArchiveMAX = 0;
    private int nNbArchive = 0;
    /**
     * Index carried by the last archive frame seen. TTEDetect parses it as decimal from field 0,
     * while the archive-count step sets it to nPTArchive - 1.
     */
    private int nNumArchive_EnCours = 0;
    /**
     * Position in the default image that SetDefault is writing. Together with nStartAddIndexFram
     * it forms the four-hex-digit address of the next WI command.
     */
    private int nIndexFram = 0;
    /**
     * Last index to write, not a count. With cstDumpDefautLength at 51 the writes cover indexes 0
     * to 51, so 52 writes in all.
     */
    private int nMaxIndexFram = 0;
    /**
     * Block read state for Read_Data. nBloc_Start is the first block number. nNbloc_A_Lire is
     * decremented by one per block received, and the read ends only when it reaches exactly 0.
     * nBloc_en_Cour is the block number sent with the next BK command.
     */
    private int nBloc_Start = 0;
    private int nNbloc_A_Lire = 0;
    private int nBloc_en_Cour = 0;
    /**
     * Values from the GT and SN replies. hTime gets "000" appended to the received field, dDate
     * keeps the second field unchanged, and sSN holds the first field of the last accepted SN
     * frame.
     */
    private String dDate;
    private String hTime;
    private String sSN;
    /**
     * Model codes compared with nModelBlueDAG. The V= handling picks one of the two from the last
     * two characters of the version field.
     */
    private int cstModelBlueDAGHF = 1;
    private int cstModelBlueDAGUHF = 2;
    /**
     * First and last dump addresses of the encoding mask, in decimal. When formatted with %04X
     * they are sent as RI0028 up to RI002C, which is five reads.
     */
    private int cstMaskEncodageStartAdd = 40;
    private int cstMaskEncodageEndAdd = 44;

    /**
     * Default images for SetDefault, one two-character entry per byte, with a semicolon between
     * entries. Entry i occupies characters 3i and 3i+1. SetDefault uses the UHF image when
     * nModelBlueDAG equals cstModelBlueDAGUHF and the HF image in every other case.
     */
    private String cstDumpDefautHF = "00;00;00;00;00;00;00;00;00;00;00;00;00;01;00;20;00;00;00;00;00;00;00;00;00;00;00;0A;14;0A;01;FF;03;01;02;01;00;00;00;00;00;00;00;00;00;00;00;00;00;00;00;00";
    private String cstDumpDefautUHF = "FF;FF;FF;FF;FF;FF;FF;FF;FF;FF;FF;FF;FF;01;FF;20;FF;FF;FF;FF;FF;FF;FF;FF;FF;FF;FF;0A;0A;0A;01;01;64;01;02;01;FF;00;11;02;FF;FF;FF;FF;FF;FF;FF;FF;00;00;00;00";
    /**
     * SetDefault uses this as the last index written, not as a count. Each image must therefore
     * hold at least 52 entries, because index 51 reads characters 153 and 154.
     */
    private int cstDumpDefautLength = 51;

    /**
     * Battery scaling for the two models. The raw reading is multiplied by the model's
     * coefficient, and the result is mapped linearly so that the Tension Min value gives the
     * Pourcent Min value and the Tension Max value gives the Pourcent Max value. The constructor
     * assigns these same values again.
     */
    private float cstCoefADCHF = (float)8.3;
    private float cstTensionMinHF = 3100;
    private float cstTensionMaxHF = 3700;
    private float cstPourcentMinHF = (float)5;
    private float cstPourcentMaxHF = (float)90;
    private float cstCoefADCUHF = (float)7.512;
    private float cstTensionMinUHF = 3100;
    private float cstTensionMaxUHF = 4000;
    private float cstPourcentMinUHF = (float)5;
    private float cstPourcentMaxUHF = (float)90;

    /**
     * Write in progress. sDumpToWrite is the image being written, sAdresseToWrite the
     * four-hex-digit address, and sDataToWrite the two-character value last sent. A DI echo must
     * match both the address and the value for the write to count as done. sBlocToWrite and
     * sDataToWrite also form the WD and WC commands.
     */
    private String sDumpToWrite;
    private String sAdresseToWrite;
    private String sDataToWrite;
    private String sBlocToWrite;
    // Partagé entre le fil principal, qui ajoute, et ManageDataThread, qui consomme
    private volatile String DataRx;
    /**
     * The parser thread for the current link. run keeps looping only while this field still refers
     * to the running thread. CloseBlueDAG ends the loop by setting the field to null, and
     * ConnectBlueDAG replaces it with a new, unstarted thread. The field is volatile so the parser
     * thread sees either change on its next pass.
     */
    private volatile ManageDataThread MngData;

    /**
     * Read by each ConnectBlueDAG when it builds the BtInterface, so a new value takes effect at
     * the next connection or reconnect attempt.
     */
    public String sDeviceNameBlueDAG;

    private int nModelBlueDAG = cstModelBlueDAGHF;// 1= HF -- 2= UHF

    /**
     * Name reported to the application. It is filled only from the AT name exchanges, when the
     * device answers OK to AT+BTN? or to AT+BTN=.
     */
    public String sDesignation;
    public String sAdresseMAC;
    public String sAdresseMAC_AT;
    private int nFormatEncodage;
    /**
     * First field of the last V= reply handled by a version state. Its last two characters choose
     * the model and the battery scaling.
     */
    public String sVersion;
    /**
     * AT command sent once the device answers the escape. It is sent together with the state
     * AT_MemoEtat, which handles that command's reply.
     */
    private String sMemoCmdAT;

    /**
     * Lines received during an AT_SEND_TRAME session, kept in arrival order.
     * InsertData_AT_FIFO_BlueDAG adds at the tail and GetData_BlueDAG removes from the head.
     */
    List<String> tabTrameFIFO_BlueDAG = new ArrayList<String>();
    /**
     * Block contents gathered by Read_Data, one entry per block in the order read. It is cleared
     * each time the block sequence starts from nBloc_Start again.
     */
    List<String> tabBloc_Data = new ArrayList<String>();

    //==============GESTION MODE AT =======
    private int nAdrDumpEncour = cstMaskEncodageStartAdd;
    /**
     * Holds cstModeComAT while an AT session runs; TTEDetect then takes the whole received line as
     * the command instead of its first two characters. It starts at 0, which TTEDetect treats like
     * normal mode because it only tests for cstModeComAT. CONNECT, AT timeouts and CloseBlueDAG
     * set it back to normal.
     */
    private int nModeComm;
    private int cstModeComNormal = 1;
    private int cstModeComAT = 2;


    /**
     * Dump values by address. GetDump fills it in address order from 0, SetDefault rebuilds it
     * from the verified writes, and the csWRITE_FRAM_ATT step overwrites a single entry in place.
     */
    List<Integer> tabDumpBlueDAG = new ArrayList<Integer>();
    /**
     * Fields of the last parsed frame, shared by TTE and TTEDetect. Each of them clears the list
     * and refills it from the same message, so both see the same fields. An event carrying
     * "NoData" leaves the previous fields in place.
     */
    List<String> tabRxBlueDAG = new ArrayList<String>();
    /**
     * Name being set or read in AT mode. It is copied into sDesignation when the device answers
     * OK.
     */
    public String sNewNameBlueDAG;

    /**
     * Null after CloseBlueDAG until ConnectBlueDAG creates a new one. SendBlueDAG and
     * Send_AT_BlueDAG dereference it, so a send while it is null throws NullPointerException.
     */
    private BtInterface bt = null;
    private TTE_COM_BlueDAG TTECom;

    /**
     * tmrTimoutCOM limits how long one frame may take in the parser. tmrRead ticks csEvtTimerRead,
     * tmrUpdateTime ticks csEvtTimerMAJ_Time and tmrTimout ticks csEvtTimout. Each field is null
     * while its timer is stopped, and each Start method does nothing while its timer exists, so a
     * second start with another interval keeps the first interval.
     */
    Timer tmrTimoutCOM;
    Timer tmrRead;
    Timer tmrUpdateTime;
    Timer tmrTimout;
    /**
     * Intervals in milliseconds for read polling, clock updates and the first reconnect timeout,
     * plus the limit for the reconnect counter. They are read each time a timer starts or a
     * reconnect is checked, so a change takes effect at the next use.
     */
    public int nIntervalRead;
    public int nIntervalMAJ_Time;
    public int nIntervalReconnect;
    public int nNbTryReconnect;
    /**
     * Set only on the UHF start-up path. nTypeEncodage and nFormatEncodage come from the reply at
     * RI0026, nOffsetEncodage from RI0027, and sMaskEncodage from the five values read from RI0028
     * to RI002C, joined in that order.
     */
    private int nOffsetEncodage;
    private String sMaskEncodage;
    private int nTypeEncodage;
    private int nStartAddIndexFram;
    Handler ghBlueDAG;
    private Boolean bConnect;
    /**
     * Set once an AT_SEND_TRAME session has queued a line other than OK, ERROR 05 or #0. While it
     * is false, the final OK itself is queued instead. No shown code sets it back to false.
     */
    boolean bDataAT;
    /**
     * gbReconnecte is the read mode passed to ConnectBlueDAG on each reconnect attempt.
     * nNbTryReconnecte counts the attempts made since TryReconnect last reset it. nTimoutLectureSN
     * is the wait in milliseconds for an SN frame once a read has started; a value of 0 or less
     * arms no wait at all.
     */
    public boolean gbReconnecte;
    public int nNbTryReconnecte;
    public int nTimoutLectureSN;
    /**
     * Current state of TTE. csTTE_BlueDAG_REPOS is the state in which unsolicited frames, clock
     * ticks and the AT exit event are handled.
     */
    TTEBlueDAGState StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
    TTEBlueDAGDetectState StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_REPOS;
    /**
     * AT_MemoEtat is the state TTEDetect moves to once the device answers the escape; sMemoCmdAT's
     * reply is handled there. AT_MemoEtatRetour is where the machine returns when the session
     * ends, times out or the device reports #0.
     */
    TTEBlueDAGDetectState AT_MemoEtat = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_REPOS;
    TTEBlueDAGDetectState AT_MemoEtatRetour = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_REPOS;

    /**
     * Last command sent, without its CR. Resends repeat it, and several TTE states accept a reply
     * only when its type equals the command's first two characters.
     */
    private String MemoCMDBlueDAG;
    /**
     * Resends left for the current command, shared by both automatons. TTE sets it to 3 before
     * most sends, giving four sends in all, and TTEDetect sets it to 1, giving two.
     */
    int nNb_EssaiTX;

    /**
     * Settings for the vibrator and the beep. They are sent with TV, TB and V1 and compared with
     * the echoed reply, or filled from the replies to tv, tb and v1.
     */
    private int nDureeVibreur;
    private int	nDureeBIP;
    private int nForceVibreur;
    /**
     * Holds both automatons. It is built with the application's handler, which receives every
     * event they report.
     */
    private TTE_BlueDAG TTEMain;
    /**
     * Wires the handlers and starts the first connection straight away. ConnectBlueDAG(false) also
     * sends the version request, so the start-up chain begins without any further call.
     */
    public BlueDAG(String _sDeviceName,Handler _gh) {
        ghBlueDAG = _gh;
        TTECom = new TTE_COM_BlueDAG(ghBlueDAG);
        TTEMain = new TTE_BlueDAG(ghBlueDAG);
        sDeviceNameBlueDAG = _sDeviceName;
        DataRx = "";

        nIntervalRead = 800;
        nIntervalMAJ_Time = 30000;
        nIntervalReconnect = 10000;
        nNbTryReconnect = 5;
        cstCoefADCHF = (float)8.3 ;
        cstTensionMinHF = 3100;
        cstTensionMaxHF = 3700;
        cstPourcentMinHF = (float)5;
        cstPourcentMaxHF = (float)90;
        cstCoefADCUHF = (float)7.512 ;
        cstTensionMinUHF = 3100;
        cstTensionMaxUHF = 4000;
        cstPourcentMinUHF = (float)5;
        cstPourcentMaxUHF  = (float)90;

        cstModelBlueDAGHF = 1;
        cstModelBlueDAGUHF = 2;

        ConnectBlueDAG(false);


    }
    /**
     * Builds a new parser thread and a new link for sDeviceNameBlueDAG and starts connecting. The
     * thread itself is started only when handlerStatus reports the link up. With bRead true the
     * detect automaton goes straight to archive polling; with false the version exchange is
     * started instead.
     */
    public void ConnectBlueDAG(boolean bRead){

        MngData = new ManageDataThread(handlerBlueDAGCom);
        bt = new BtInterface(handlerStatus, hReceiveCOM, sDeviceNameBlueDAG);
        bt.connect();

        // The read path sets the detect state here, and StartRead sets the same state again when
        // the posted message is handled.
        if (bRead)	{
            StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_ATT_TIMOUT;
            StartTimoutRead(nIntervalRead);

        } else {
            // GetVersion sends at once, before handlerStatus has reported the link. handlerStatus
            // calls GetVersion again on connection, which restarts the version exchange with a
            // fresh retry count.
            GetVersion();
        }
    }
    /**
     * Stops the three timers, returns both automatons to rest and normal mode, reports
     * csEvtCOMNOTOPEN_BlueDAG with "NoData", then drops the parser thread and closes the link. The
     * state reset affects callers: code that wants a reconnect state must set it after this call.
     */
    public void CloseBlueDAG(){

        StopTimout();
        StopTimoutREAD();
        StopTimoutMAJ_Time();
        StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
        StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_REPOS;
        nModeComm = cstModeComNormal;

        Message e = ghBlueDAG.obtainMessage();
        Bundle b = new Bundle();
        b.putString(EvtBlueDAG.csEvtCOMNOTOPEN_BlueDAG.toString(), "NoData");
        e.setData(b);
        ghBlueDAG.sendMessage(e);

        // Setting the field to null ends the parser loop at its next check, because the loop
        // compares the field with the running thread. The thread then stops its own frame timer on
        // the way out.
        MngData = null;
        if (bt != null) {
            bt.close();
            bt = null;
        }
    }
    /**BEGIN MANAGE TIMOUT READ------------------------------------------------------------------*/
    // The timer itself is created on the handler's thread.
    private void StartTimoutRead(int _Interval){
        // arg1 carries the interval to HandlerRead. The message is queued, so a StopTimoutREAD
        // that runs later in the same handler pass still finds no new timer to cancel.
        Message msg = HandlerRead.obtainMessage();
        msg.arg1 = _Interval;
        HandlerRead.sendMessage(msg);
    }
    /**
     * Sets TTEDetect to csTTE_BlueDAG_DETECT_ATT_TIMOUT on every call, even when a read timer
     * already runs and no new one is made. Any start of the read timer, from either automaton,
     * therefore also sends the detect machine back to waiting for read ticks.
     */
    private void StartRead(int _Interval) {

        StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_ATT_TIMOUT;

        if (tmrRead == null)
        {
            tmrRead = new Timer();
            TimerTask InvokeTimoutRead = new TimerTask() {
                public void run() {
                    RiseTimoutREAD();
                }
            };
            // The period equals the first delay, so ticks arrive every _Interval ms until
            // StopTimoutREAD; with nIntervalRead at 800 that is one tick every 800 ms.
            tmrRead.schedule(InvokeTimoutRead, _Interval, _Interval);
        }
    }
    /**
     * Runs on the Timer's own thread and only posts a message. The automatons see the tick later,
     * on the handler thread.
     */
    private void RiseTimoutREAD(){
        Message e = handlerBlueDAGCom.obtainMessage();

        Bundle b = new Bundle();
        b.putString(EvtBlueDAGCom.csEvtTimerRead.toString(), "NoData");
        e.setData(b);
        handlerBlueDAGCom.sendMessage(e);
    }


    /**
     * Cancel stops future ticks only; a tick already posted to handlerBlueDAGCom is still
     * delivered and handled in the current state.
     */
    private void StopTimoutREAD(){
        if (tmrRead != null){
            tmrRead.cancel();
            tmrRead = null;
        }
    }

    /**END MANAGE TIMOUT READ--------------------------------------------------------------------*/
    /**BEGIN MANAGE TIMOUT MAJ_TIME----------------------------------------------------------------*/

    private void StartTimoutMAJ_Time(int _Interval){

        // Same pattern as StartTimoutRead, for the clock timer. With nIntervalMAJ_Time at 30000 a
        // tick is posted every 30 s. TTE calls SetTime on a tick only while at rest, and the other
        // states ignore it.
        Message msg = HandlerMAJ_Time.obtainMessage();
        msg.arg1 = _Interval;
        HandlerMAJ_Time.sendMessage(msg);
    }

    /**
     * Does nothing while the timer exists, so the many restarts after each exchange never stack up
     * timers or change the interval.
     */
    private void StartMAJ_Time(int _Interval){

        if (tmrUpdateTime == null) {
            tmrUpdateTime = new Timer();
            TimerTask InvokeTimoutMAJ_Time = new TimerTask() {
                public void run() {
                    RiseTimoutMAJ_Time();
                }
            };
            tmrUpdateTime.schedule(InvokeTimoutMAJ_Time, _Interval, _Interval);
        }
    }



    private void RiseTimoutMAJ_Time(){
        Message e = handlerBlueDAGCom.obtainMessage();

        Bundle b = new Bundle();
        b.putString(EvtBlueDAGCom.csEvtTimerMAJ_Time.toString(), "NoData");
        e.setData(b);
        handlerBlueDAGCom.sendMessage(e);
    }

    private void StopTimoutMAJ_Time(){
        if (tmrUpdateTime != null){
            tmrUpdateTime.cancel();
            tmrUpdateTime = null;
        }
    }

    /**
     * Arms the reply timeout through HandlerTimout. handlerBlueDAGCom stops this timer at the
     * start of every event, including the read and clock ticks, so any event cancels a pending
     * timeout and only a new send arms another one.
     */
    private void StartTimout(int _Interval){
        Message msg = HandlerTimout.obtainMessage();
        msg.arg1 = _Interval;
        HandlerTimout.sendMessage(msg);
    }
    /**END MANAGE TIMOUT MAJ_TIME----------------------------------------------------------------*/
    /**BEGIN MANAGE TIMOUT ------------------------------------------------------------------------*/
    private void StartTimoutBlueDAG(int _Interval){
        if (tmrTimout == null){
            tmrTimout = new Timer();
            TimerTask  InvokeTimoutReconnect = new TimerTask() {
                public void run() {
                    RiseTimout();
                }
            };
            tmrTimout.schedule(InvokeTimoutReconnect, _Interval, _Interval);
        }

    }

    private void RiseTimout(){
        Message e = handlerBlueDAGCom.obtainMessage();

        Bundle b = new Bundle();
        b.putString(EvtBlueDAGCom.csEvtTimout.toString(), "NoData");
        e.setData(b);
        handlerBlueDAGCom.sendMessage(e);
    }

    private void StopTimout()
    {
        if (tmrTimout != null) {
            tmrTimout.cancel();
            tmrTimout = null;
        }

    }
    /**END MANAGE TIMOUT -------------------------------------------------------------------------*/
    private void TryReconnect(boolean bRead) {

        // Starts a reconnect cycle. The attempt counter restarts at 0, and the first csEvtTimout,
        // after nIntervalReconnect ms, lets cstTTE_BlueDAG_ATT_RiseTryReconnect announce the
        // attempt. bRead is kept for the ConnectBlueDAG calls that follow.
        StateTTEBlueDAG = TTEBlueDAGState.cstTTE_BlueDAG_ATT_RiseTryReconnect;
        nNbTryReconnecte = 0;
        gbReconnecte = bRead;
        StartTimout(nIntervalReconnect);
    }

    /**BEGIN MANAGE FIFO-BlueDAG------------------------------------------------------------------*/
    final Handler hReceiveCOM = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // The lock pairs with the parser thread's removal of the first character, so an append
            // and a removal never overlap and no received text is lost.
            synchronized (BlueDAG.this) {
                DataRx += msg.getData().getString("receivedData");
            }
            Log.i("BlueDAG"+sDeviceNameBlueDAG, DataRx);
        }
    };

    /**
     * arg1 is 1 when the link comes up and 2 when it drops; any other value is ignored. A drop
     * only informs the application, and the parser thread keeps running until CloseBlueDAG clears
     * MngData.
     */
    final Handler handlerStatus = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            int nEtatConnection = msg.arg1;
            if(nEtatConnection==1){

                // Lien fermé entre-temps (MngData à null) ou fil déjà lancé : rien à reprendre
                if (MngData == null || MngData.getState() != Thread.State.NEW) {
                    return;
                }

                bConnect = true;
                TTECom.Connected(bConnect);
                // The parser thread starts only here, once per link. Text received before this
                // point waits in DataRx and is parsed once the thread runs.
                MngData.start();
                GetVersion();
            }
            else
            if(nEtatConnection==2){

                // bConnect is a Boolean object, and TTECom.Connected unboxes it when comparing.
                bConnect = false;
                TTECom.Connected(bConnect);

                Log.i("BlueDAG"+sDeviceNameBlueDAG, "BT Disconnected");

            }
        }
    };

    /**
     * Creates the read timer on this handler's thread, using the interval carried in arg1.
     * HandlerMAJ_Time and HandlerTimout below follow the same pattern for their own timers.
     */
    final Handler HandlerRead = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            StartRead(msg.arg1);
            Log.i("BlueDAG"+sDeviceNameBlueDAG, DataRx);
        }
    };

    final Handler HandlerMAJ_Time = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            StartMAJ_Time(msg.arg1);
            Log.i("BlueDAG"+sDeviceNameBlueDAG, DataRx);
        }
    };

    final Handler HandlerTimout = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            StartTimoutBlueDAG(msg.arg1);
            Log.i("BlueDAG"+sDeviceNameBlueDAG, DataRx);
        }
    };

    /**
     * Single entry point for parser frames, timer ticks, resend failures and the AT exit event.
     * Each event cancels the reply timeout first, then reaches TTE and then TTEDetect. TTEDetect
     * therefore sees nNb_EssaiTX and tabRxBlueDAG as TTE left them.
     */
    final Handler handlerBlueDAGCom = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            StopTimout();
            TTEMain.TTE(msg);
            TTEMain.TTEDetect(msg);
        }
    };
    /**END MANAGE FIFO-BlueDAG--------------------------------------------------------------------*/



    public void SetTime()
    {

        // Only the read timer is stopped here. The clock timer keeps running, and the GT reply
        // restarts the read timer.
        StopTimoutREAD();

        // The command is SH followed by six digits of time, HHmmss, then six digits of date,
        // ddMMyy, both in the default time zone, so 12 digits follow SH. The GT reply is awaited
        // in csSET_TIME_ATT.
        SimpleDateFormat sdfdd = new SimpleDateFormat("ddMMyy");
        SimpleDateFormat sdfhh = new SimpleDateFormat("HHmmss");
        Date now = new Date();
        String sdd = sdfdd.format(now);
        String shh = sdfhh.format(now);

        StateTTEBlueDAG = TTEBlueDAGState.csSET_TIME_ATT;
        nNb_EssaiTX = 3;
        SendBlueDAG("SH" + shh + sdd);



    }


    /**
     * Sends v? with three resends allowed. The V= reply in csTTE_BlueDAG_ATT_VERSION starts the
     * start-up chain: encoding bytes on UHF, then the archive count, archive 0B request and V=
     * check, and it ends at rest with polling running and the clock set.
     */
    public void GetVersion() {
        StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_ATT_VERSION;
        nNb_EssaiTX = 3;
        SendBlueDAG("v" + "?");
    }

    /**
     * Sends EA. Success is an XA reply whose count is zero; a non-zero count reports csEvtCMD_KO
     * and leaves the archive indices as they were.
     */
    public void EraseMemory() {
        StateTTEBlueDAG = TTEBlueDAGState.csERASE_ATT;
        nNb_EssaiTX = 3;
        SendBlueDAG("EA");
    }

    /**
     * Asks for archive 0 with 0B0 and moves TTEDetect, not TTE, to csTTE_BlueDAG_DETECT_ATT_0B_00.
     * With nNumArchive_Manquante at 0, the frame for archive 0 is the one taken there.
     */
    public void GetArchives() {
        StopTimoutREAD();
        StopTimoutMAJ_Time();
        StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_ATT_0B_00;
        nNumArchive_Manquante = 0;
        nNb_EssaiTX = 3;
        SendBlueDAG("0B" + "0");
    }

    /**
     * Sends the same v? as GetVersion. In csTTE_BlueDAG_ATT_VBAT, however, the V= reply only
     * refreshes the battery value and archive counters and reports csEvtData_OK.
     */
    public void GetBatterieLevel() {
        StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_ATT_VBAT;
        nNb_EssaiTX = 3;
        SendBlueDAG("v" + "?");
    }

    /**
     * Enters AT mode to run AT+BTN?. Lines before OK are taken as the name in csAT_GET_BTN, and
     * the session then returns TTEDetect to rest. All timers are stopped first; the AT exit event
     * restarts the read and clock timers if TTE is at rest.
     */
    public void GetBlueDAGName() {
        StopTimout();
        StopTimoutREAD();
        StopTimoutMAJ_Time();
        AT_MemoEtatRetour = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_REPOS;
        AT_MemoEtat = TTEBlueDAGDetectState.csAT_GET_BTN;
        sMemoCmdAT = "AT+BTN?\r";
        EnterComATMode();
    }

    /**
     * Sends the escape ! with a 30 ms timeout and switches TTEDetect to AT-mode commands. Callers
     * set AT_MemoEtat, AT_MemoEtatRetour and sMemoCmdAT first, because the OK reply jumps to
     * AT_MemoEtat and sends sMemoCmdAT.
     */
    public void EnterComATMode() {
        nModeComm = cstModeComAT;
        StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csENTER_AT_MODE_ATT_TX;
        nNb_EssaiTX = 3;
        Send_AT_BlueDAG("!", 30);
    }

    /**
     * Reads the dump one address at a time from 0. Each request is RI followed by the four-digit
     * hex address, and csGET_DUMP_ATT sends the next address after each DI reply until the limit
     * from cstBlueDAG is passed.
     */
    public void GetDump() {
        StopTimout();
        StopTimoutREAD();
        StopTimoutMAJ_Time();
        StateTTEBlueDAG = TTEBlueDAGState.csGET_DUMP_ATT;
        nNb_EssaiTX = 3;
        tabDumpBlueDAG.clear();
        nAdrDumpEncour = 0;
        SendBlueDAG("RI" + String.format("%04X", nAdrDumpEncour));
    }

    /**
     * Sends v1. The V1 reply's first field, read as decimal, becomes nForceVibreur, and the read
     * and clock timers stopped here are restarted.
     */
    public void GetForceVibrator() {
        StopTimoutREAD();
        StopTimoutMAJ_Time();
        StateTTEBlueDAG = TTEBlueDAGState.csVIBE_GET_FORCE_ATT;
        nNb_EssaiTX = 3;
        SendBlueDAG("v1");
    }

    /**
     * Counts the archives between the one last seen and the archive pointer, wrapping through
     * nNbArchiveMAX. Example: EnCours 10 and pointer 15 give 15 - 10 - 1 = 4. EnCours 98, pointer
     * 3 and maximum 100 give (100 - 98) + 3 - 1 = 4. EnCours equal to the pointer takes the second
     * branch and gives nNbArchiveMAX - 1.
     */
    public int GetNbArchiveRestante() {
        int nNbArchive = 0;
        if (nNumArchive_EnCours < nPTArchive) {
            nNbArchive = nPTArchive - nNumArchive_EnCours - 1;
        }
        else {
            nNbArchive = (nNbArchiveMAX - nNumArchive_EnCours) + nPTArchive - 1;
        }
        return nNbArchive;
    }

    /**
     * Sends xa. The XA reply's first field, read as hex, becomes nNbArchive.
     */
    public void GetNbArchives() {
        StateTTEBlueDAG = TTEBlueDAGState.csGET_ARCHIVE_ATT;
        nNb_EssaiTX = 3;
        SendBlueDAG("xa");
    }

    /**
     * Sends GT. The reply stores its first field plus "000" in hTime and its second field in
     * dDate.
     */
    public void GetTime() {
        StateTTEBlueDAG = TTEBlueDAGState.csGET_TIME_ATT;
        nNb_EssaiTX = 3;
        SendBlueDAG("GT");
    }

    /**
     * Sends tb. The TB reply's first field, read as decimal, becomes nDureeBIP, and polling and
     * clock updates restart.
     */
    public void GetTimeBip() {
            StopTimoutREAD();
            StopTimoutMAJ_Time();
            StateTTEBlueDAG = TTEBlueDAGState.csBIP_GET_TIME_ATT;
            nNb_EssaiTX = 3;
            SendBlueDAG("tb");
    }

    /**
     * Sends tv. The TV reply's first field, read as decimal, becomes nDureeVibreur, and polling
     * and clock updates restart.
     */
    public void GetTimeVibrator() {
        StopTimoutREAD();
        StopTimoutMAJ_Time();
        StateTTEBlueDAG = TTEBlueDAGState.csVIBE_GET_TIME_ATT;
        nNb_EssaiTX = 3;
        SendBlueDAG("tv");
    }

    /**
     * Reads Nbloc_A_Lire blocks from Bloc_Start through SO, TX5, BK n and OR, then one SN frame
     * and one 00 frame per block, and finishes with SO. Nbloc_A_Lire must be at least 1, since the
     * end is only seen when the count reaches exactly 0. Example: (4, 2, t) reads BK4, then BK5,
     * then sends SO and reports csEvtData_OK.
     */
    public void Read_Data(int Bloc_Start, int Nbloc_A_Lire, int TimoutLectureSN) {
        nTimoutLectureSN = TimoutLectureSN;
        nBloc_Start = Bloc_Start;
        nNbloc_A_Lire = Nbloc_A_Lire;
        StateTTEBlueDAG = TTEBlueDAGState.csREAD_DATA_ATT_SO;
        nNb_EssaiTX = 3;
        SendBlueDAG("SO");
    }

    /**
     * Runs SO, TX4 and OR in turn, each step sent when the previous one is echoed, then stays in
     * csREAD_SN_ATT_SN reporting every SN frame. When TimoutLectureSN is above 0, it limits in
     * milliseconds how long the machine waits for SN.
     */
    public void Read_SN(int TimoutLectureSN) {
        nTimoutLectureSN = TimoutLectureSN;
        StateTTEBlueDAG = TTEBlueDAGState.csREAD_SN_ATT_SO;
        nNb_EssaiTX = 3;
        SendBlueDAG("SO");
    }

    /**
     * Sends WD2 with no retry count set. The first reply or timeout in
     * csTTE_BlueDAG_ATT_RestartBlueDAG reports csEvtBlueDAG_Disconnect, closes the link and starts
     * TryReconnect in read mode.
     */
    public void RestartBlueDAG() {
        StopTimout();
        StopTimoutREAD();
        StopTimoutMAJ_Time();
        StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_ATT_RestartBlueDAG;
        SendBlueDAG("WD2");
    }

    /**
     * Sends TX followed by data. Any reply whose type is TX reports csEvtCMD_OK and returns to
     * rest.
     */
    public void SendTX(String data) {
        StateTTEBlueDAG = TTEBlueDAGState.csATT_TX;
        nNb_EssaiTX = 3;
        SendBlueDAG("TX" + data);
    }

    /**
     * Requests one archive by number, written in decimal after 0B, so 57 sends 0B57.
     * nNumArchive_Manquante is set to 0, so in csTTE_BlueDAG_DETECT_ATT_0B_00 only a frame whose
     * first field is 0 clears the request, and frames for other indices are passed over.
     */
    public void SetArchivePointer(int NumArchive) {
        StopTimoutREAD();
        StopTimoutMAJ_Time();
        StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_ATT_0B_00;
        nNumArchive_Manquante = 0;
        nNb_EssaiTX = 3;
        SendBlueDAG("0B" + String.format("%d", NumArchive));
    }

    /**
     * Enters AT mode to send AT+BTN= with the new name. The name is NewBlueDAGName, or BlueDAG
     * when it is empty, then a space and a suffix taken from the link's address. csAT_SET_BTN
     * stores it in sDesignation on OK. NewBlueDAGName and bt must both be non-null, because both
     * are dereferenced.
     */
    public void SetBlueDAGName(String NewBlueDAGName) {
        String MyNewNameBlueDAG = NewBlueDAGName;
        if (NewBlueDAGName.equals("")) {
            MyNewNameBlueDAG = "BlueDAG";
        }
        StopTimout();
        StopTimoutREAD();
        StopTimoutMAJ_Time();
        AT_MemoEtatRetour = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_REPOS;
        AT_MemoEtat = TTEBlueDAGDetectState.csAT_SET_BTN;
        // The new name ends with the last six characters of the MAC address, without colons
        sAdresseMAC = bt.getDevice().getAddress();
        // If the address is written as colon-separated pairs, its last six characters contain two
        // colons, so four characters remain after the replace.
        sNewNameBlueDAG = MyNewNameBlueDAG + " " + sAdresseMAC.substring(sAdresseMAC.length() - 6).replace(":", "");
        sMemoCmdAT = "AT+BTN=\"" +sNewNameBlueDAG + "\"\r";
                EnterComATMode();
    }

    /**
     * Sends RM1. The RM echo leads to A1, and the A1 echo reports csEvtData_OK.
     */
    public void Vibe() {
        StateTTEBlueDAG = TTEBlueDAGState.csVIBE_ATT_RM1;
        nNb_EssaiTX = 3;
        SendBlueDAG("RM1");
    }

    /**
     * Writes the default image for the detected model to addresses 0 upward. Each write is WI
     * followed by the four-hex-digit address and the two-character entry, one write per DI echo.
     * Every verified value is appended to tabDumpBlueDAG, which is cleared first, so after a full
     * run the list matches the image.
     */
    public void SetDefault() {
        StopTimout();
        StopTimoutREAD();
        StopTimoutMAJ_Time();
        StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_ATT_SetFram;
        nNb_EssaiTX = 3;
        nIndexFram = 0;
        nStartAddIndexFram = 0;
        nMaxIndexFram = cstDumpDefautLength;
        tabDumpBlueDAG.clear();
        // nStartAddIndexFram is 0 here, so the address equals the index: index 10 gives 000A.
        sAdresseToWrite = String.format("%04X", nIndexFram + nStartAddIndexFram);
        if (nModelBlueDAG == cstModelBlueDAGUHF) {
            sDumpToWrite = cstDumpDefautUHF;
        }
        else {
            sDumpToWrite = cstDumpDefautHF;
        }
        // Entries stand three characters apart ("XX;"): the data is the one at this index.
        sDataToWrite = sDumpToWrite.substring(nIndexFram * 3, nIndexFram * 3 + 2);
        SendBlueDAG("WI" + sAdresseToWrite + sDataToWrite);
    }

    /**
     * Appends at the tail. GetData_BlueDAG takes from the head, so lines come out in the order
     * they arrived.
     */
    public void InsertData_AT_FIFO_BlueDAG(String MyData) {
        tabTrameFIFO_BlueDAG.add(MyData);
    }

    /**
     * Reads and removes the head; the list must hold at least one frame or this
     * throws.
     */
    public String GetData_BlueDAG() {
        String sTrameRetour = tabTrameFIFO_BlueDAG.get(0);
        tabTrameFIFO_BlueDAG.remove(0);
        return sTrameRetour;
    }

    /**
     * Every protocol command goes out here followed by CR and is kept in MemoCMDBlueDAG for
     * resends and reply matching. The 5000 ms timeout is armed by a posted message, so it starts
     * only after the current handler pass ends.
     */
    public void SendBlueDAG(String sCMDuhf) {
        MemoCMDBlueDAG = sCMDuhf;
        bt.sendData(sCMDuhf + "\r");
        StartTimout(5000);
    }

    /**
     * With nNb_EssaiTX set to 3, a command is sent at most four times (one send and three
     * resends). After that a csEvtReadFail message with value "NoData" goes to the automatons.
     */
    public void SendBlueDAGAgainRead() {
        if (nNb_EssaiTX > 0) {
            nNb_EssaiTX--;
            SendBlueDAG(MemoCMDBlueDAG);
        }
        else {
            // The failure goes back through handlerBlueDAGCom, not to the application. This lets
            // TTEDetect's csEvtReadFail cases close the link and start reconnecting.
            Message MessageToMain = handlerBlueDAGCom.obtainMessage();
            Bundle MessageDataBlueDAG = new Bundle();
            MessageDataBlueDAG.putString(EvtBlueDAGCom.csEvtReadFail.toString(), "NoData");
            MessageToMain.setData(MessageDataBlueDAG);
            handlerBlueDAGCom.sendMessage(MessageToMain);
        }
    }

    /**
     * Resend path for TTE. With nNb_EssaiTX at 3 the command goes out four times in all. After
     * that, csEvtCMD_KO goes straight to the application, no timeout is armed, and the state is
     * left where it was, still waiting for a reply.
     */
    public void SendBlueDAGAgain() {
        if (nNb_EssaiTX > 0) {
            nNb_EssaiTX--;
            SendBlueDAG(MemoCMDBlueDAG);
        }
        else {
            Message MessageToMain = ghBlueDAG.obtainMessage();
            Bundle MessageDataBlueDAG = new Bundle();
            MessageDataBlueDAG.putString(EvtBlueDAG.csEvtCMD_KO.toString(), "NoData");
            MessageToMain.setData(MessageDataBlueDAG);
            ghBlueDAG.sendMessage(MessageToMain);
        }
    }

    /**
     * Same as SendBlueDAG, but the caller chooses the timeout. The AT states use 30 ms for the
     * first escapes and 100 ms for the last escape and for commands.
     */
    public void Send_AT_BlueDAG(String sCMDat, int Timout_ms) {
        MemoCMDBlueDAG = sCMDat;
        bt.sendData(sCMDat + "\r");
        StartTimout(Timout_ms);
    }

    /**
     * Last n characters of s. An n larger than the length throws StringIndexOutOfBoundsException.
     * Right("abcd", 2) gives "cd".
     */
    public String Right(String s, int n) {
        return s.substring(s.length() - n, s.length());
    }

    /**
     * First n characters of s, with the same bound rule as Right. Left("abcd", 1) gives "a".
     */
    public String Left(String s, int n){
        return s.substring(0,  n);
    }

	/**
	 * States of TTE. Each exchange moves through its own group of states and ends at
	 * csTTE_BlueDAG_REPOS. The three reconnect states handle timeouts and the reconnect counter.
	 */
	public enum TTEBlueDAGState {
		csTTE_BlueDAG_REPOS,
		csATT_SO,
		csATT_TX,
		csATT_UR,
		csATT_SN,
		csATT_BK,
		csATT_00,
		csREAD_SN_ATT_SO,
		csREAD_SN_ATT_TX,
		csREAD_SN_ATT_UR,
		csREAD_SN_ATT_SN,
		csREAD_DATA_ATT_SO,
		csREAD_DATA_ATT_TX,
		csREAD_DATA_ATT_UR,
		csREAD_DATA_ATT_SN,
		csREAD_DATA_ATT_BK,
		csREAD_DATA_ATT_00,
		csREAD_DATA_ATT_SO_END,
		csREAD_DATA_ATT_SO_NEXT,
		csWRITE_DATA_ATT_SO,
		csWRITE_DATA_ATT_TX,
		csWRITE_DATA_ATT_UR,
		csWRITE_DATA_ATT_SN,
		csWRITE_DATA_ATT_BK,
		csWRITE_DATA_ATT_00,
		csWRITE_DATA_CRC_ATT_SO,
		csWRITE_DATA_CRC_ATT_TX,
		csWRITE_DATA_CRC_ATT_UR,
		csWRITE_DATA_CRC_ATT_SN,
		csWRITE_DATA_CRC_ATT_BK,
		csWRITE_DATA_CRC_ATT_00,
		csTTE_BlueDAG_POLLING_VERSION,
		csTTE_BlueDAG_ATT_VERSION,
		csGET_ARCHIVE_ATT,
		csSET_TIME_ATT,
		csGET_DUMP_ATT,
		csWRITE_FRAM_ATT,
		csERASE_ATT,
		csVIBE_ATT_RM1,
		csVIBE_ATT,
		csGET_TIME_ATT,
		csVIBE_TIME_SV_ATT,
		csVIBE_TIME_ATT,
		csVIBE_FORCE_SV_ATT,
		csVIBE_FORCE_ATT,
		csVIBE_GET_TIME_ATT,
		csVIBE_GET_FORCE_ATT,
		csBIP_TIME_SV_ATT,
		csBIP_TIME_ATT,
		csBIP_GET_TIME_ATT,
		csSEND_TRAME_ATT,
		csTTE_BlueDAG_ATT_NbArchive,
		csTTE_BlueDAG_ATT_VERSION_INIT,
		csTTE_BlueDAG_ATT_SetFram,
		csTTE_BlueDAG_ATT_0B_E2END,
		csTTE_BlueDAG_ATT_0B_VBAT,
		csTTE_BlueDAG_ATT_VBAT,
		cstTTE_BlueDAG_ATT_RiseReconnect,
		cstTTE_BlueDAG_ATT_RiseTryReconnect,
		csSET_INTERTIME_ATT,
		csTTE_BlueDAG_ATT_Timer_TryReconnect,
		csTTE_BlueDAG_ATT_TypeEncodage,
		csTTE_BlueDAG_ATT_OffsetEncodage,
		csTTE_BlueDAG_ATT_MaskEncodage,
		csTTE_BlueDAG_ATT_RestartBlueDAG
	}
    /**
     * States of TTEDetect. The DETECT states run archive polling and gap recovery; the AT and
     * ENTER/EXIT states run one AT-mode session each, between EnterComATMode and the CONNECT line.
     */
    public enum TTEBlueDAGDetectState {
        csTTE_BlueDAG_DETECT_REPOS,

        csTTE_BlueDAG_DETECT_ATT_TIMOUT,
        csTTE_BlueDAG_DETECT_ATT_E2_00,
        csTTE_BlueDAG_DETECT_ATT_0B_00,
        csTTE_BlueDAG_DETECT_ATT_0B_E2,
        csTTE_BlueDAG_DETECT_ATT_0B_VBAT,
        csTTE_BlueDAG_DETECT_ATT_E2_VBAT,
        csTTE_BlueDAG_DETECT_ATT_BAT,
        csENTER_AT_MODE_ATT_TX,
        csENTER_AT_MODE_ATT_OK,
        csEXIT_AT_MODE_ATT_CONNECT,
        csAT_GET_BatterieLevel,
        csAT_GET_BatterieLevel_READ,
        csAT_GET_ATI4,
        csAT_SET_BTN,
        csAT_GET_BTN,
        csAT_SEND_TRAME
    }

	/**
	 * Parser thread, one per link. It reads and consumes DataRx and posts each complete message to
	 * handlerRx as csEvtMsgDispo. It never changes the automatons directly.
	 */
	private class ManageDataThread extends Thread{
		int CaractRX;
		TTEComState EtatTTECom = TTEComState.csATT_STX;
		String CmdBlueDAG = "";
		String DataBlueDAG = "";
		Handler handlerRx;
		/**
		 * Set by the frame timer's thread and read by the parser loop, hence volatile. The parser
		 * clears it when it handles the timeout.
		 */
		volatile Boolean bTimoutCOM = false;

		ManageDataThread(Handler hRx) {
			handlerRx = hRx;
		}
		/**
		 * Arms the frame limit, 1000 ms at every call, only when none is running. The limit
		 * therefore counts from the frame's first character and is not extended by later
		 * characters, a repeated STX included.
		 */
		private void StartTimoutCOM(int nbTime){
			if (tmrTimoutCOM == null) {
				tmrTimoutCOM = new Timer();
				tmrTimoutCOM.schedule(new TimerTask() {

					@Override
					public void run() {
						RiseTimoutCOM();
					}
				}, nbTime, nbTime);
			}
		}
		/**
		 * Only raises the flag. The loop checks it when it handles its next character, so a
		 * stalled frame is dropped when more data arrives, not at the moment the time runs out.
		 */
		private void RiseTimoutCOM(){
			bTimoutCOM = true;
		}
		/**
		 * Called when a message is posted or dropped, after a timeout and when the thread ends.
		 */
		private void StopTimoutCOM(){
			if (tmrTimoutCOM != null) {
				tmrTimoutCOM.cancel();
				tmrTimoutCOM = null;
			}
		}
		
		// Consumes DataRx one character at a time: STX-framed commands (two-character
		// command, optional TAB-separated data, CR terminator) and AT-mode lines ending in CR LF.
	    @Override
	    public void run() 
	    { 
	    	// The loop ends when MngData no longer refers to this thread, that is when
	    	// CloseBlueDAG sets it to null or ConnectBlueDAG replaces it. While DataRx is empty
	    	// the loop keeps checking without waiting.
	    	Thread thisThread = Thread.currentThread();
	    	while (MngData == thisThread) {
	    		// Only this thread removes characters, and the receiver only appends at the end.
	    		// The first character read here is therefore still the first one when it is
	    		// removed after the switch.
	    		if (DataRx.length() > 0){ 
            		switch (EtatTTECom) {
                case csATMODE_ATT_DATA:
                    // Every state opens with this timeout check. It discards the partial message,
                    // stops the timer and goes back to csATT_STX, where the current character is
                    // parsed again.
                    if (bTimoutCOM == true) {
                        bTimoutCOM = false;
                        CmdBlueDAG = "";
                        DataBlueDAG = "";
                        EtatTTECom = TTEComState.csATT_STX;
                        StopTimoutCOM();
                        continue;
                    } else {
                        CaractRX = DataRx.charAt(0);
                        if (CaractRX != 0x0D) {
                            if (CaractRX != 0x0A) {
                                DataBlueDAG = DataBlueDAG + String.valueOf(DataRx.charAt(0));
                            }
                        } else {
                            // Example: the line O K CR LF is parsed as follows. O opens the line
                            // in csATT_STX, K is appended here, CR leads to csATMODE_ATT_0A_END,
                            // and LF posts "OK".
                            EtatTTECom = TTEComState.csATMODE_ATT_0A_END;
                        }
                    }
                    break;

                case csATMODE_ATT_0A_END:
                    if (bTimoutCOM == true) {
                        bTimoutCOM = false;
                        CmdBlueDAG = "";
                        DataBlueDAG = "";
                        EtatTTECom = TTEComState.csATT_STX;
                        StopTimoutCOM();
                        continue;
                    } else {
                        // Only an LF right after the CR posts the line. CR, STX or any other
                        // character drops it and returns the parser to rest, and that character is
                        // then consumed, not examined again.
                        CaractRX = DataRx.charAt(0);
                        switch (CaractRX) {
                            case 0x0A:

                                StopTimoutCOM();
                                EtatTTECom = TTEComState.csATT_STX;
                                Message msg = handlerRx.obtainMessage();
                                Bundle b = new Bundle();
                                b.putString(EvtBlueDAGCom.csEvtMsgDispo.toString(), DataBlueDAG);
                                msg.setData(b);
                                handlerRx.sendMessage(msg);
                                break;
                            case 0x0D:
                                EtatTTECom = TTEComState.csATT_STX;
                                break;
                            case 0x02:
                                EtatTTECom = TTEComState.csATT_STX;
                                break;
                            default:
                                EtatTTECom = TTEComState.csATT_STX;
                                break;
                        }
                    }
                    break;

                case csATT_STX:
                    if (bTimoutCOM == true) {
                        bTimoutCOM = false;
                        CmdBlueDAG = "";
                        DataBlueDAG = "";
                        EtatTTECom = TTEComState.csATT_STX;
                        StopTimoutCOM();
                        continue;
                    } else {
                        // At rest, CR, LF and TAB are skipped. STX opens a framed command, and any
                        // other character opens an AT-mode line with that character as its first.
                        // Both openings arm the frame timer.
                        CaractRX = DataRx.charAt(0);
                        switch (CaractRX) {
                            case 0x0D:
                                break;
                            case 0x02:

                                CmdBlueDAG = "";
                                DataBlueDAG = "";
                                // Opening a frame clears both buffers, and the frame timer then
                                // limits the whole frame.
                                StartTimoutCOM(1000);
                                EtatTTECom = TTEComState.csMSB_CMD;
                                break;
                            case 0x09:
                                EtatTTECom = TTEComState.csATT_STX;
                                break;
                            case 0x0A:
                                break;
                            default:
                                // The first character of an AT line is assigned, not appended,
                                // which also discards any text left in DataBlueDAG from an earlier
                                // line.
                                DataBlueDAG = String.valueOf(DataRx.charAt(0));
                                EtatTTECom = TTEComState.csATMODE_ATT_DATA;
                                StartTimoutCOM(1000);
                                break;
                        }
                    }
                    break;

                case csMSB_CMD:
                    if (bTimoutCOM == true) {
                        bTimoutCOM = false;
                        CmdBlueDAG = "";
                        DataBlueDAG = "";
                        EtatTTECom = TTEComState.csATT_STX;
                        StopTimoutCOM();
                        continue;
                    } else {
                        // First command character. CR or TAB here abandons the frame; a new STX
                        // restarts it without restarting the frame timer.
                        CaractRX = DataRx.charAt(0);
                        switch (CaractRX) {
                            case 0x0D:
                                EtatTTECom = TTEComState.csATT_STX;
                                break;
                            case 0x02:
                                CmdBlueDAG = "";
                                EtatTTECom = TTEComState.csMSB_CMD;
                                break;
                            case 0x09:
                                EtatTTECom = TTEComState.csATT_STX;
                                break;
                            default:
                                CmdBlueDAG = CmdBlueDAG + String.valueOf(DataRx.charAt(0));
                                EtatTTECom = TTEComState.csLSB_CMD;
                                break;
                        }
                    }
                    break;

                case csLSB_CMD:
                    if (bTimoutCOM == true) {
                        bTimoutCOM = false;
                        CmdBlueDAG = "";
                        DataBlueDAG = "";
                        EtatTTECom = TTEComState.csATT_STX;
                        StopTimoutCOM();
                        continue;
                    } else {
                        // Second command character. The same rules as for the first apply: CR and
                        // TAB abandon the frame, and STX restarts it.
                        CaractRX = DataRx.charAt(0);
                        switch (CaractRX) {
                            case 0x0D:
                                EtatTTECom = TTEComState.csATT_STX;
                                break;
                            case 0x02:
                                CmdBlueDAG = "";
                                EtatTTECom = TTEComState.csMSB_CMD;
                                break;
                            case 0x09:
                                EtatTTECom = TTEComState.csATT_STX;
                                break;
                            default:
                                CmdBlueDAG = CmdBlueDAG + String.valueOf(DataRx.charAt(0));
                                EtatTTECom = TTEComState.csTAB_CMD;
                                break;
                        }
                    }
                    break;

                case csTAB_CMD:
                    if (bTimoutCOM == true) {
                        bTimoutCOM = false;
                        CmdBlueDAG = "";
                        DataBlueDAG = "";
                        EtatTTECom = TTEComState.csATT_STX;
                        StopTimoutCOM();
                        continue;
                    } else {
                        // After two command characters: CR posts the two-character command alone,
                        // TAB opens the data part, STX restarts the frame, and any other character
                        // drops it.
                        CaractRX = DataRx.charAt(0);
                        switch (CaractRX) {
                            case 0x02:
                                CmdBlueDAG = "";
                                EtatTTECom = TTEComState.csMSB_CMD;
                                break;
                            case 0x0D:
                                // A frame made of only a command ends here. STX # 0 CR posts "#0",
                                // the type for which TTE reports csEvtBlueDAG_RESET.
                                StopTimoutCOM();
                                EtatTTECom = TTEComState.csATT_STX;
                                Message msg = handlerRx.obtainMessage();
                                Bundle b = new Bundle();
                                b.putString(EvtBlueDAGCom.csEvtMsgDispo.toString(), CmdBlueDAG);
                                msg.setData(b);
                                handlerRx.sendMessage(msg);
                                break;
                            case 0x09:
                                // The TAB is stored as CR, and TTE and TTEDetect split the fields
                                // on CR. Example: STX V = TAB 1 2 CR is posted as "V=\r12"; the
                                // type is V= and the data starts at index 3.
                                DataBlueDAG = "\r";
                                EtatTTECom = TTEComState.csATT_DATA;
                                break;
                            default:
                                EtatTTECom = TTEComState.csATT_STX;
                                break;
                        }
                    }
                    break;

                case csATT_DATA:
                    if (bTimoutCOM == true) {
                        bTimoutCOM = false;
                        CmdBlueDAG = "";
                        DataBlueDAG = "";
                        EtatTTECom = TTEComState.csATT_STX;
                        StopTimoutCOM();
                        continue;
                    } else {
                        // Collects data until CR. Each further TAB becomes CR so the fields stay
                        // separate. An STX here starts a new frame, and the data collected so far
                        // is replaced when the next TAB arrives or left out when CR follows the
                        // command.
                        CaractRX = DataRx.charAt(0);
                        switch (CaractRX) {
                            case 0x02:
                                CmdBlueDAG = "";
                                EtatTTECom = TTEComState.csMSB_CMD;
                                break;
                            case 0x0D:
                                StopTimoutCOM();
                                EtatTTECom = TTEComState.csATT_STX;
                                Message msg = handlerRx.obtainMessage();
                                Bundle b = new Bundle();
                                // Example: STX 0 0 TAB 4 2 TAB A B CR is posted as "00\r42\rAB",
                                // which the automatons split into the fields 42 and AB.
                                b.putString(EvtBlueDAGCom.csEvtMsgDispo.toString(), CmdBlueDAG + DataBlueDAG);
                                msg.setData(b);
                                handlerRx.sendMessage(msg);
                                break;
                            case 0x09:
                                DataBlueDAG = DataBlueDAG + "\r";
                                EtatTTECom = TTEComState.csATT_DATA;
                                break;
                            default:
                                EtatTTECom = TTEComState.csATT_DATA;
                                DataBlueDAG = DataBlueDAG + String.valueOf(DataRx.charAt(0));
                                break;
                        }
                    }
                    break;

                default:
                    EtatTTECom = TTEComState.csATT_STX;
                    break;
            		}
            		// Back at rest, with the message posted or dropped, no frame timer runs
            		if (EtatTTECom == TTEComState.csATT_STX) {
            			StopTimoutCOM();
            		}
            		// Consumes the character just handled; a timeout above leaves it to csATT_STX.
            		synchronized (BlueDAG.this) {
            			if (DataRx.length() > 1) {
            				DataRx = DataRx.substring(1);
            			} else {
            				DataRx = "";
            			}
            		}
	    		}
	    	}
	    	// Cancels a frame timer left running when the loop ends in the middle of a frame.
	    	// tmrTimoutCOM is a field of the outer object and would otherwise still be set when
	    	// the next link's thread starts.
	    	StopTimoutCOM();
	    }
	}

    /**
     * Holds both automatons and the battery scaling they share. rA and rB are set only by the V=
     * handling in the version states; until then both are 0, and any battery value computed is
     * clamped to 0.
     */
    private class TTE_BlueDAG {
        /**
         * rA and rB are the slope and offset that turn a scaled reading into a percentage.
         * rCoefADCHF holds the coefficient of whichever model the last V= reply selected.
         */
        float rCoefADCHF, rPMin, rPMax, rTMin, rTMax, rA, rB, rBatteryLevel;
        /**
         * Appended to E2 in TTEDetect, so each batch request is sent as E2100.
         */
        String cstNbArchToRead = "100";
        Handler handlerRx = null;
        /**
         * Starts with the HF bounds. The V= reply replaces them and sets the coefficient, which
         * stays 0 until then.
         */
        TTE_BlueDAG(Handler _handlerRx) {
            handlerRx = _handlerRx;
            rPMin = cstPourcentMinHF;
            rPMax = cstPourcentMaxHF;
            rTMin = cstTensionMinHF;
            rTMax = cstTensionMaxHF;
        }

        /**
         * Rounds half up on the float's shortest decimal text rather than its binary value, so
         * 36.15f becomes 36.2. Example: 36.166668f with one place also gives 36.2.
         */
        private float round(float d, int decimalPlace) {
            BigDecimal bd = new BigDecimal(Float.toString(d));
            bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
            return bd.floatValue();
        }

        /**
         * Handles one event for StateTTEBlueDAG. Most states share the same fallbacks: #0 returns
         * to rest with csEvtBlueDAG_RESET, ?? and csEvtTimout resend through SendBlueDAGAgain, and
         * ER, where handled, reports csEvtDAG_NonDAG without a state change. Any other reply type
         * is ignored, and the state keeps waiting.
         */
        public void TTE(Message Msg_in) {
            String Evt_BlueDAG;
            String Msg_Data;
            String type;


            // The event name is the bundle's key; every event bundle holds exactly one key.
            Evt_BlueDAG = Msg_in.getData().keySet().iterator().next();

            // The payload is the string stored under that same key. "NoData" marks an event with
            // no frame. A frame of two characters has no field. A key with no string value gives
            // null here, and equals() then throws a NullPointerException.
            Msg_Data = Msg_in.getData().getString(Evt_BlueDAG);

            // For an event without a frame, type stays empty, so only the timeout, tick and AT
            // exit cases act on it, and tabRxBlueDAG keeps the fields of the previous frame.
            if (!Msg_Data.equals("NoData")) {
                // Every payload other than "NoData" must have at least two characters, or
                // substring throws. Framed commands always do; an AT line of one character would
                // not.
                type = Msg_Data.substring(0, 2);//type trame  received
                String buff = Msg_Data.length() > 3 ? Msg_Data.substring(3) : "";//enleve le type de la trame
                tabRxBlueDAG.clear();
                // Splits on CR into tabRxBlueDAG. A CR at index 0, which comes from two TABs in a
                // row, fails the > 0 test, so the rest of the text, leading CR included, becomes
                // one final element.
                while (buff.length()>0) {//decoupage de Msg_Data
                    if (buff.indexOf("\r") > 0) {
                        tabRxBlueDAG.add(buff.substring(0,buff.indexOf("\r")));//decoupage retour chariot
                        buff=buff.substring(buff.indexOf("\r")+1);//enleve élément déjà lu
                    } else{
                        tabRxBlueDAG.add(buff);
                        break;
                    }
                }
            }
            else type = "";

             EvtBlueDAGCom entree = EvtBlueDAGCom.valueOf(Evt_BlueDAG);
            //sélection de l'action
            switch (StateTTEBlueDAG) {
                // At rest, unsolicited frames are still watched: #0 reports a device reset and ER
                // reports csEvtDAG_NonDAG. A clock tick sets the device time, and the end of an AT
                // session restarts polling and clock updates.
                case csTTE_BlueDAG_REPOS: {
                    switch (entree) {
                        case csEvtMsgDispo: {
                            if (type.equals("#0")) {
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                // Evènement vers application
                                Message Msg_RIEN = handlerRx.obtainMessage();
                                Bundle bundleRIEN = new Bundle();
                                bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                Msg_RIEN.setData(bundleRIEN);
                                handlerRx.sendMessage(Msg_RIEN);
                            } else {
                                if (type.equals("#6")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                } else {
                                    // ER!
                                    if (type.equals("ER")) {
                                        Message Msg_RIEN = handlerRx.obtainMessage();
                                        Bundle bundleRIEN = new Bundle();
                                        bundleRIEN.putString(EvtBlueDAG.csEvtDAG_NonDAG.toString(), "NoData");
                                        Msg_RIEN.setData(bundleRIEN);
                                        handlerRx.sendMessage(Msg_RIEN);
                                    } else {
                                        StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    }
                                }
                            }
                            break;
                        }
                        // Clock ticks that arrive while another exchange runs fall into the other
                        // states' default cases and are dropped, so the clock is only set between
                        // exchanges.
                        case csEvtTimerMAJ_Time: {
                            SetTime();
                            break;
                        }
                        // Posted by TTEDetect on leaving AT mode. The timers stopped before the AT
                        // session are restarted here, but only when TTE is at rest.
                        case csEvtExitATMode: {
                            StartTimoutRead(nIntervalRead);
                            StartTimoutMAJ_Time(nIntervalMAJ_Time);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                // Entered from TTEDetect after a read failure has closed the link; the counter is
                // not reset on this path. A csEvtTimout lets an attempt go ahead while
                // nNbTryReconnecte is at most nNbTryReconnect. With the default 5, counts 0 to 5
                // pass, and at 6 the link is closed and csEvtCOM_RECONNECT_ERROR_BlueDAG is
                // reported.
                case cstTTE_BlueDAG_ATT_RiseReconnect: {
                    switch (entree) {
                        case csEvtMsgDispo: {
                            if (type.equals("#0")) {
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                // Evènement vers application
                                Message Msg_RIEN = handlerRx.obtainMessage();
                                Bundle bundleRIEN = new Bundle();
                                bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                Msg_RIEN.setData(bundleRIEN);
                                handlerRx.sendMessage(Msg_RIEN);
                            } else {
                                if (type.equals("#6")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                } else {
                                    // ER!
                                    if (type.equals("ER")) {
                                        Message Msg_RIEN = handlerRx.obtainMessage();
                                        Bundle bundleRIEN = new Bundle();
                                        bundleRIEN.putString(EvtBlueDAG.csEvtDAG_NonDAG.toString(), "NoData");
                                        Msg_RIEN.setData(bundleRIEN);
                                        handlerRx.sendMessage(Msg_RIEN);
                                    } else {
                                        StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    }
                                }
                            }
                            break;
                        }
                        case csEvtTimout: {
                            if (nNbTryReconnecte <= nNbTryReconnect) {
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_ATT_Timer_TryReconnect;
                                // Evènement vers application
                                Message Msg_out = handlerRx.obtainMessage();
                                Bundle bundleRIEN = new Bundle();
                                bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_TryReConnect.toString(), "NoData");
                                Msg_out.setData(bundleRIEN);
                                handlerRx.sendMessage(Msg_out);
                                // A 100 ms timeout moves the cycle on to
                                // csTTE_BlueDAG_ATT_Timer_TryReconnect, which makes the actual
                                // connection attempt.
                                StartTimout(100);
                            } else {
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                // CloseBlueDAG also resets the states and reports
                                // csEvtCOMNOTOPEN_BlueDAG before the reconnect error event goes
                                // out.
                                CloseBlueDAG();
                                // Evènement vers application
                                Message Msg_exit = handlerRx.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString(EvtBlueDAG.csEvtCOM_RECONNECT_ERROR_BlueDAG.toString(), "NoData");
                                Msg_exit.setData(bundle);
                                handlerRx.sendMessage(Msg_exit);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                // Handles the same replies and timeouts as the previous state. This one is entered
                // from TryReconnect, which has just reset the counter to 0 and armed a timeout of
                // nIntervalReconnect ms.
                case cstTTE_BlueDAG_ATT_RiseTryReconnect:{
                    switch (entree) {
                        case csEvtMsgDispo: {
                            if (type.equals("#0")) {
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                // Evènement vers application
                                Message Msg_RIEN = handlerRx.obtainMessage();
                                Bundle bundleRIEN = new Bundle();
                                bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                Msg_RIEN.setData(bundleRIEN);
                                handlerRx.sendMessage(Msg_RIEN);
                            } else {
                                if (type.equals("#6")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                } else {
                                    // ER!
                                    if (type.equals("ER")) {
                                        Message Msg_RIEN = handlerRx.obtainMessage();
                                        Bundle bundleRIEN = new Bundle();
                                        bundleRIEN.putString(EvtBlueDAG.csEvtDAG_NonDAG.toString(), "NoData");
                                        Msg_RIEN.setData(bundleRIEN);
                                        handlerRx.sendMessage(Msg_RIEN);
                                    } else {
                                        StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    }
                                }
                            }
                            break;
                        }
                        case csEvtTimout: {
                            if (nNbTryReconnecte <= nNbTryReconnect) {
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_ATT_Timer_TryReconnect;
                                // Evènement vers application
                                Message Msg_out = handlerRx.obtainMessage();
                                Bundle bundleRIEN = new Bundle();
                                bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_TryReConnect.toString(), "NoData");
                                Msg_out.setData(bundleRIEN);
                                handlerRx.sendMessage(Msg_out);
                                StartTimout(100);
                            } else {
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                CloseBlueDAG();
                                // Evènement vers application
                                Message Msg_exit = handlerRx.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString(EvtBlueDAG.csEvtCOM_RECONNECT_ERROR_BlueDAG.toString(), "NoData");
                                Msg_exit.setData(bundle);
                                handlerRx.sendMessage(Msg_exit);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                // Makes one connection attempt per timeout. ConnectBlueDAG runs with the read mode
                // saved by TryReconnect, and the counter is raised after the call, so the first
                // attempt passes the check with count 0.
                case csTTE_BlueDAG_ATT_Timer_TryReconnect: {
                    switch (entree) {
                        case csEvtTimout: {
                            if (nNbTryReconnecte <= nNbTryReconnect) {
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                // TTE is set to rest first because ConnectBlueDAG sets no TTE
                                // state in read mode; a read-mode connect leaves TTE at rest and
                                // starts polling in TTEDetect.
                                ConnectBlueDAG(gbReconnecte);
                                nNbTryReconnecte++;
                            } else{

                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                CloseBlueDAG();
                                // Evènement vers application
                                Message Msg_exit = handlerRx.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString(EvtBlueDAG.csEvtCOM_RECONNECT_ERROR_BlueDAG.toString(), "NoData");
                                Msg_exit.setData(bundle);
                                handlerRx.sendMessage(Msg_exit);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                // Handles V= like csTTE_BlueDAG_ATT_VERSION, but goes to the archive count for
                // both models without reading the encoding bytes, and also reports ER.
                case csTTE_BlueDAG_ATT_VERSION_INIT:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals("V=")) {
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_ATT_NbArchive;
                                sVersion = tabRxBlueDAG.get(0);

                                // The model is chosen from the last two characters of the version
                                // field: "40" selects the UHF bounds and coefficient, anything
                                // else the HF ones. The field must have at least two characters.
                                if (Right(tabRxBlueDAG.get(0), 2).equals("40")) {
                                    nModelBlueDAG = cstModelBlueDAGUHF;
                                    rPMax = cstPourcentMaxUHF;
                                    rPMin = cstPourcentMinUHF;
                                    rTMax = cstTensionMaxUHF;
                                    rTMin = cstTensionMinUHF;
                                    rCoefADCHF = cstCoefADCUHF;
                                } else {
                                    nModelBlueDAG = cstModelBlueDAGHF;
                                    rPMax = cstPourcentMaxHF;
                                    rPMin = cstPourcentMinHF;
                                    rTMax = cstTensionMaxHF;
                                    rTMin = cstTensionMinHF;
                                    rCoefADCHF = cstCoefADCHF;
                                }
                                // Slope and offset of the line through (rTMin, rPMin) and (rTMax,
                                // rPMax). For HF, rA = 85/600 ≈ 0.1417 and rB = 5 - 3100 × rA ≈
                                // -434.2.
                                rA = (rPMax - rPMin) / (rTMax - rTMin);
                                rB = (rPMin - (rTMin * ((rPMax - rPMin) / (rTMax - rTMin))));
                                // Field 1 holds the raw reading; it is scaled, mapped onto the
                                // percentage line, rounded to one place, then clamped to 0..100.
                                // HF example: 400 × 8.3 = 3320, and (3320 - 3100) × 85/600 + 5 ≈
                                // 36.17, rounded to 36.2.
                                rBatteryLevel = round(Float.parseFloat(tabRxBlueDAG.get(1)) * rCoefADCHF * rA + rB, 1);
                                rBatteryLevel = Math.min(rBatteryLevel, (float) 100.0);
                                rBatteryLevel = Math.max(rBatteryLevel, (float) 0.0);
                                // Fields 2, 3 and 4 are parsed as hex into nNbArchive, nPTArchive
                                // and nNbArchiveMAX. A missing field throws
                                // IndexOutOfBoundsException and a non-hex field throws
                                // NumberFormatException.
                                nNbArchive = Integer.parseInt(tabRxBlueDAG.get(2), 16);
                                nPTArchive = Integer.parseInt(tabRxBlueDAG.get(3), 16);
                                nNbArchiveMAX = Integer.parseInt(tabRxBlueDAG.get(4), 16);
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_ATT_NbArchive;
                                nNb_EssaiTX = 3;
                                SendBlueDAG("xa");
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??")) {
                                        SendBlueDAGAgain();
                                    } else {
                                        // ER!
                                        if (type.equals("ER")) {
                                            Message Msg_RIEN = handlerRx.obtainMessage();
                                            Bundle bundleRIEN = new Bundle();
                                            bundleRIEN.putString(EvtBlueDAG.csEvtDAG_NonDAG.toString(), "NoData");
                                            Msg_RIEN.setData(bundleRIEN);
                                            handlerRx.sendMessage(Msg_RIEN);
                                        }
                                    }
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case csTTE_BlueDAG_ATT_VERSION:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals("V=")) {
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_ATT_NbArchive;
                                sVersion = tabRxBlueDAG.get(0);

                                // The result is kept in a local because it decides the next
                                // command as well as the scaling.
                                boolean bUHF = Right(tabRxBlueDAG.get(0), 2).equals("40");
                                if (bUHF) {
                                    nModelBlueDAG = cstModelBlueDAGUHF;
                                    rPMax = cstPourcentMaxUHF;
                                    rPMin = cstPourcentMinUHF;
                                    rTMax = cstTensionMaxUHF;
                                    rTMin = cstTensionMinUHF;
                                    rCoefADCHF = cstCoefADCUHF;
                                } else {
                                    nModelBlueDAG = cstModelBlueDAGHF;
                                    rPMax = cstPourcentMaxHF;
                                    rPMin = cstPourcentMinHF;
                                    rTMax = cstTensionMaxHF;
                                    rTMin = cstTensionMinHF;
                                    rCoefADCHF = cstCoefADCHF;
                                }
                                rA = (rPMax - rPMin) / (rTMax - rTMin);
                                rB = (rPMin - (rTMin * ((rPMax - rPMin) / (rTMax - rTMin))));
                                // UHF example: rA = 85/900 ≈ 0.0944, and a reading of 500 gives
                                // 500 × 7.512 = 3756, then (3756 - 3100) × 85/900 + 5 ≈ 66.96,
                                // rounded to 67.0.
                                rBatteryLevel = round(Float.parseFloat(tabRxBlueDAG.get(1)) * rCoefADCHF * rA + rB, 1);
                                rBatteryLevel = Math.min(rBatteryLevel, (float) 100.0);
                                rBatteryLevel = Math.max(rBatteryLevel, (float) 0.0);
                                nNbArchive = Integer.parseInt(tabRxBlueDAG.get(2), 16);
                                nPTArchive = Integer.parseInt(tabRxBlueDAG.get(3), 16);
                                nNbArchiveMAX = Integer.parseInt(tabRxBlueDAG.get(4), 16);
                                // UHF reads the encoding bytes at RI0026, RI0027 and RI0028 to
                                // RI002C before asking for the archive count; HF asks for the
                                // count at once. Both paths reach csTTE_BlueDAG_ATT_NbArchive.
                                if (bUHF) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_ATT_TypeEncodage;
                                    nNb_EssaiTX = 3;
                                    // Lecture du type encodage
                                    SendBlueDAG("RI0026");
                                } else {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_ATT_NbArchive;
                                    nNb_EssaiTX = 3;
                                    SendBlueDAG("xa");
                                }
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??")) {
                                        SendBlueDAGAgain();
                                    }
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // The XA reply gives the archive count. The indices are then placed just before
                // the pointer, the application is told, and the archive at the pointer is
                // requested.
                case csTTE_BlueDAG_ATT_NbArchive:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals("XA")) {
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_ATT_0B_E2END;
                                // Example: pointer 1A from the V= reply is 26, so EnCours and
                                // Precedente become 25 and the request is sent as 0B26, in
                                // decimal.
                                nNbArchive = Integer.parseInt(tabRxBlueDAG.get(0), 16);
                                nNumArchive_EnCours = nPTArchive - 1;
                                nNumArchive_Precedente = nPTArchive - 1;
                                // Evènement vers application
                                Message Msg_out = handlerRx.obtainMessage();
                                Bundle bundleRIEN = new Bundle();
                                bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_OK_BlueDAG.toString(), "NoData");
                                Msg_out.setData(bundleRIEN);
                                handlerRx.sendMessage(Msg_out);
                                nNb_EssaiTX = 3;
                                SendBlueDAG("0B" + String.format("%d", nPTArchive));
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??")) {
                                        SendBlueDAGAgain();
                                    }
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Waits for an E2 frame whose first field is END. Nothing is sent when it arrives;
                // only the state changes, so that the next V= frame is handled.
                case csTTE_BlueDAG_ATT_0B_E2END:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals("E2")) {
                                if (tabRxBlueDAG.get(0).equals("END")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_ATT_0B_VBAT;
                                }
                            } else {
                                if (type.equals("??")) {
                                    SendBlueDAGAgain();
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Final start-up step: stores the V= values, returns to rest, starts polling and
                // clock updates, and sets the device clock.
                case csTTE_BlueDAG_ATT_0B_VBAT:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals("V=")) {
                                // Calcul niveau de batterie
                                rBatteryLevel = round(Float.parseFloat(tabRxBlueDAG.get(1)) * rCoefADCHF * rA + rB, 1);
                                rBatteryLevel = Math.min(100, rBatteryLevel);
                                rBatteryLevel = Math.max(0, rBatteryLevel);
                                nNbArchive = Integer.parseInt(tabRxBlueDAG.get(2), 16);
                                nPTArchive = Integer.parseInt(tabRxBlueDAG.get(3), 16);
                                nNbArchiveMAX = Integer.parseInt(tabRxBlueDAG.get(4), 16);
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                // StartTimoutRead only posts a message, so the read timer is
                                // started after SetTime's StopTimoutREAD below has run, and
                                // polling still runs. The posted start also moves TTEDetect to
                                // csTTE_BlueDAG_DETECT_ATT_TIMOUT.
                                StartTimoutRead(nIntervalRead);
                                StartTimoutMAJ_Time(nIntervalMAJ_Time);
                                /// Initialise Date/Heure
                                SetTime();
                            } else {
                                if (type.equals("??")) {
                                    SendBlueDAGAgain();
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }

                    break;
                }
                // Reply to GetBatterieLevel: the same values as at start-up are refreshed, but no
                // timer is started and the clock is not set.
                case csTTE_BlueDAG_ATT_VBAT:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals("V=")) {
                                // Calcul niveau de batterie
                                rBatteryLevel = round(Float.parseFloat(tabRxBlueDAG.get(1)) * rCoefADCHF * rA + rB, 1);
                                rBatteryLevel = Math.min(100, rBatteryLevel);
                                rBatteryLevel = Math.max(0, rBatteryLevel);
                                nNbArchive = Integer.parseInt(tabRxBlueDAG.get(2), 16);
                                nPTArchive = Integer.parseInt(tabRxBlueDAG.get(3), 16);
                                nNbArchiveMAX = Integer.parseInt(tabRxBlueDAG.get(4), 16);
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                // Evènement vers application
                                Message Msg_out = handlerRx.obtainMessage();
                                Bundle bundleRIEN = new Bundle();
                                bundleRIEN.putString(EvtBlueDAG.csEvtData_OK.toString(), "NoData");
                                Msg_out.setData(bundleRIEN);
                                handlerRx.sendMessage(Msg_out);
                            } else {
                                if (type.equals("??")) {
                                    SendBlueDAGAgain();
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Compares the type with the whole remembered command, not its first two
                // characters, so only a two-character command can be acknowledged here. A match
                // reports csEvtCMD_STOP_OK.
                case csATT_SO:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals(MemoCMDBlueDAG)) {
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                // Evènement vers application
                                Message Msg_out = handlerRx.obtainMessage();
                                Bundle bundleRIEN = new Bundle();
                                bundleRIEN.putString(EvtBlueDAG.csEvtCMD_STOP_OK.toString(), "NoData");
                                Msg_out.setData(bundleRIEN);
                                handlerRx.sendMessage(Msg_out);
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??")) {
                                        SendBlueDAGAgain();
                                    } else {
                                        // ER!
                                        if (type.equals("ER")) {
                                            Message Msg_RIEN = handlerRx.obtainMessage();
                                            Bundle bundleRIEN = new Bundle();
                                            bundleRIEN.putString(EvtBlueDAG.csEvtDAG_NonDAG.toString(), "NoData");
                                            Msg_RIEN.setData(bundleRIEN);
                                            handlerRx.sendMessage(Msg_RIEN);
                                        }
                                    }
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Any reply whose type matches the first two characters of the command, TX for
                // SendTX, reports csEvtCMD_OK and ends the exchange.
                case csATT_TX:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals(MemoCMDBlueDAG.substring(0, 2))) {
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                // Evènement vers application
                                Message Msg_out = handlerRx.obtainMessage();
                                Bundle bundleRIEN = new Bundle();
                                bundleRIEN.putString(EvtBlueDAG.csEvtCMD_OK.toString(), "NoData");
                                Msg_out.setData(bundleRIEN);
                                handlerRx.sendMessage(Msg_out);
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(),"NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??")) {
                                        SendBlueDAGAgain();
                                    } else {
                                        // ER!
                                        if (type.equals("ER")) {
                                            Message Msg_RIEN = handlerRx.obtainMessage();
                                            Bundle bundleRIEN = new Bundle();
                                            bundleRIEN.putString(EvtBlueDAG.csEvtDAG_NonDAG.toString(),"NoData");
                                            Msg_RIEN.setData(bundleRIEN);
                                            handlerRx.sendMessage(Msg_RIEN);
                                        }
                                    }
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // First step of Read_SN: the SO echo leads to TX4, with a new retry count of 3.
                case csREAD_SN_ATT_SO:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals(MemoCMDBlueDAG.substring(0, 2))) {
                                StateTTEBlueDAG = TTEBlueDAGState.csREAD_SN_ATT_TX;
                                nNb_EssaiTX = 3;
                                SendBlueDAG("TX4");
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(),"NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??")) {
                                        SendBlueDAGAgain();
                                    } else {
                                        // ER!
                                        if (type.equals("ER")) {
                                            Message Msg_RIEN = handlerRx.obtainMessage();
                                            Bundle bundleRIEN = new Bundle();
                                            bundleRIEN.putString(EvtBlueDAG.csEvtDAG_NonDAG.toString(),"NoData");
                                            Msg_RIEN.setData(bundleRIEN);
                                            handlerRx.sendMessage(Msg_RIEN);
                                        }
                                    }
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Second step: the TX echo leads to OR.
                case csREAD_SN_ATT_TX:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals(MemoCMDBlueDAG.substring(0, 2))) {
                                StateTTEBlueDAG = TTEBlueDAGState.csREAD_SN_ATT_UR;
                                nNb_EssaiTX = 3;
                                SendBlueDAG("OR");
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(),"NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??")) {
                                        SendBlueDAGAgain();
                                    } else {
                                        // ER!
                                        if (type.equals("ER")) {
                                            Message Msg_RIEN = handlerRx.obtainMessage();
                                            Bundle bundleRIEN = new Bundle();
                                            bundleRIEN.putString(EvtBlueDAG.csEvtDAG_NonDAG.toString(),"NoData");
                                            Msg_RIEN.setData(bundleRIEN);
                                            handlerRx.sendMessage(Msg_RIEN);
                                        }
                                    }
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // The OR echo tells the application the read is running and arms the SN timeout
                // when one is set. The 5 s timeout armed by sending OR was cancelled when this
                // frame arrived, so with nTimoutLectureSN at 0 no timeout follows.
                case csREAD_SN_ATT_UR:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals(MemoCMDBlueDAG.substring(0, 2))) {
                                // Evènement vers application
                                Message Msg_out = handlerRx.obtainMessage();
                                Bundle bundleRIEN = new Bundle();
                                bundleRIEN.putString(EvtBlueDAG.csEvtCMD_READSN_OK.toString(),"NoData");
                                Msg_out.setData(bundleRIEN);
                                handlerRx.sendMessage(Msg_out);
                                StateTTEBlueDAG = TTEBlueDAGState.csREAD_SN_ATT_SN;
                                if (nTimoutLectureSN > 0) StartTimout(nTimoutLectureSN);
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(),"NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??")) {
                                        SendBlueDAGAgain();
                                    } else {
                                        // ER!
                                        if (type.equals("ER")) {
                                            Message Msg_RIEN = handlerRx.obtainMessage();
                                            Bundle bundleRIEN = new Bundle();
                                            bundleRIEN.putString(EvtBlueDAG.csEvtDAG_NonDAG.toString(),"NoData");
                                            Msg_RIEN.setData(bundleRIEN);
                                            handlerRx.sendMessage(Msg_RIEN);
                                        }
                                    }
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case csREAD_SN_ATT_SN:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            // The serial number is stored and sent to the application, but the
                            // state stays csREAD_SN_ATT_SN. Each further SN frame repeats this
                            // step.
                            if (type.equals("SN")) {
                                sSN = tabRxBlueDAG.get(0);
                                // Evènement vers application
                                Message Msg_RIEN = handlerRx.obtainMessage();
                                Bundle bundleRIEN = new Bundle();
                                bundleRIEN.putString(EvtBlueDAG.csEvtSN_OK.toString(),sSN);
                                Msg_RIEN.setData(bundleRIEN);
                                handlerRx.sendMessage(Msg_RIEN);
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(),"NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??")) {
                                        SendBlueDAGAgain();
                                    } else {
                                        // ER!
                                        if (type.equals("ER")) {
                                            Message Msg_RIEN = handlerRx.obtainMessage();
                                            Bundle bundleRIEN = new Bundle();
                                            bundleRIEN.putString(EvtBlueDAG.csEvtDAG_NonDAG.toString(),"NoData");
                                            Msg_RIEN.setData(bundleRIEN);
                                            handlerRx.sendMessage(Msg_RIEN);
                                        }
                                    }
                                }
                            }
                            break;
                        // This fires only if no event at all arrived since OR was acknowledged,
                        // because each event cancels the armed timeout. The machine returns to
                        // rest and reports csEvtSN_Timout.
                        case csEvtTimout:
                            StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                            // Evènement vers application
                            Message Msg_RIEN = handlerRx.obtainMessage();
                            Bundle bundleRIEN = new Bundle();
                            bundleRIEN.putString(EvtBlueDAG.csEvtSN_Timout.toString(),"NoData");
                            Msg_RIEN.setData(bundleRIEN);
                            handlerRx.sendMessage(Msg_RIEN);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // The SO echo leads to TX5. This state is also entered again from
                // csREAD_DATA_ATT_00 when a 00 frame has the wrong field count, which restarts the
                // whole block sequence.
                case csREAD_DATA_ATT_SO:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals(MemoCMDBlueDAG.substring(0, 2))) {
                                StateTTEBlueDAG = TTEBlueDAGState.csREAD_DATA_ATT_TX;
                                nNb_EssaiTX = 3;
                                SendBlueDAG("TX5");
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(),"NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??")) {
                                        SendBlueDAGAgain();
                                    } else {
                                        if (type.equals("SN")) {
                                        }
                                    }
                                    if (type.equals("00")) {
                                    }
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // The TX echo resets the block number to nBloc_Start, clears the gathered data and
                // sends the first BK with the block number in decimal, for example BK4.
                case csREAD_DATA_ATT_TX:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals(MemoCMDBlueDAG.substring(0, 2))) {
                                // Evènement vers application
                                Message Msg_out = handlerRx.obtainMessage();
                                Bundle bundleRIEN = new Bundle();
                                bundleRIEN.putString(EvtBlueDAG.csEvtCMD_READDATA_OK.toString(),"NoData");
                                Msg_out.setData(bundleRIEN);
                                handlerRx.sendMessage(Msg_out);
                                StateTTEBlueDAG = TTEBlueDAGState.csREAD_DATA_ATT_BK;
                                nNb_EssaiTX = 3;
                                nBloc_en_Cour = nBloc_Start;
                                tabBloc_Data.clear();
                                SendBlueDAG("BK" + String.format("%d", nBloc_en_Cour));
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(),"NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??")) {
                                        SendBlueDAGAgain();
                                    }
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // The BK echo leads to OR, for the first block and for each block after it.
                case csREAD_DATA_ATT_BK:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals(MemoCMDBlueDAG.substring(0, 2))) {
                                StateTTEBlueDAG = TTEBlueDAGState.csREAD_DATA_ATT_UR;
                                nNb_EssaiTX = 3;
                                SendBlueDAG("OR");
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??")) {
                                        SendBlueDAGAgain();
                                    }
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // The OR echo arms the SN timeout when one is set. Unlike Read_SN, nothing is
                // reported to the application at this step.
                case csREAD_DATA_ATT_UR:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals(MemoCMDBlueDAG.substring(0, 2))) {
                                StateTTEBlueDAG = TTEBlueDAGState.csREAD_DATA_ATT_SN;
                                if (nTimoutLectureSN > 0) StartTimout(nTimoutLectureSN);
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??")) {
                                        SendBlueDAGAgain();
                                    }
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // An SN frame is stored, and the state moves on to wait for the block's 00 frame.
                // A timeout reports csEvtSN_Timout and ends the read, leaving the blocks gathered
                // so far in tabBloc_Data.
                case csREAD_DATA_ATT_SN:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if(type.equals("SN")) {
                                sSN = tabRxBlueDAG.get(0);
                                StateTTEBlueDAG = TTEBlueDAGState.csREAD_DATA_ATT_00;
                            }
                            else {
                                if(type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(),"NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                }
                                else {
                                    if(type.equals("??"))
                                        SendBlueDAGAgain();
                                    else {
                                        // ER!
                                        if(type.equals("ER")) {
                                            // Evènement vers application
                                            Message Msg_RIEN = handlerRx.obtainMessage();
                                            Bundle bundleRIEN = new Bundle();
                                            bundleRIEN.putString(EvtBlueDAG.csEvtDAG_NonDAG.toString(),"NoData");
                                            Msg_RIEN.setData(bundleRIEN);
                                            handlerRx.sendMessage(Msg_RIEN);
                                        }
                                    }
                                }
                            }
                            break;
                        case csEvtTimout:
                            StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                            // Evènement vers application
                            Message Msg_RIEN = handlerRx.obtainMessage();
                            Bundle bundleRIEN = new Bundle();
                            bundleRIEN.putString(EvtBlueDAG.csEvtSN_Timout.toString(),"NoData");
                            Msg_RIEN.setData(bundleRIEN);
                            handlerRx.sendMessage(Msg_RIEN);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case csREAD_DATA_ATT_00:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals("00")) {
                                // Each 00 frame must hold exactly two fields, the second being the
                                // block data. Example with Read_Data(4, 2, t): the first frame
                                // stores block 4, the count drops to 1, and SO leads to BK5; the
                                // second stores block 5, the count drops to 0, and SO ends the
                                // read.
                                if (tabRxBlueDAG.size() == 2) {
                                    tabBloc_Data.add(tabRxBlueDAG.get(1));
                                    nBloc_en_Cour++;
                                    nNbloc_A_Lire--;
                                    if (nNbloc_A_Lire == 0) {
                                        StateTTEBlueDAG = TTEBlueDAGState.csREAD_DATA_ATT_SO_END;
                                        nNb_EssaiTX = 3;
                                        SendBlueDAG("SO");
                                    } else {
                                        nNb_EssaiTX = 3;
                                        StateTTEBlueDAG = TTEBlueDAGState.csREAD_DATA_ATT_SO_NEXT;
                                        nNb_EssaiTX = 3;
                                        SendBlueDAG("SO");
                                    }
                                } else {
                                    // Any other field count restarts from SO. csREAD_DATA_ATT_TX
                                    // then resets the block number and clears tabBloc_Data, so
                                    // blocks already read are read again.
                                    StateTTEBlueDAG = TTEBlueDAGState.csREAD_DATA_ATT_SO;
                                    nNb_EssaiTX = 3;
                                    SendBlueDAG("SO");
                                }
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??")) {
                                        SendBlueDAGAgain();
                                    }
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // The SO echo sends BK for the next block and loops back through
                // csREAD_DATA_ATT_BK. nNb_EssaiTX is not reset here and keeps what the SO send
                // left.
                case csREAD_DATA_ATT_SO_NEXT:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals(MemoCMDBlueDAG.substring(0, 2))) {
                                StateTTEBlueDAG = TTEBlueDAGState.csREAD_DATA_ATT_BK;
                                SendBlueDAG("BK" + String.format("%d", nBloc_en_Cour));
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??")) {
                                        SendBlueDAGAgain();
                                    } else {
                                        if (type.equals("SN")) {
                                        }
                                    }
                                    if (type.equals("00")) {
                                    }
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // The final SO echo ends the read at rest and reports csEvtData_OK; the blocks are
                // in tabBloc_Data, in the order read.
                case csREAD_DATA_ATT_SO_END:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals(MemoCMDBlueDAG.substring(0, 2))) {
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                // Evènement vers application
                                Message Msg_RIEN = handlerRx.obtainMessage();
                                Bundle bundleRIEN = new Bundle();
                                bundleRIEN.putString(EvtBlueDAG.csEvtData_OK.toString(), "NoData");
                                Msg_RIEN.setData(bundleRIEN);
                                handlerRx.sendMessage(Msg_RIEN);
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??")) {
                                        SendBlueDAGAgain();
                                    } else {
                                        if (type.equals("SN")) {
                                        }
                                    }
                                    if (type.equals("00")) {
                                    }
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Write chain: the SO echo leads to TX5, then WD with the stored block and data,
                // then SN and 00 checks.
                case csWRITE_DATA_ATT_SO:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals(MemoCMDBlueDAG.substring(0, 2))) {
                                StateTTEBlueDAG = TTEBlueDAGState.csWRITE_DATA_ATT_TX;
                                nNb_EssaiTX = 3;
                                SendBlueDAG("TX5");
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??")) {
                                        SendBlueDAGAgain();
                                    } else {
                                        if (type.equals("SN")) {
                                        }
                                    }
                                    if (type.equals("00")) {
                                    }
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // The TX echo sends WD followed by sBlocToWrite and sDataToWrite as stored, then
                // waits for the SN frame.
                case csWRITE_DATA_ATT_TX:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals(MemoCMDBlueDAG.substring(0, 2))) {
                                StateTTEBlueDAG = TTEBlueDAGState.csWRITE_DATA_ATT_SN;
                                nNb_EssaiTX = 3;
                                SendBlueDAG("WD" + sBlocToWrite + sDataToWrite);
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??")) {
                                        SendBlueDAGAgain();
                                    } else {
                                        if (type.equals("SN")) {
                                        }
                                    }
                                    if (type.equals("00")) {
                                    }
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case csWRITE_DATA_ATT_SN:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            // An SN frame equal to one of these three fixed values reports
                            // csEvtWriteData_KO while the state stays, so further SN frames are
                            // checked again. Any other value is kept in sSN, and the next 00 frame
                            // is checked.
                            if (type.equals("SN")) {
                                if ((tabRxBlueDAG.get(0).equals("0000000000000001")) || (tabRxBlueDAG.get(0).equals("0000000000000002")) || (tabRxBlueDAG.get(0).equals("0000000000000003"))) {
                                    // Evènement vers application
                                    Message Msg_out = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtWriteData_KO.toString(), "NoData");
                                    Msg_out.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_out);
                                } else {
                                    StateTTEBlueDAG = TTEBlueDAGState.csWRITE_DATA_ATT_00;
                                    sSN = tabRxBlueDAG.get(0);
                                }
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??")) {
                                        SendBlueDAGAgain();
                                    } else {
                                        // ER!
                                        if (type.equals("ER")) {
                                            // Evènement vers application
                                            Message Msg_RIEN = handlerRx.obtainMessage();
                                            Bundle bundleRIEN = new Bundle();
                                            bundleRIEN.putString(EvtBlueDAG.csEvtDAG_NonDAG.toString(), "NoData");
                                            Msg_RIEN.setData(bundleRIEN);
                                            handlerRx.sendMessage(Msg_RIEN);
                                        }
                                    }
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case csWRITE_DATA_ATT_00:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals("00")) {
                                // The 00 frame needs two fields, and the second must equal the
                                // data written. A mismatch goes back to waiting for SN without
                                // sending anything; a match returns to rest with
                                // csEvtWriteData_OK.
                                if (!tabRxBlueDAG.get(1).equals(sDataToWrite))
                                    StateTTEBlueDAG = TTEBlueDAGState.csWRITE_DATA_ATT_SN;
                                else {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_out = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtWriteData_OK.toString(), "NoData");
                                    Msg_out.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_out);
                                }
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??")) {
                                        SendBlueDAGAgain();
                                    }
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Same chain as the WRITE_DATA states, with WC sent in place of WD.
                case csWRITE_DATA_CRC_ATT_SO:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals(MemoCMDBlueDAG.substring(0, 2))) {
                                StateTTEBlueDAG = TTEBlueDAGState.csWRITE_DATA_CRC_ATT_TX;
                                nNb_EssaiTX = 3;
                                SendBlueDAG("TX5");
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??")) {
                                        SendBlueDAGAgain();
                                    } else {
                                        if (type.equals("SN")) {
                                        }
                                    }
                                    if (type.equals("00")) {
                                    }
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case csWRITE_DATA_CRC_ATT_TX:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            // The TX echo sends WC followed by sBlocToWrite and sDataToWrite, then
                            // waits for the SN frame.
                            if (type.equals(MemoCMDBlueDAG.substring(0, 2))) {
                                StateTTEBlueDAG = TTEBlueDAGState.csWRITE_DATA_CRC_ATT_SN;
                                nNb_EssaiTX = 3;
                                SendBlueDAG("WC" + sBlocToWrite + sDataToWrite);
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??")) {
                                        SendBlueDAGAgain();
                                    } else {
                                        if (type.equals("SN")) {
                                        }
                                    }
                                    if (type.equals("00")) {
                                    }
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case csWRITE_DATA_CRC_ATT_SN:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals("SN")) {
                                // The SN check is the same as on the WD path: the three fixed
                                // values report csEvtWriteData_KO, and any other value is kept and
                                // leads to the 00 check.
                                if ((tabRxBlueDAG.get(0).equals("0000000000000001")) || (tabRxBlueDAG.get(0).equals("0000000000000002")) || (tabRxBlueDAG.get(0).equals("0000000000000003"))) {
                                    // Evènement vers application
                                    Message Msg_out = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtWriteData_KO.toString(), "NoData");
                                    Msg_out.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_out);
                                } else {
                                    StateTTEBlueDAG = TTEBlueDAGState.csWRITE_DATA_CRC_ATT_00;
                                    sSN = tabRxBlueDAG.get(0);
                                }
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??")) {
                                        SendBlueDAGAgain();
                                    } else {
                                        // ER!
                                        if (type.equals("ER")) {
                                            // Evènement vers application
                                            Message Msg_RIEN = handlerRx.obtainMessage();
                                            Bundle bundleRIEN = new Bundle();
                                            bundleRIEN.putString(EvtBlueDAG.csEvtDAG_NonDAG.toString(), "NoData");
                                            Msg_RIEN.setData(bundleRIEN);
                                            handlerRx.sendMessage(Msg_RIEN);
                                        }
                                    }
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case csWRITE_DATA_CRC_ATT_00:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals("00")) {
                                // A match with the written data returns to rest with
                                // csEvtWriteData_OK; a mismatch waits for another SN frame without
                                // resending.
                                if (!tabRxBlueDAG.get(1).equals(sDataToWrite))
                                    StateTTEBlueDAG = TTEBlueDAGState.csWRITE_DATA_CRC_ATT_SN;
                                else {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_out = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtWriteData_OK.toString(), "NoData");
                                    Msg_out.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_out);
                                }
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??")) {
                                        SendBlueDAGAgain();
                                    }
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case csTTE_BlueDAG_ATT_TypeEncodage:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals("DI")) {
                                // Reply to RI0026. The second field's last character becomes
                                // nTypeEncodage and its first becomes nFormatEncodage, both read
                                // as decimal. Example: field 21 gives type 1 and format 2.
                                nTypeEncodage = Integer.parseInt(Right(tabRxBlueDAG.get(1), 1));
                                nFormatEncodage = Integer.parseInt(Left(tabRxBlueDAG.get(1), 1));
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_ATT_OffsetEncodage;
                                nNb_EssaiTX = 3;
                                // Lecture de l'offset pour l'encodage
                                SendBlueDAG("RI0027");
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??")) {
                                        SendBlueDAGAgain();
                                    }
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case csTTE_BlueDAG_ATT_OffsetEncodage:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals("DI")) {
                                // The second field is parsed as hex. The mask read then starts at
                                // address 40, sent as RI0028, with sMaskEncodage emptied first.
                                nOffsetEncodage = Integer.parseInt(tabRxBlueDAG.get(1), 16);
                                // Lecture du masque d'encodage
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_ATT_MaskEncodage;
                                nNb_EssaiTX = 3;
                                sMaskEncodage = "";
                                nAdrDumpEncour = cstMaskEncodageStartAdd;
                                SendBlueDAG("RI" + String.format("%04X", nAdrDumpEncour & 0xFFFFF));
                            } else{
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else{

                                    if (type.equals("??"))
                                        SendBlueDAGAgain();
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case csTTE_BlueDAG_ATT_MaskEncodage:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals("DI")) {
                                // Each reply is appended, then the address is advanced before
                                // the bound check. Starting at 0x0028, the replies for 0x0028 to
                                // 0x002C are appended to sMaskEncodage (five fields). The reply
                                // for 0x002C moves the counter to 0x002D, which ends the loop.
                                sMaskEncodage =sMaskEncodage + tabRxBlueDAG.get(1) ;
                                nAdrDumpEncour++;
                                if (nAdrDumpEncour <= cstMaskEncodageEndAdd) {

                                    nNb_EssaiTX = 3;
                                    SendBlueDAG("RI" + String.format("%04X", nAdrDumpEncour & 0xFFFFF));
                                } else {
                                    // After the last mask byte, UHF joins the HF path at the
                                    // archive count request.
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_ATT_NbArchive;
                                    nNb_EssaiTX = 3;
                                    SendBlueDAG("xa");
                                }
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??"))
                                        SendBlueDAGAgain();
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case csGET_ARCHIVE_ATT:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            // The XA reply reports csEvtData_OK first and then stores the first
                            // field, read as hex, in nNbArchive. The application handles the
                            // message later, so it finds nNbArchive already updated.
                            if (type.equals("XA")) {
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                // Evènement vers application
                                Message Msg_out = handlerRx.obtainMessage();
                                Bundle bundleRIEN = new Bundle();
                                bundleRIEN.putString(EvtBlueDAG.csEvtData_OK.toString(), "NoData");
                                Msg_out.setData(bundleRIEN);
                                handlerRx.sendMessage(Msg_out);
                                nNbArchive = Integer.parseInt(tabRxBlueDAG.get(0), 16);
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??"))
                                        SendBlueDAGAgain();
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case csERASE_ATT:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals("XA")) {
                                // Success needs the XA count to be 0. EnCours and Precedente go to
                                // -1, so the next archive TTEDetect expects is -1 + 1 = 0.
                                if (Integer.parseInt(tabRxBlueDAG.get(0), 16) == 0) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    nNbArchive = 0;
                                    nNumArchive_EnCours = -1;
                                    nNumArchive_Precedente = -1;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtData_OK.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    // A non-zero count leaves the counters as they were and
                                    // reports csEvtCMD_KO.
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtCMD_KO.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                }
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??"))
                                        SendBlueDAGAgain();
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case csVIBE_ATT_RM1:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            // The RM echo leads to A1 with a fresh retry count.
                            if (type.equals("RM")) {
                                StateTTEBlueDAG = TTEBlueDAGState.csVIBE_ATT;
                                nNb_EssaiTX = 3;
                                SendBlueDAG("A1");
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??"))
                                        SendBlueDAGAgain();
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case csVIBE_ATT:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            // The A1 echo completes the vibrate command and returns to rest.
                            if (type.equals("A1")) {
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                // Evènement vers application
                                Message Msg_out = handlerRx.obtainMessage();
                                Bundle bundleRIEN = new Bundle();
                                bundleRIEN.putString(EvtBlueDAG.csEvtData_OK.toString(), "NoData");
                                Msg_out.setData(bundleRIEN);
                                handlerRx.sendMessage(Msg_out);
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??"))
                                        SendBlueDAGAgain();
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case csSET_TIME_ATT:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            // The SH command is acknowledged by a GT frame. Only the read timer is
                            // restarted here, since SetTime did not stop the clock timer.
                            if (type.equals("GT")) {
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                // Evènement vers application
                                Message Msg_out = handlerRx.obtainMessage();
                                Bundle bundleRIEN = new Bundle();
                                bundleRIEN.putString(EvtBlueDAG.csEvtSetTime_OK.toString(), "NoData");
                                Msg_out.setData(bundleRIEN);
                                handlerRx.sendMessage(Msg_out);
                                // Retour Tableau de Bord
                                StartTimoutRead(nIntervalRead);
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??"))
                                        SendBlueDAGAgain();
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case csSEND_TRAME_ATT:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            // Any reply other than #0 or ?? counts as success: it reports
                            // csEvtData_OK and restarts both timers.
                            if (type.equals("#0")) {
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                // Evènement vers application
                                Message Msg_RIEN = handlerRx.obtainMessage();
                                Bundle bundleRIEN = new Bundle();
                                bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                Msg_RIEN.setData(bundleRIEN);
                                handlerRx.sendMessage(Msg_RIEN);
                            } else {
                                if (type.equals("??"))
                                    SendBlueDAGAgain();
                                else {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_out = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtData_OK.toString(), "NoData");
                                    Msg_out.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_out);
                                    StartTimoutRead(nIntervalRead);
                                    StartTimoutMAJ_Time(nIntervalMAJ_Time);
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case csGET_DUMP_ATT:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            // The address is raised before the bound check. With a limit M, the
                            // addresses 0 to M are requested and the values for 0 to M-1 are kept;
                            // the reply for M ends the read. The kept value is the third field,
                            // read as hex.
                            if (type.equals("DI")) {
                                StateTTEBlueDAG = TTEBlueDAGState.csGET_DUMP_ATT;
                                nAdrDumpEncour++;

                                if (nAdrDumpEncour <= cstBlueDAG.cstMaxAdrDUMPBlueDAG.toInt() ) {
                                    tabDumpBlueDAG.add(Integer.parseInt(tabRxBlueDAG.get(2), 16));

                                    nNb_EssaiTX = 3;
                                    SendBlueDAG("RI" + String.format("%04X", nAdrDumpEncour & 0xFFFFF));
                                } else {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_out = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtDump_OK_BlueDAG.toString(), "NoData");
                                    Msg_out.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_out);
                                    // Retour Tableau de Bord
                                    StartTimoutRead(nIntervalRead);
                                    // Retour Date/Heure
                                    StartTimoutMAJ_Time(nIntervalMAJ_Time);
                                }
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??"))
                                        SendBlueDAGAgain();
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case csWRITE_FRAM_ATT:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals("DI")) {
                                // The write counts only when the DI reply echoes both the address
                                // and the data sent. The third field, read as hex, then replaces
                                // the dump entry at that address. tabDumpBlueDAG must already hold
                                // that index, as after GetDump, or set throws.
                                if (sAdresseToWrite.equals(tabRxBlueDAG.get(0)) && sDataToWrite.equals(tabRxBlueDAG.get(1))) {
                                    tabDumpBlueDAG.set(Integer.parseInt(tabRxBlueDAG.get(0), 16), Integer.parseInt(tabRxBlueDAG.get(2), 16));
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_out = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtWriteData_OK.toString(), "NoData");
                                    Msg_out.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_out);
                                } else {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_out = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtWriteData_KO.toString(), "NoData");
                                    Msg_out.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_out);
                                }
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??"))
                                        SendBlueDAGAgain();
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case csGET_TIME_ATT:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            // The time field gets three zeros appended; the date field is kept
                            // unchanged.
                            if (type.equals("GT")) {
                                hTime = tabRxBlueDAG.get(0) + "000";
                                dDate = tabRxBlueDAG.get(1);
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                // Evènement vers application
                                Message Msg_out = handlerRx.obtainMessage();
                                Bundle bundleRIEN = new Bundle();
                                bundleRIEN.putString(EvtBlueDAG.csEvtData_OK.toString(), "NoData");
                                Msg_out.setData(bundleRIEN);
                                handlerRx.sendMessage(Msg_out);
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??"))
                                        SendBlueDAGAgain();
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case csVIBE_TIME_SV_ATT:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            // The SV echo leads to TV with nDureeVibreur in decimal.
                            if (type.equals("SV")) {
                                StateTTEBlueDAG = TTEBlueDAGState.csVIBE_TIME_ATT;
                                nNb_EssaiTX = 3;
                                SendBlueDAG("TV" + String.format("%d", nDureeVibreur));
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??"))
                                        SendBlueDAGAgain();
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }

                case csVIBE_TIME_ATT:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals("TV")) {
                                // The echoed value is compared as a decimal number: equal reports
                                // csEvtData_OK and different reports csEvtWriteData_KO. Both
                                // outcomes return to rest and restart polling and clock updates.
                                if (nDureeVibreur == Integer.parseInt(tabRxBlueDAG.get(0)))
                                {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtData_OK.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                }
                                else
                                {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtWriteData_KO.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                }
                                StartTimoutRead(nIntervalRead);
                                StartTimoutMAJ_Time(nIntervalMAJ_Time);
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??"))
                                        SendBlueDAGAgain();
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case csVIBE_FORCE_SV_ATT:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            // The SV echo leads to V1 with nForceVibreur in decimal.
                            if (type.equals("SV")) {
                                StateTTEBlueDAG = TTEBlueDAGState.csVIBE_FORCE_ATT;
                                nNb_EssaiTX = 3;
                                SendBlueDAG("V1" + String.format("%d", nForceVibreur));
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??"))
                                        SendBlueDAGAgain();
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case csVIBE_FORCE_ATT:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals("V1")) {
                                // Same comparison as for the vibrator time: equal reports
                                // csEvtData_OK, different csEvtWriteData_KO, and both restart the
                                // timers.
                                if (nForceVibreur == Integer.parseInt(tabRxBlueDAG.get(0)))
                                {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtData_OK.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                }
                                else
                                {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtWriteData_KO.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                }
                                StartTimoutRead(nIntervalRead);
                                StartTimoutMAJ_Time(nIntervalMAJ_Time);
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??"))
                                        SendBlueDAGAgain();
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case csVIBE_GET_FORCE_ATT:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals("V1")) {
                                // The first field, read as decimal, becomes nForceVibreur; a
                                // non-numeric field throws NumberFormatException.
                                nForceVibreur = Integer.parseInt(tabRxBlueDAG.get(0));
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                // Evènement vers application
                                Message Msg_RIEN = handlerRx.obtainMessage();
                                Bundle bundleRIEN = new Bundle();
                                bundleRIEN.putString(EvtBlueDAG.csEvtData_OK.toString(), "NoData");
                                Msg_RIEN.setData(bundleRIEN);
                                handlerRx.sendMessage(Msg_RIEN);
                                StartTimoutRead(nIntervalRead);
                                StartTimoutMAJ_Time(nIntervalMAJ_Time);
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??"))
                                        SendBlueDAGAgain();
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case csVIBE_GET_TIME_ATT:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals("TV")) {
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                // The first field, read as decimal, becomes nDureeVibreur before
                                // the application is told.
                                nDureeVibreur =  Integer.parseInt(tabRxBlueDAG.get(0));
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                // Evènement vers application
                                Message Msg_RIEN = handlerRx.obtainMessage();
                                Bundle bundleRIEN = new Bundle();
                                bundleRIEN.putString(EvtBlueDAG.csEvtData_OK.toString(), "NoData");
                                Msg_RIEN.setData(bundleRIEN);
                                handlerRx.sendMessage(Msg_RIEN);
                                StartTimoutRead(nIntervalRead);
                                StartTimoutMAJ_Time(nIntervalMAJ_Time);
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??"))
                                        SendBlueDAGAgain();
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case csBIP_TIME_SV_ATT:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            // The SV echo leads to TB with nDureeBIP in decimal.
                            if (type.equals("SV")) {
                                StateTTEBlueDAG = TTEBlueDAGState.csBIP_TIME_ATT;
                                nNb_EssaiTX = 3;
                                SendBlueDAG("TB" + String.format("%d", nDureeBIP));
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??"))
                                        SendBlueDAGAgain();
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case csBIP_TIME_ATT:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals("TB")) {
                                // Same comparison as for TV: equal reports csEvtData_OK, different
                                // csEvtWriteData_KO, and both restart the timers.
                                if (nDureeBIP == Integer.parseInt(tabRxBlueDAG.get(0)))
                                {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtData_OK.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                }
                                else
                                {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtWriteData_KO.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                }
                                StartTimoutRead(nIntervalRead);
                                StartTimoutMAJ_Time(nIntervalMAJ_Time);
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??"))
                                        SendBlueDAGAgain();
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case csBIP_GET_TIME_ATT:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals("TB")) {
                                // The first field, read as decimal, becomes nDureeBIP before the
                                // application is told.
                                nDureeBIP = Integer.parseInt(tabRxBlueDAG.get(0));
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                // Evènement vers application
                                Message Msg_RIEN = handlerRx.obtainMessage();
                                Bundle bundleRIEN = new Bundle();
                                bundleRIEN.putString(EvtBlueDAG.csEvtData_OK.toString(), "NoData");
                                Msg_RIEN.setData(bundleRIEN);
                                handlerRx.sendMessage(Msg_RIEN);
                                StartTimoutRead(nIntervalRead);
                                StartTimoutMAJ_Time(nIntervalMAJ_Time);
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??"))
                                        SendBlueDAGAgain();
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case csTTE_BlueDAG_ATT_SetFram:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals("DI")) {
                                // Each DI echo must match the address and entry just written. A
                                // match appends the value and writes the next entry until
                                // nIndexFram reaches nMaxIndexFram; at the end
                                // csEvtDump_OK_BlueDAG is reported.
                                if (sAdresseToWrite.equals(tabRxBlueDAG.get(0)) && sDataToWrite.equals(tabRxBlueDAG.get(1))) {
                                    tabDumpBlueDAG.add(Integer.parseInt(tabRxBlueDAG.get(1), 16));
                                    if (nIndexFram < nMaxIndexFram) {
                                        // Ecriture de l'adresse FRAM suivante
                                        nNb_EssaiTX = 3;
                                        nIndexFram++;
                                        sAdresseToWrite = String.format("%04X", nIndexFram + nStartAddIndexFram);
                                        // Index i reads characters 3i and 3i+1. With nMaxIndexFram
                                        // at 51, the last read is characters 153 and 154.
                                        sDataToWrite = sDumpToWrite.substring(nIndexFram * 3, nIndexFram * 3 + 2);
                                        SendBlueDAG("WI" + sAdresseToWrite + sDataToWrite);
                                    } else {
                                        StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                        // Evènement vers application
                                        Message Msg_out = handlerRx.obtainMessage();
                                        Bundle bundleRIEN = new Bundle();
                                        bundleRIEN.putString(EvtBlueDAG.csEvtDump_OK_BlueDAG.toString(), "NoData");
                                        Msg_out.setData(bundleRIEN);
                                        handlerRx.sendMessage(Msg_out);
                                        StartTimoutRead(nIntervalRead);
                                        StartTimoutMAJ_Time(nIntervalMAJ_Time);
                                    }
                                } else {
                                    // Evènement vers application
                                    Message Msg_out = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtWriteData_KO.toString(), "NoData");
                                    Msg_out.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_out);
                                    StartTimoutRead(nIntervalRead);
                                    StartTimoutMAJ_Time(nIntervalMAJ_Time);
                                }
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??"))
                                        SendBlueDAGAgain();
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case csSET_INTERTIME_ATT:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals("TI")) {
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                // The TI reply's first field, read as hex, becomes nNbArchive.
                                nNbArchive = Integer.parseInt(tabRxBlueDAG.get(0),16);
                                // Evènement à l'application pour signifier que c'est fini..
                                Message Msg_out = handlerRx.obtainMessage();
                                Bundle bundleRIEN = new Bundle();
                                //on utlise juste le fin d'acquisition pour signifier que tout va bien..
                                bundleRIEN.putString(EvtBlueDAG.csEvtDump_OK_BlueDAG.toString(), "NoData");
                                Msg_out.setData(bundleRIEN);
                                handlerRx.sendMessage(Msg_out);
                            } else {
                                if (type.equals("#0")) {
                                    StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                    // Evènement vers application
                                    Message Msg_RIEN = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                    Msg_RIEN.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_RIEN);
                                } else {
                                    if (type.equals("??"))
                                        SendBlueDAGAgain();
                                }
                            }
                            break;
                        case csEvtTimout:
                            SendBlueDAGAgain();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case csTTE_BlueDAG_ATT_RestartBlueDAG:{
                    switch (entree) {
                        case csEvtMsgDispo:
                        case csEvtTimout:
                            // Any reply or timeout ends the restart. CloseBlueDAG resets
                            // StateTTEBlueDAG and stops the timers, so TryReconnect must come
                            // after it to set the reconnect state and arm its timeout.
                            StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                MemoCMDBlueDAG = "";

                            //on prévient l'interface
                            Message Msg_RIEN = handlerRx.obtainMessage();
                            Bundle bundleRIEN = new Bundle();
                            bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_Disconnect.toString(),"NoData");
                            Msg_RIEN.setData(bundleRIEN);
                            handlerRx.sendMessage(Msg_RIEN);

                            CloseBlueDAG();

                            TryReconnect(true);

                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Handles the same event for StateTTEBlueDAGDetect, after TTE. It polls archives in
         * batches with E2, checks that archive indices follow on, fetches a missing archive with
         * 0B, and runs the AT-mode sessions entered through EnterComATMode.
         */
        public void TTEDetect(Message msg) {
            String cmd ="";
            String data ="";

            // data st ma valeur recu par dans le message
            String evt = msg.getData().keySet().iterator().next();
            String valeur=msg.getData().getString(evt);
            if (!valeur.equals("NoData")) {
                // recupere le code sur deux octet/ Comme le premier ets tjs fixe
                // en mode AT la reponse est la ligne entiere
                cmd= nModeComm == cstModeComAT ? valeur : valeur. substring(0,2);
                // Fields start at index 3 in both modes, so in AT mode the first three characters
                // of the line belong to no field.
                data= valeur.length() > 3 ? valeur. substring(3) : "";

                tabRxBlueDAG.clear();
                while(data.length()>0) {
                    if (data.indexOf("\r") > 0) {
                        // il y a plusieurs trame fournie par le BlueDAG alors copie la premier et recomence avec le reste
                        tabRxBlueDAG.add(data.substring(0, data.indexOf("\r")));
                        // raz avec pour la prochaine fois le reste
                        data=data.substring(data.indexOf("\r")+1);
                    }
                    else
                    {
                        // copie le reste
                        tabRxBlueDAG.add(data);
                        break;
                    }
                }
            }

            // message genere par la couche de communication
            EvtBlueDAGCom MsgTencode = EvtBlueDAGCom.valueOf(evt);
            //========================================================================
            // SWITCH sur les etats
            //========================================================================
            switch (StateTTEBlueDAGDetect) {

                //*******************************************************
                // au repos attente du numero de serie ou d'une trame 00
                //*******************************************************
                case csTTE_BlueDAG_DETECT_REPOS:

                    // At rest, an SN or 00 frame starts polling and is reported as csEvtSN_OK with
                    // its first field. When its message is handled, StartTimoutRead moves this
                    // machine to csTTE_BlueDAG_DETECT_ATT_TIMOUT; the 3000 ms interval applies
                    // only if no read timer is running.
                    switch (MsgTencode) {

                        // message enoyer par la communication informe la couche TTE de message dispo
                        case csEvtMsgDispo:

                            // Traitement en appelant la methode
                            if (cmd.equals("SN")||cmd.equals("00")) {
                                // lance le timout de lecture
                                StartTimoutRead(3000);

                                Message msgUSB =handlerRx.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString(EvtBlueDAG.csEvtSN_OK.toString(),tabRxBlueDAG.get(0));
                                msgUSB.setData(bundle);
                                handlerRx.sendMessage(msgUSB);
                            }
                            else
                            {
                                // Retour repos
                                StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_REPOS;
                            }

                            break;
                    }

                    break;
                //*************************************************************************
                // Test des evenements sur cet etat :
                // -- csEvtMsgDispo       ,trame recue
                // -- csEvtTimerRead      ,fin du timout de lecture
                //*************************************************************************
                case csTTE_BlueDAG_DETECT_ATT_TIMOUT:

                    // Between polls, 00 frames are checked for continuity as they arrive. Each
                    // read tick asks for a batch with E2100 and moves to
                    // csTTE_BlueDAG_DETECT_ATT_E2_00.
                    switch (MsgTencode) {
                        // MsgTencode est le code de la trame recu
                        case csEvtMsgDispo:

                            // The archive index in field 0 is parsed as decimal here, while the V=
                            // counts are parsed as hex.
                            if (cmd.equals("00"))
                            {
                                //*************************************************************************
                                // recuperation de l'index du la memoire de chaque BlueDAG
                                //*************************************************************************

                                nNumArchive_EnCours=Integer.parseInt(tabRxBlueDAG.get(0));

                                //*************************************************************************
                                // RESYNCHRO CAS normal : l'archive suivante vient d'etre ecrite
                                //*************************************************************************
                                if (nNumArchive_Precedente + 1 != nNbArchiveMAX)
                                {
                                    // Example with nNbArchiveMAX 100 and Precedente 41: a frame
                                    // for 42 is in order and is forwarded, while a frame for 44
                                    // marks 42 missing and sends 0B42. With Precedente 99 the next
                                    // expected index is 0, handled in the else branch below.
                                    if (nNumArchive_EnCours != nNumArchive_Precedente + 1)
                                    {
                                        // INDEX EN COURS <> 1+INDEX PRECEDENT donc il manque cet archive
                                        nNumArchive_Manquante = nNumArchive_Precedente + 1;

                                        // attend les donnees de cet archives
                                        StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_ATT_0B_00;

                                        // reini le nb d'essai tx
                                        nNb_EssaiTX=1;

                                        // puis envoi de la demande d'archive
                                        SendBlueDAG("0B"+String.format("%d",nNumArchive_Manquante));
                                    }
                                    else
                                    {
                                        // INDEX EN COURS = 1+INDEX PRECEDENT donc il n'y a pas de manque
                                        // recopie l'index pour la reception du message suivant
                                        nNumArchive_Precedente=nNumArchive_EnCours;

                                        // An in-order frame is sent twice to the application, as
                                        // csEvtSN_OK and as csEvtData_OK, both carrying all fields
                                        // joined by tabs. List.toString gives "[42, AB]", which
                                        // becomes "42\tAB".
                                        Message msgUSB =handlerRx.obtainMessage();
                                        Bundle bundle = new Bundle();
                                        bundle.putString(EvtBlueDAG.csEvtSN_OK.toString(),tabRxBlueDAG.toString().replace("[","").replace("]","").replace(", ","\t"));
                                        msgUSB.setData(bundle);
                                        handlerRx.sendMessage(msgUSB);

                                        msgUSB =handlerRx.obtainMessage();
                                        bundle = new Bundle();
                                        bundle.putString(EvtBlueDAG.csEvtData_OK.toString(),tabRxBlueDAG.toString().replace("[","").replace("]","").replace(", ","\t"));
                                        msgUSB.setData(bundle);
                                        handlerRx.sendMessage(msgUSB);
                                    }
                                }
                                //*************************************************************************
                                // RESYNCHRO CAS bouclage : l'archive 0 vient juste d'etre ecrite
                                //*************************************************************************
                                else
                                {
                                    // Wrap case: index 0 is expected, and any other index marks 0
                                    // missing and requests 0B0.
                                    if (nNumArchive_EnCours != 0x00)
                                    {

                                        // INDEX EN COURS <> 0 donc il manque l'archive 0
                                        nNumArchive_Manquante = 0x00;

                                        // attend les donnees de cet archives
                                        StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_ATT_0B_00;

                                        // reini le nb d'essai tx
                                        nNb_EssaiTX=1;

                                        // puis envoi de la demande d'archive
                                        SendBlueDAG("0B"+String.format("%d",nNumArchive_Manquante));
                                    }
                                    else
                                    {
                                        // INDEX EN COURS = 0 donc il n'y a pas de manque
                                        // recopie l'index pour la reception du message suivant
                                        nNumArchive_Precedente=nNumArchive_EnCours;

                                        // In this branch csEvtSN_OK carries only field 0, while
                                        // csEvtData_OK carries all fields joined by tabs.
                                        Message msgUSB =handlerRx.obtainMessage();
                                        Bundle bundle = new Bundle();
                                        bundle.putString(EvtBlueDAG.csEvtSN_OK.toString(),tabRxBlueDAG.get(0).toString());
                                        msgUSB.setData(bundle);
                                        handlerRx.sendMessage(msgUSB);

                                        msgUSB =handlerRx.obtainMessage();
                                        bundle = new Bundle();
                                        bundle.putString(EvtBlueDAG.csEvtData_OK.toString(),tabRxBlueDAG.toString().replace("[","").replace("]","").replace(", ","\t"));
                                        msgUSB.setData(bundle);
                                        handlerRx.sendMessage(msgUSB);
                                    }
                                }

                            }
                            else
                            // arduino ne connait pas la commande relance
                            if (cmd.equals("??"))
                            {
                                SendBlueDAGAgainRead();
                            }
                            break;

                        // The read timer stays stopped during the batch and is started again by
                        // csTTE_BlueDAG_DETECT_ATT_E2_VBAT when no gap was noted. With nNb_EssaiTX
                        // at 1, E2100 goes out at most twice.
                        case csEvtTimerRead:

                            // arret de ce timout
                            StopTimoutREAD();

                            // attend la reponse a la demande d'archives
                            StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_ATT_E2_00;

                            // -1 pour ne considerer aucune des archives manquante
                            nNumArchive_Manquante=-1;

                            // reini le nb d'essai tx
                            nNb_EssaiTX=1;

                            // puis envoi de la demande d'archive
                            SendBlueDAG("E2" +cstNbArchToRead);

                            break;

                    }

                    break;

                //*************************************************************************
                // Test des evenements sur cet etat :
                // -- csEvtMsgDispo       ,trame recue
                // -- csEvtTimout         ,BlueDAG ne repond pas
                // -- csEvtReadFail       ,lecture cmd en erreur
                //*************************************************************************
                case csTTE_BlueDAG_DETECT_ATT_E2_00:

                    // During a batch, 00 frames are checked the same way, but a gap is only noted.
                    // Precedente stays at the last in-order index, so every later frame of the
                    // batch points at the same missing index, which is fetched after the batch.
                    switch (MsgTencode) {
                        // MsgTencode est le code de la trame recu
                        case csEvtMsgDispo:

                            if (cmd.equals("00"))
                            {
                                //*************************************************************************
                                // recuperation de l'index du la memoire de chaque BlueDAG
                                //*************************************************************************

                                nNumArchive_EnCours=Integer.parseInt(tabRxBlueDAG.get(0));

                                //*************************************************************************
                                // RESYNCHRO CAS normal : l'archive suivante vient d'etre ecrite
                                //*************************************************************************
                                if (nNumArchive_Precedente + 1 != nNbArchiveMAX)
                                {
                                    if (nNumArchive_EnCours != nNumArchive_Precedente + 1)
                                    {
                                        // INDEX EN COURS <> 1+INDEX PRECEDENT donc il manque cet archive
                                        nNumArchive_Manquante = nNumArchive_Precedente + 1;
                                    }
                                    else
                                    {
                                        // INDEX EN COURS = 1+INDEX PRECEDENT donc il n'y a pas de manque
                                        // recopie l'index pour la reception du message suivant
                                        nNumArchive_Precedente=nNumArchive_EnCours;

                                        // In-order frames of a batch are reported only as
                                        // csEvtSN_OK.
                                        Message msgUSB =handlerRx.obtainMessage();
                                        Bundle bundle = new Bundle();
                                        bundle.putString(EvtBlueDAG.csEvtSN_OK.toString(),tabRxBlueDAG.toString().replace("[","").replace("]","").replace(", ","\t"));
                                        msgUSB.setData(bundle);
                                        handlerRx.sendMessage(msgUSB);
                                    }
                                }
                                //*************************************************************************
                                // RESYNCHRO CAS bouclage : l'archive 0 vient juste d'etre ecrite
                                //*************************************************************************
                                else
                                {
                                    if (nNumArchive_EnCours != 0x00)
                                    {
                                        // INDEX EN COURS <> 0 donc il manque l'archive 0
                                        nNumArchive_Manquante = 0x00;
                                   }
                                    else
                                    {
                                        // INDEX EN COURS = 0 donc il n'y a pas de manque
                                        // recopie l'index pour la reception du message suivant
                                        nNumArchive_Precedente=nNumArchive_EnCours;

                                        Message msgUSB =handlerRx.obtainMessage();
                                        Bundle bundle = new Bundle();
                                        bundle.putString(EvtBlueDAG.csEvtSN_OK.toString(),tabRxBlueDAG.toString().replace("[","").replace("]","").replace(", ","\t"));
                                        msgUSB.setData(bundle);
                                        handlerRx.sendMessage(msgUSB);
                                    }
                                }

                            }
                            else
                            // retour fin de transmission donc verification batterie
                            if (cmd.equals("E2"))
                            {
                                //*************************************************************************
                                // si archive OK ou plus d'archive alors cmd est
                                // initialiser a END
                                //*************************************************************************
                                if (tabRxBlueDAG.get(0).equals("END"))
                                {
                                    // E2 END closes the batch. Nothing is sent here; the next V=
                                    // frame is handled in the new state.
                                    StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_ATT_E2_VBAT;
                                }
                            }
                            else
                            // arduino ne connait pas la commande relance
                            if (cmd.equals("??"))
                            {
                                SendBlueDAGAgainRead();
                            }
                            break;

                        case csEvtTimout:

                            // A timeout resends the last command once; when that is used up,
                            // csEvtReadFail arrives in this state.
                            SendBlueDAGAgainRead();

                            break;

                        case csEvtReadFail:

                            // The csEvtReadFail payload is "NoData", so tabRxBlueDAG was not
                            // refilled. The first field of the last parsed frame is sent with the
                            // disconnect event, and an empty list would throw.
                            Message msgUSB =handlerRx.obtainMessage();
                            Bundle bundle = new Bundle();
                            bundle.putString(EvtBlueDAG.csEvtBlueDAG_Disconnect.toString(),tabRxBlueDAG.get(0).toString());
                            msgUSB.setData(bundle);
                            handlerRx.sendMessage(msgUSB);

                            //*********************************************************************
                            // Fermeture de la communication dans l'attente d'une recconexion suivant le parametrage
                            //*********************************************************************
                            CloseBlueDAG();

                            // CloseBlueDAG has already reset this state. TryReconnect then puts
                            // TTE into its reconnect cycle in read mode, with the counter at 0.
                            StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_REPOS;

                            // essai de reconnection en mode avance de lecture
                            TryReconnect(true);
                            break;
                    }
                    break;

                //*************************************************************************
                // Test des evenements sur cet etat :
                // -- csEvtMsgDispo       ,trame recue
                // -- csEvtTimout         ,BlueDAG ne repond pas
                // -- csEvtReadFail       ,lecture cmd en erreur
                //*************************************************************************
                case csTTE_BlueDAG_DETECT_ATT_E2_VBAT:

                    // After a batch, the V= frame refreshes the battery value and counters and
                    // reports csEvtData_OK. Polling then resumes if no gap was noted; otherwise
                    // the missing archive is requested with 0B.
                    switch (MsgTencode) {
                        // MsgTencode est le code de la trame recu
                        case csEvtMsgDispo:

                            // *************************************************
                            // La cmd V= depasse par Value[2] ==> controle code
                            // *************************************************
                            if (cmd.equals("V="))
                            {
                                //*************************************************************************
                                // recuperation du niveau batterie
                                //*************************************************************************
                                rBatteryLevel=round(Float.parseFloat(tabRxBlueDAG. get(1))*rCoefADCHF*rA+rB, 1);
                                rBatteryLevel =Math.min(rBatteryLevel, (float) 100.);
                                rBatteryLevel=Math.max(rBatteryLevel, (float) 0.);

                                //*************************************************************************
                                // recuperation de l'index du la memoire
                                //*************************************************************************
                                // nombre d'archives
                                nNbArchive=Integer.parseInt(tabRxBlueDAG. get(2),16);

                                // pointeur d'archive
                                nPTArchive=Integer.parseInt(tabRxBlueDAG. get(3),16);

                                // nombre maximum d'archives
                                nNbArchiveMAX=Integer.parseInt(tabRxBlueDAG. get(4),16);

                                Message msgUSB =handlerRx.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString(EvtBlueDAG.csEvtData_OK.toString(),"NoData");
                                msgUSB.setData(bundle);
                                handlerRx.sendMessage(msgUSB);

                                //*************************************************************************
                                // POLLING
                                //*************************************************************************
                                if (nNumArchive_Manquante==-1)
                                {
                                    // reini le mode read
                                    StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_ATT_TIMOUT;
                                    StartTimoutRead(nIntervalRead);
                                }
                                else
                                {
                                    // archive precedente manquente alors demande a la lire
                                    StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_ATT_0B_00;

                                    // reini le nb d'essai tx
                                    nNb_EssaiTX=1;

                                    // puis envoi de la demande d'archive
                                    SendBlueDAG("0B"+String.format("%d",nNumArchive_Manquante));
                                }
                            }

                            break;

                        case csEvtTimout:

                            SendBlueDAGAgainRead();

                            break;

                        case csEvtReadFail:

                            Message msgUSB =handlerRx.obtainMessage();
                            Bundle bundle = new Bundle();
                            bundle.putString(EvtBlueDAG.csEvtBlueDAG_Disconnect.toString(),"NoData");
                            msgUSB.setData(bundle);
                            handlerRx.sendMessage(msgUSB);

                            //*********************************************************************
                            // Fermeture de la communication dans l'attente d'une recconexion suivant le parametrage
                            //*********************************************************************
                            CloseBlueDAG();

                            // This runs after CloseBlueDAG, which resets both states. TTE is then
                            // moved to cstTTE_BlueDAG_ATT_RiseReconnect without TryReconnect, so
                            // the counter keeps its last value and no reconnect timeout is armed
                            // here.
                            StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_REPOS;

                            // excute cette action dans l'automate BlueDAG pour lancer le reconect module
                            StateTTEBlueDAG = TTEBlueDAGState.cstTTE_BlueDAG_ATT_RiseReconnect;


                            break;
                    }

                    break;
                //*************************************************************************
                // Test des evenements sur cet etat :
                // -- csEvtMsgDispo       ,trame recue
                // -- csEvtTimout         ,BlueDAG ne repond pas
                // -- csEvtReadFail       ,lecture cmd en erreur
                //*************************************************************************
                case csTTE_BlueDAG_DETECT_ATT_0B_00:

                    // Waits for the frame of the missing archive; 00 frames for other indices are
                    // passed over. E2 END closes the request and leads to the V= check in
                    // csTTE_BlueDAG_DETECT_ATT_0B_VBAT.
                    switch (MsgTencode) {
                        // MsgTencode est le code de la trame recu
                        case csEvtMsgDispo:

                            if (cmd.equals("00"))
                            {

                                //*************************************************************************
                                // recuperation de l'index du la memoire de chaque BlueDAG
                                //*************************************************************************

                                // si l'archive manquante est bien celle ci alors la prend en compte
                                if (nNumArchive_Manquante==Integer.parseInt(tabRxBlueDAG. get(0)))
                                {
                                    // -1 marks the gap as filled, and Precedente moves to the
                                    // recovered index, so continuity checking resumes from there.
                                    nNumArchive_Manquante=-1;

                                    nNumArchive_EnCours=Integer.parseInt(tabRxBlueDAG. get(0));

                                    nNumArchive_Precedente=nNumArchive_EnCours;

                                    // The recovered frame is forwarded like a batch frame
                                    Message msgUSB =handlerRx.obtainMessage();
                                    Bundle bundle = new Bundle();
                                    bundle.putString(EvtBlueDAG.csEvtSN_OK.toString(),tabRxBlueDAG.toString().replace("[","").replace("]","").replace(", ","\t"));
                                    msgUSB.setData(bundle);
                                    handlerRx.sendMessage(msgUSB);
                                }
                            }
                            else
                            // retour fin de transmission donc verification batterie
                            if (cmd.equals("E2"))
                            {
                                //*************************************************************************
                                // si archive OK ou plus d'archive alors cmd est
                                // initialiser a END
                                //*************************************************************************
                                if (tabRxBlueDAG. get(0).equals("END"))
                                {
                                    StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_ATT_0B_VBAT;
                                }
                            }
                            else
                            // arduino ne connait pas la commande relance
                            if (cmd.equals("??"))
                            {
                                SendBlueDAGAgainRead();
                            }

                            break;

                        case csEvtTimout:

                            SendBlueDAGAgainRead();

                            break;

                        case csEvtReadFail:

                            Message msgUSB =handlerRx.obtainMessage();
                            Bundle bundle = new Bundle();
                            bundle.putString(EvtBlueDAG.csEvtBlueDAG_Disconnect.toString(),"NoData");
                            msgUSB.setData(bundle);
                            handlerRx.sendMessage(msgUSB);

                            //*********************************************************************
                            // Fermeture de la communication dans l'attente d'une recconexion suivant le parametrage
                            //*********************************************************************
                            CloseBlueDAG();

                            StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_REPOS;

                            // excute cette action dans l'automate BlueDAG pour lancer le reconect module
                            StateTTEBlueDAG = TTEBlueDAGState.cstTTE_BlueDAG_ATT_RiseReconnect;

                            break;
                    }

                    break;
                //*************************************************************************
                // Test des evenements sur cet etat :
                // -- csEvtMsgDispo       ,trame recue
                // -- csEvtTimout         ,BlueDAG ne repond pas
                // -- csEvtReadFail       ,lecture cmd en erreur
                //*************************************************************************
                case csTTE_BlueDAG_DETECT_ATT_0B_VBAT:

                    // After a single-archive request, V= refreshes the counters. Another 0B is
                    // sent if a missing index remains; otherwise the batch read resumes with
                    // E2100.
                    switch (MsgTencode) {
                        // MsgTencode est le code de la trame recu
                        case csEvtMsgDispo:

                            // *************************************************
                            // La cmd V= depasse par Value[2] ==> controle code
                            // *************************************************
                            if (cmd.equals("V="))
                            {
                                //*************************************************************************
                                // recuperation du niveau batterie
                                //*************************************************************************
                                rBatteryLevel=round(Float.parseFloat(tabRxBlueDAG. get(1))*rCoefADCHF*rA+rB, 1);
                                rBatteryLevel =Math.min(rBatteryLevel, (float) 100.);
                                rBatteryLevel=Math.max(rBatteryLevel, (float) 0.);

                                //*************************************************************************
                                // recuperation de l'index du la memoire
                                //*************************************************************************
                                // nombre d'archives
                                nNbArchive=Integer.parseInt(tabRxBlueDAG. get(2),16);

                                // pointeur d'archive
                                nPTArchive=Integer.parseInt(tabRxBlueDAG. get(3),16);

                                // nombre maximum d'archives
                                nNbArchiveMAX=Integer.parseInt(tabRxBlueDAG. get(4),16);

                                // After csEvtData_OK, only a missing index above zero leads to a
                                // new 0B request; -1 and 0 both resume the batch read with E2100.
                                Message msgUSB =handlerRx.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString(EvtBlueDAG.csEvtData_OK.toString(),"NoData");
                                msgUSB.setData(bundle);
                                handlerRx.sendMessage(msgUSB);

                                //*************************************************************************
                                // Cas ou il reste encore des manques a lire
                                //*************************************************************************
                                 if (nNumArchive_Manquante>0) {

                                    // archive precedente manquante alors demande a la lire
                                    StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_ATT_0B_00;

                                    // reini le nb d'essai tx
                                    nNb_EssaiTX=1;

                                    // puis envoi de la demande d'archive
                                    SendBlueDAG("0B"+String.format("%d",nNumArchive_Manquante));
                                }
                                else
                                 {
                                    // plus de manque : reprend la lecture des archives
                                    StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_ATT_E2_00;

                                    // reini le nb d'essai tx
                                    nNb_EssaiTX=1;

                                    // puis envoi de la demande d'archive
                                    SendBlueDAG("E2"+cstNbArchToRead);
                                }
                            }
                            break;

                        case csEvtTimout:

                            SendBlueDAGAgainRead();
                            break;

                        case csEvtReadFail:

                            Message msgUSB =handlerRx.obtainMessage();
                            Bundle bundle = new Bundle();
                            bundle.putString(EvtBlueDAG.csEvtBlueDAG_Disconnect.toString(),"NoData");
                            msgUSB.setData(bundle);
                            handlerRx.sendMessage(msgUSB);

                            //*********************************************************************
                            // Fermeture de la communication dans l'attente d'une recconexion suivant le parametrage
                            //*********************************************************************
                            CloseBlueDAG();

                            StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_REPOS;

                            // excute cette action dans l'automate BlueDAG pour lancer le reconect module
                            StateTTEBlueDAG = TTEBlueDAGState.cstTTE_BlueDAG_ATT_RiseReconnect;


                            break;
                    }

                    break;
                //*************************************************************************
                // Test des evenements sur cet etat :
                // -- csEvtBatRead        ,lecture batterie terminee
                //*************************************************************************
                case csTTE_BlueDAG_DETECT_ATT_BAT:
                    // Connexion avec BlueDAG OK .... gotosur suite des operations
                    switch (MsgTencode) {
                        //---------------------------------------------------------------------------------
                        // Premier evemenement apres la connexion sur la fin de synchro de BATTERIE
                        // csEvtBatRead
                        //---------------------------------------------------------------------------------
                        case csEvtBatRead:

                            // lancement du timout apres la lecture de la baterie
                            StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_ATT_TIMOUT;
                            // A csEvtBatRead event moves polling on: the state is set and the read
                            // timer is started with nIntervalRead.
                            StartTimoutRead(nIntervalRead);

                            break;

                    }
                    break;
                    //*************************************************************************
                    // Test des evenements sur cet etat :
                    // -- csEvtMsgDispo       ,trame recue
                    // -- csEvtTimout         ,BlueDAG ne repond pas
                    //*************************************************************************
                case csENTER_AT_MODE_ATT_TX:
                    switch (MsgTencode) {
                        // MsgTencode est le code de la trame recu
                        case csEvtMsgDispo:

                            // OK and ERROR 05 are handled alike: the machine moves to AT_MemoEtat
                            // and sends sMemoCmdAT with a 100 ms timeout. #0 abandons the session
                            // back to AT_MemoEtatRetour, and nModeComm stays at AT mode in that
                            // case.
                            if (cmd.equals("OK"))
                            {
                                // retour au statet precedent
                                StateTTEBlueDAGDetect=AT_MemoEtat;

                                // reini le nb d'essai tx
                                nNb_EssaiTX=3;

                                // renvoi de la commande AT memorisee
                                Send_AT_BlueDAG(sMemoCmdAT,100);
                            }
                            else if (cmd.equals("ERROR 05")) {
                                // retour au statet precedent
                                StateTTEBlueDAGDetect = AT_MemoEtat;

                                // reini le nb d'essai tx
                                nNb_EssaiTX = 3;

                                // renvoi de la commande AT memorisee
                                Send_AT_BlueDAG(sMemoCmdAT, 100);
                            } else if (cmd.equals("#0")) {

                                // retour au statet precedent
                                StateTTEBlueDAGDetect = AT_MemoEtatRetour;

                                Message msgUSB =handlerRx.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(),"NoData");
                                msgUSB.setData(bundle);
                                handlerRx.sendMessage(msgUSB);

                            }
                            break;

                        case csEvtTimout:

                            // Trace from EnterComATMode's 3: the first timeout leaves 2 and
                            // resends ! with 30 ms; the second leaves 1, sends the last ! with 100
                            // ms and moves to csENTER_AT_MODE_ATT_OK. The escape goes out three
                            // times in all.
                            nNb_EssaiTX--;

                            if (nNb_EssaiTX > 1) {
                                // nouvelle demande d'entree en mode AT
                                Send_AT_BlueDAG("!", 30);
                            }
                            else
                            {
                                // derniere demande d'entree en mode AT
                                Send_AT_BlueDAG("!", 100);

                                // attend la reponse OK
                                StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csENTER_AT_MODE_ATT_OK;
                            }
                            break;

                    }
                    break;
                //*************************************************************************
                // Test des evenements sur cet etat :
                // -- csEvtMsgDispo       ,trame recue
                //*************************************************************************
                case csENTER_AT_MODE_ATT_OK:
                    switch (MsgTencode) {
                        // MsgTencode est le code de la trame recu
                        case csEvtMsgDispo:

                            // Same replies as the previous state. There is no timeout case here,
                            // so only a received line moves the machine on.
                            if (cmd.equals("OK"))
                            {
                                // retour au statet precedent
                                StateTTEBlueDAGDetect=AT_MemoEtat;

                                // reini le nb d'essai tx
                                nNb_EssaiTX=3;

                                // renvoi de la commande AT memorisee
                                Send_AT_BlueDAG(sMemoCmdAT,100);
                            }
                            else if (cmd.equals("ERROR 05")) {
                                // retour au statet precedent
                                StateTTEBlueDAGDetect = AT_MemoEtat;

                                // reini le nb d'essai tx
                                nNb_EssaiTX = 3;

                                // renvoi de la commande AT memorisee
                                Send_AT_BlueDAG(sMemoCmdAT, 100);
                            } else if (cmd.equals("#0")) {

                                // retour au statet precedent
                                StateTTEBlueDAGDetect = AT_MemoEtatRetour;

                                Message msgUSB =handlerRx.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(),"NoData");
                                msgUSB.setData(bundle);
                                handlerRx.sendMessage(msgUSB);

                            }
                            break;

                    }
                    break;
                //*************************************************************************
                // Test des evenements sur cet etat :
                // -- csEvtMsgDispo       ,trame recue
                // puis traitement de csAT_GET_BatterieLevel
                //*************************************************************************
                case csEXIT_AT_MODE_ATT_CONNECT:
                    switch (MsgTencode) {
                        // MsgTencode est le code de la trame recu
                        case csEvtMsgDispo:

                            // Any line containing CONNECT ends the session: normal mode returns,
                            // csEvtExitATMode is posted back to the handler, and csEvtData_OK goes
                            // to the application.
                            if (cmd.indexOf("CONNECT") >= 0) {

                                // retour au statet precedent
                                StateTTEBlueDAGDetect = AT_MemoEtatRetour;
                                // retorn en cmd normal
                                nModeComm=cstModeComNormal;

                                // Posted, not handled directly, so it reaches TTE in a later
                                // handler pass. If TTE is at rest it restarts the timers, and the
                                // read timer's start then moves this machine to
                                // csTTE_BlueDAG_DETECT_ATT_TIMOUT, overriding the return state set
                                // above.
                                Message  msgUSB = handlerBlueDAGCom.obtainMessage();
                                // ajoute les data
                                Bundle bundle = new Bundle();
                                bundle.putString(EvtBlueDAGCom.csEvtExitATMode.toString(),"NoData");
                                msgUSB.setData(bundle);
                                handlerBlueDAGCom.sendMessage(msgUSB);

                                msgUSB =handlerRx.obtainMessage();
                                bundle = new Bundle();
                                bundle.putString(EvtBlueDAG.csEvtData_OK.toString(),"NoData");
                                msgUSB.setData(bundle);
                                handlerRx.sendMessage(msgUSB);

                            }
                            else if (cmd.equals("#0")) {

                                // retour au statet precedent
                                StateTTEBlueDAGDetect = AT_MemoEtatRetour;

                                Message msgUSB =handlerRx.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(),"NoData");
                                msgUSB.setData(bundle);
                                handlerRx.sendMessage(msgUSB);

                            }

                            // A received line ends here; only a csEvtTimout goes on to the
                            // csAT_GET_BatterieLevel switch below, which restores AT_MemoEtatRetour
                            // and normal mode.
                            return;
                    }
                    // pas de break : un timout est traite comme dans csAT_GET_BatterieLevel
                //*************************************************************************
                // Test des evenements sur cet etat :
                // -- csEvtMsgDispo       ,trame recue
                // -- csEvtTimout         ,BlueDAG ne repond pas
                //*************************************************************************
                case csAT_GET_BatterieLevel:
                    switch (MsgTencode) {
                        // MsgTencode est le code de la trame recu
                        case csEvtMsgDispo:

                            // OK or ERROR 05 sends ATO to leave AT mode and waits for CONNECT.
                            // Other lines are read as battery data from their second field, scaled
                            // by the fixed factor 2.3333333 instead of the model coefficient, so
                            // tabRxBlueDAG must hold two fields.
                            if (cmd.equals("OK"))
                            {
                                // sortie du mode AT
                                StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csEXIT_AT_MODE_ATT_CONNECT;
                                Send_AT_BlueDAG("ATO\r",100);
                            }
                            else if (cmd.equals("ERROR 05")) {
                                // sortie du mode AT
                                StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csEXIT_AT_MODE_ATT_CONNECT;
                                Send_AT_BlueDAG("ATO\r", 100);

                                // indique l'echec de la commande
                                Message msgUSB =handlerRx.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString(EvtBlueDAG.csEvtCMD_KO.toString(),"NoData");
                                msgUSB.setData(bundle);
                                handlerRx.sendMessage(msgUSB);
                            } else if (cmd.equals("#0")) {

                                // retour au statet precedent
                                StateTTEBlueDAGDetect = AT_MemoEtatRetour;

                                Message msgUSB =handlerRx.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(),"NoData");
                                msgUSB.setData(bundle);
                                handlerRx.sendMessage(msgUSB);

                            }
                            else
                            {
                                // Recuperation du niveau batterie
                                rBatteryLevel=round(Float.parseFloat(tabRxBlueDAG.get(1))* (float) 2.3333333 *rA+rB, 1);
                                rBatteryLevel =Math.min(rBatteryLevel, (float) 100.);
                                rBatteryLevel=Math.max(rBatteryLevel, (float) 0.);
                            }

                            break;

                        // A timeout returns the machine to AT_MemoEtatRetour and normal mode
                        // without sending ATO.
                        case csEvtTimout:

                            // retour au statet precedent
                            StateTTEBlueDAGDetect = AT_MemoEtatRetour;

                            // retorn en cmd normal
                            nModeComm=cstModeComNormal;

                            break;
                    }
                    break;
                //*************************************************************************
                // Test des evenements sur cet etat :
                // -- csEvtMsgDispo       ,trame recue
                // -- csEvtTimout         ,BlueDAG ne repond pas
                //*************************************************************************
                case csAT_GET_BatterieLevel_READ:
                    switch (MsgTencode) {
                        // MsgTencode est le code de la trame recu
                        case csEvtMsgDispo:

                            // Same handling as csAT_GET_BatterieLevel, except that ERROR 05 does
                            // not report csEvtCMD_KO.
                            if (cmd.equals("OK"))
                            {
                                // sortie du mode AT
                                StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csEXIT_AT_MODE_ATT_CONNECT;
                                Send_AT_BlueDAG("ATO\r",100);
                            }
                            else if (cmd.equals("ERROR 05")) {
                                // sortie du mode AT
                                StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csEXIT_AT_MODE_ATT_CONNECT;
                                Send_AT_BlueDAG("ATO\r", 100);
                            } else if (cmd.equals("#0")) {

                                // retour au statet precedent
                                StateTTEBlueDAGDetect = AT_MemoEtatRetour;

                                Message msgUSB =handlerRx.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(),"NoData");
                                msgUSB.setData(bundle);
                                handlerRx.sendMessage(msgUSB);

                            }
                            else
                            {
                                // Recuperation du niveau batterie
                                rBatteryLevel=round(Float.parseFloat(tabRxBlueDAG.get(1))* (float) 2.3333333 *rA+rB, 1);
                                rBatteryLevel =Math.min(rBatteryLevel, (float) 100.);
                                rBatteryLevel=Math.max(rBatteryLevel, (float) 0.);
                            }

                            break;

                        case csEvtTimout:

                            // retour au statet precedent
                            StateTTEBlueDAGDetect = AT_MemoEtatRetour;

                            // retorn en cmd normal
                            nModeComm=cstModeComNormal;

                            break;
                    }
                    break;
                //*************************************************************************
                // Test des evenements sur cet etat :
                // -- csEvtMsgDispo       ,trame recue
                // -- csEvtTimout         ,BlueDAG ne repond pas
                //*************************************************************************
                case csAT_GET_ATI4:
                    switch (MsgTencode) {
                        // MsgTencode est le code de la trame recu
                        case csEvtMsgDispo:

                            // OK moves on to the rename. The new name is BlueDAG, a space and the
                            // last six characters of sAdresseMAC_AT kept as they are, sent with
                            // AT+BTN= and handled in csAT_SET_BTN. sAdresseMAC_AT must be non-null
                            // and at least six characters long.
                            if (cmd.equals("OK"))
                            {
                                StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csAT_SET_BTN;
                                sNewNameBlueDAG="BlueDAG "+sAdresseMAC_AT.substring(sAdresseMAC_AT.length()-6);

                                // envoi du nouveau nom
                               Send_AT_BlueDAG("AT+BTN=\""+sNewNameBlueDAG +"\"\r",100);

                            }
                            else if (cmd.equals("ERROR 05")) {
                                // sortie du mode AT
                                StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csEXIT_AT_MODE_ATT_CONNECT;
                                Send_AT_BlueDAG("ATO\r", 100);
                            } else if (cmd.equals("#0")) {

                                // retour au statet precedent
                                StateTTEBlueDAGDetect = AT_MemoEtatRetour;

                                Message msgUSB =handlerRx.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(),"NoData");
                                msgUSB.setData(bundle);
                                handlerRx.sendMessage(msgUSB);

                            }
                            else
                            {
                                // Recuperation du niveau batterie
                                rBatteryLevel=round(Float.parseFloat(tabRxBlueDAG.get(1))* (float) 2.3333333 *rA+rB, 1);
                                rBatteryLevel =Math.min(rBatteryLevel, (float) 100.);
                                rBatteryLevel=Math.max(rBatteryLevel, (float) 0.);

                            }

                            break;

                        case csEvtTimout:

                            // retour au statet precedent
                            StateTTEBlueDAGDetect = AT_MemoEtatRetour;

                            // retorn en cmd normal
                            nModeComm=cstModeComNormal;

                            break;
                    }
                    break;
                //*************************************************************************
                // Test des evenements sur cet etat :
                // -- csEvtMsgDispo       ,trame recue
                // -- csEvtTimout         ,BlueDAG ne repond pas
                //*************************************************************************
                case csAT_SET_BTN:
                    switch (MsgTencode) {
                        // MsgTencode est le code de la trame recu
                        case csEvtMsgDispo:

                            // OK stores the name in sDesignation. ERROR 05 or any other line
                            // reports csEvtCMD_KO. All three send ATO and wait for CONNECT.
                            if (cmd.equals("OK"))
                            {
                                // le nouveau nom est accepte
                                sDesignation=sNewNameBlueDAG;

                                // sortie du mode AT
                                StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csEXIT_AT_MODE_ATT_CONNECT;
                                Send_AT_BlueDAG("ATO\r",100);
                            }
                            else if (cmd.equals("ERROR 05")) {
                                // sortie du mode AT
                                StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csEXIT_AT_MODE_ATT_CONNECT;
                                Send_AT_BlueDAG("ATO\r", 100);

                                // memorise pour indique la reponse au menu avant de sortir de la cmd AT
                                Message msgUSB =handlerRx.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString(EvtBlueDAG.csEvtCMD_KO.toString(),"NoData");
                                msgUSB.setData(bundle);
                                handlerRx.sendMessage(msgUSB);
                            } else if (cmd.equals("#0")) {

                                // retour au statet precedent
                                StateTTEBlueDAGDetect = AT_MemoEtatRetour;

                                Message msgUSB =handlerRx.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(),"NoData");
                                msgUSB.setData(bundle);
                                handlerRx.sendMessage(msgUSB);

                            }
                            else
                            {
                                // sortie du mode AT
                                StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csEXIT_AT_MODE_ATT_CONNECT;
                                Send_AT_BlueDAG("ATO\r", 100);

                                Message msgUSB =handlerRx.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString(EvtBlueDAG.csEvtCMD_KO.toString(),"NoData");
                                msgUSB.setData(bundle);
                                handlerRx.sendMessage(msgUSB);
                            }
                            break;

                        // A timeout leaves sDesignation unchanged and returns to AT_MemoEtatRetour
                        // in normal mode.
                        case csEvtTimout:

                            // retour au statet precedent
                            StateTTEBlueDAGDetect = AT_MemoEtatRetour;

                            // retorn en cmd normal
                            nModeComm=cstModeComNormal;

                            break;
                    }
                    break;
                //*************************************************************************
                // Test des evenements sur cet etat :
                // -- csEvtMsgDispo       ,trame recue
                // -- csEvtTimout         ,BlueDAG ne repond pas
                //*************************************************************************
                case csAT_GET_BTN:
                    switch (MsgTencode) {
                        // MsgTencode est le code de la trame recu
                        case csEvtMsgDispo:

                            // Lines before OK are taken as the name with double quotes removed, so
                            // a quoted Name gives Name. On OK the last such line is copied to
                            // sDesignation; if none came, whatever sNewNameBlueDAG held before is
                            // copied.
                            if (cmd.equals("OK"))
                            {
                                // memorise le nom lu
                                sDesignation=sNewNameBlueDAG;

                                // sortie du mode AT
                                StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csEXIT_AT_MODE_ATT_CONNECT;
                                Send_AT_BlueDAG("ATO\r",100);
                            }
                            else if (cmd.equals("ERROR 05")) {
                                // sortie du mode AT
                                StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csEXIT_AT_MODE_ATT_CONNECT;
                                Send_AT_BlueDAG("ATO\r", 100);

                                // memorise pour indique la reponse au menu avant de sortir de la cmd AT
                                Message msgUSB =handlerRx.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString(EvtBlueDAG.csEvtCMD_KO.toString(),"NoData");
                                msgUSB.setData(bundle);
                                handlerRx.sendMessage(msgUSB);
                            } else if (cmd.equals("#0")) {

                                // retour au statet precedent
                                StateTTEBlueDAGDetect = AT_MemoEtatRetour;

                                Message msgUSB =handlerRx.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(),"NoData");
                                msgUSB.setData(bundle);
                                handlerRx.sendMessage(msgUSB);

                            }
                            else
                            {
                                // Memorisation Nom en DEL "\"";
                                sNewNameBlueDAG=cmd.replace("\"","");
                            }

                            break;

                        case csEvtTimout:

                            // retour au statet precedent
                            StateTTEBlueDAGDetect = AT_MemoEtatRetour;

                            // retorn en cmd normal
                            nModeComm=cstModeComNormal;

                            break;
                    }
                    break;
                //*************************************************************************
                // Test des evenements sur cet etat :
                // -- csEvtMsgDispo       ,trame recue
                // -- csEvtTimout         ,BlueDAG ne repond pas
                //*************************************************************************
                case csAT_SEND_TRAME:
                    switch (MsgTencode) {
                        // MsgTencode est le code de la trame recu
                        case csEvtMsgDispo:

                            // Lines other than OK, ERROR 05 and #0 are queued in
                            // tabTrameFIFO_BlueDAG as whole lines. OK ends the session with ATO,
                            // after queuing "OK" itself when nothing else was queued.
                            if (cmd.equals("OK"))
                            {
                                //*************************************************************************
                                // si aucune donnee n'a ete recue, insere la reponse pour debloquer la fifo
                                //*************************************************************************
                                if (!bDataAT) {
                                    // insere dans la fifo de reception
                                    InsertData_AT_FIFO_BlueDAG(cmd);
                                }

                                // sortie du mode AT
                                StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csEXIT_AT_MODE_ATT_CONNECT;

                                Send_AT_BlueDAG("ATO\r",100);

                            }
                            else if (cmd.equals("ERROR 05")) {
                                // sortie du mode AT
                                StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csEXIT_AT_MODE_ATT_CONNECT;
                                Send_AT_BlueDAG("ATO\r", 100);

                                // memorise pour indique la reponse au menu avant de sortir de la cmd AT
                                Message msgUSB =handlerRx.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString(EvtBlueDAG.csEvtCMD_KO.toString(),"NoData");
                                msgUSB.setData(bundle);
                                handlerRx.sendMessage(msgUSB);
                            } else if (cmd.equals("#0")) {

                                // retour au statet precedent
                                StateTTEBlueDAGDetect = AT_MemoEtatRetour;

                                Message msgUSB =handlerRx.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(),"NoData");
                                msgUSB.setData(bundle);
                                handlerRx.sendMessage(msgUSB);

                            }
                            else
                            {
                                 // insere le msg en FIFO
                                bDataAT=true;

                                // insere dans la fifo de reception
                                InsertData_AT_FIFO_BlueDAG(cmd);

                            }

                            break;

                        // A timeout ends the session without ATO; the lines queued so far stay in
                        // the FIFO for GetData_BlueDAG.
                        case csEvtTimout:

                            // retour au statet precedent
                            StateTTEBlueDAGDetect = AT_MemoEtatRetour;

                            // retorn en cmd normal
                            nModeComm=cstModeComNormal;

                            break;
                    }
                    break;
            }
        }
    }
}
