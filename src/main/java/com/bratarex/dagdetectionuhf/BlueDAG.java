package com.bratarex.dagdetectionuhf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BlueDAG {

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

        /**
         * The returned string is used as the Bundle key for the event, so each one must stay
         * unique.
         */
        public String toString(){
            return name;
        }
    }

    private class TTE_COM_BlueDAG{
        Handler handlerRx = null;

        TTE_COM_BlueDAG(Handler h){
            handlerRx = h;
        }

        public void Connected(Boolean cnx){
            Message e = handlerRx.obtainMessage();
            Bundle b = new Bundle();

            // cnx must not be null, because comparing a Boolean with true unboxes it. The listener
            // tells the two events apart by the key; the value is always "1".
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

    private int nNumArchive_Precedente = 0;
    private int nNumArchive_Manquante = 0;
    private int nPTArchive = 0;
    private int nNbArchiveMAX = 0;
    private int nNbArchive = 0;
    private int nNumArchive_EnCours = 0;
    private int nIndexFram = 0;
    private int nMaxIndexFram = 0;
    private int nBloc_Start = 0;
    private int nNbloc_A_Lire = 0;
    private int nBloc_en_Cour = 0;
    private String dDate;
    private String hTime;
    private String sSN;
    private int cstModelBlueDAGHF = 1;
    private int cstModelBlueDAGUHF = 2;
    /**
     * nAdrDumpEncour is initialised from this field. Java runs field initialisers in declaration
     * order, so this declaration must stay above it, or the start address would read 0.
     */
    private int cstMaskEncodageStartAdd = 40;
    private int cstMaskEncodageEndAdd = 44;

    private String cstDumpDefautHF = "00;00;00;00;00;00;00;00;00;00;00;00;00;01;00;20;00;00;00;00;00;00;00;00;00;00;00;0A;14;0A;01;FF;03;01;02;01;00;00;00;00;00;00;00;00;00;00;00;00;00;00;00;00";
    private String cstDumpDefautUHF = "FF;FF;FF;FF;FF;FF;FF;FF;FF;FF;FF;FF;FF;01;FF;20;FF;FF;FF;FF;FF;FF;FF;FF;FF;FF;FF;0A;0A;0A;01;01;64;01;02;01;FF;00;11;02;FF;FF;FF;FF;FF;FF;FF;FF;00;00;00;00";
    private int cstDumpDefautLength = 51;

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

    private String sDumpToWrite;
    private String sAdresseToWrite;
    private String sDataToWrite;
    private String sBlocToWrite;
    private String DataRx;
    private ManageDataThread MngData;

    public String sDeviceNameBlueDAG;

    private int nModelBlueDAG = 1;// 1= HF -- 2= UHF

    public String sDesignation;
    public String sAdresseMAC;
    public String sAdresseMAC_AT;
    private int nFormatEncodage;
    public String sVersion;
    private String sMemoCmdAT;

    List<String> tabTrameFIFO_BlueDAG = new ArrayList<String>();
    List<String> tabBloc_Data = new ArrayList<String>();

    //==============GESTION MODE AT =======
    private int nAdrDumpEncour = cstMaskEncodageStartAdd;
    private int nModeComm;
    private int cstModeComNormal = 1;
    private int cstModeComAT = 2;


    List<Integer> tabDumpBlueDAG = new ArrayList<Integer>();
    List<String> tabRxBlueDAG = new ArrayList<String>();
    public String sNewNameBlueDAG;

    private BtInterface bt = null;
    private TTE_COM_BlueDAG TTECom;

    Timer tmrTimoutCOM;
    Timer tmrRead;
    Timer tmrUpdateTime;
    Timer tmrTimout;
    public int nIntervalRead;
    public int nIntervalMAJ_Time;
    public int nIntervalReconnect;
    public int nNbTryReconnect;
    private int nOffsetEncodage;
    private String sMaskEncodage;
    private int nTypeEncodage;
    private int nStartAddIndexFram;
    Handler ghBlueDAG;
    private Boolean bConnect;
    boolean bDataAT;
    public boolean gbReconnecte;
    public int nNbTryReconnecte;
    public int nTimoutLectureSN;
    TTEBlueDAGState StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
    TTEBlueDAGDetectState StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_REPOS;
    TTEBlueDAGDetectState AT_MemoEtat = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_REPOS;
    TTEBlueDAGDetectState AT_MemoEtatRetour = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_REPOS;

    private String MemoCMDBlueDAG;
    int nNb_EssaiTX;

    private int nDureeVibreur;
    private int	nDureeBIP;
    private int nForceVibreur;
    private TTE_BlueDAG TTEMain;
    public BlueDAG(String _sDeviceName,Handler _gh) {
        ghBlueDAG = _gh;
        TTECom = new TTE_COM_BlueDAG(ghBlueDAG);
        TTEMain = new TTE_BlueDAG(ghBlueDAG);
        sDeviceNameBlueDAG = _sDeviceName;
        DataRx = "";

        MngData = new ManageDataThread(handlerBlueDAGCom);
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
    public void ConnectBlueDAG(boolean bRead){

        bt = new BtInterface(handlerStatus, hReceiveCOM, sDeviceNameBlueDAG);
        bt.connect();

        // With bRead set, the periodic read timer starts at once. Otherwise the version request
        // goes out right after connect is called, before the link reports its state.
        if (bRead)	{
            StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_ATT_TIMOUT;
            StartTimoutRead(nIntervalRead);

        } else {
            GetVersion();
        }
    }
    public void CloseBlueDAG(){

        // All timers stop before the states reset, so no new tick is posted after close. A message
        // that is already queued can still reach handlerBlueDAGCom.
        StopTimout();
        StopTimoutREAD();
        StopTimoutMAJ_Time();
        StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
        StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_REPOS;
        TTEComState StateCOM = TTEComState.csATT_STX;
        nModeComm = cstModeComNormal;

        Message e = ghBlueDAG.obtainMessage();
        Bundle b = new Bundle();
        // The host handler is told that the link is closed; here the value is "NoData" instead of
        // "1".
        b.putString(EvtBlueDAG.csEvtCOMNOTOPEN_BlueDAG.toString(), "NoData");
        e.setData(b);
        ghBlueDAG.sendMessage(e);

        MngData = null;
        if (bt != null) {
            bt.close();
            bt = null;
        }
    }
    /**BEGIN MANAGE TIMOUT READ------------------------------------------------------------------*/
    // The timer itself is created on the handler's thread.
    private void StartTimoutRead(int _Interval){
        Message msg = HandlerRead.obtainMessage();
        msg.arg1 = _Interval;
        HandlerRead.sendMessage(msg);
    }
    private void StartRead(int _Interval) {

        StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_ATT_TIMOUT;

        // A timer that is already running is kept as it is, so a second call neither restarts it
        // nor changes its interval. Call StopTimoutREAD first to apply a new interval.
        if (tmrRead == null)
        {
            tmrRead = new Timer();
            TimerTask InvokeTimoutRead = new TimerTask() {
                // This runs on the Timer's own thread. The tick is turned into a message so that
                // TTE runs on the handler's thread.
                public void run() {
                    RiseTimoutREAD();
                }
            };
            // The first tick comes after one interval, then one every interval. nIntervalRead
            // defaults to 800 ms.
            tmrRead.schedule(InvokeTimoutRead, _Interval, _Interval);
        }
    }
    private void RiseTimoutREAD(){
        Message e = handlerBlueDAGCom.obtainMessage();

        Bundle b = new Bundle();
        b.putString(EvtBlueDAGCom.csEvtTimerRead.toString(), "NoData");
        e.setData(b);
        handlerBlueDAGCom.sendMessage(e);
    }


    private void StopTimoutREAD(){
        if (tmrRead != null){
            tmrRead.cancel();
            // A cancelled Timer cannot be scheduled again. The reference is dropped so that the
            // next start builds a new one; the other two timers follow the same rule.
            tmrRead = null;
        }
    }

    /**END MANAGE TIMOUT READ--------------------------------------------------------------------*/
    /**BEGIN MANAGE TIMOUT MAJ_TIME----------------------------------------------------------------*/

    private void StartTimoutMAJ_Time(int _Interval){

        // The interval travels in arg1. nIntervalMAJ_Time defaults to 30000 ms.
        Message msg = HandlerMAJ_Time.obtainMessage();
        msg.arg1 = _Interval;
        HandlerMAJ_Time.sendMessage(msg);
    }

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

        // The try counter is reset and bRead is kept for the reconnect. The timeout then fires
        // after nIntervalReconnect, 10000 ms by default.
        StateTTEBlueDAG = TTEBlueDAGState.cstTTE_BlueDAG_ATT_RiseTryReconnect;
        nNbTryReconnecte = 0;
        gbReconnecte = bRead;
        StartTimout(nIntervalReconnect);
    }

    /**BEGIN MANAGE FIFO-BlueDAG------------------------------------------------------------------*/
    final Handler hReceiveCOM = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Received chunks are appended across messages, and this handler never clears DataRx.
            DataRx += msg.getData().getString("receivedData");
            Log.i("BlueDAG"+sDeviceNameBlueDAG, DataRx);
        }
    };

    final Handler handlerStatus = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // arg1 is 1 for connected and 2 for disconnected; any other value is ignored.
            int nEtatConnection = msg.arg1;
            if(nEtatConnection==1){


                bConnect = true;
                TTECom.Connected(bConnect);
                MngData.start();
                GetVersion();
            }
            else
            if(nEtatConnection==2){

                bConnect = false;
                TTECom.Connected(bConnect);

                Log.i("BlueDAG"+sDeviceNameBlueDAG, "BT Disconnected");

            }
        }
    };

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
     * Every event that reaches this handler cancels tmrTimout first. A timeout started by
     * StartTimout therefore fires at most once, and any read or time-update tick also cancels it.
     * TTE always sees the message before TTEDetect.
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

        // Read polling stops before the time command is sent, and it is not restarted here.
        StopTimoutREAD();

        // SimpleDateFormat uses the device's default time zone, so the device clock is set to
        // local time.
        SimpleDateFormat sdfdd = new SimpleDateFormat("ddMMyy");
        SimpleDateFormat sdfhh = new SimpleDateFormat("HHmmss");
        Date now = new Date();
        String sdd = sdfdd.format(now);
        String shh = sdfhh.format(now);

        StateTTEBlueDAG = TTEBlueDAGState.csSET_TIME_ATT;
        nNb_EssaiTX = 3;
        // The command is "SH", then HHmmss, then ddMMyy, for 2 + 6 + 6 = 14 characters.
        SendBlueDAG("SH" + shh + sdd);



    }
}
