package com.bratarex.dagdetectionuhf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class BlueDAG {

    private String MemoCMDBlueDAG;
    private int nBloc_Start;
    private int nIndexFram;
    private int nMaxIndexFram;
    private int nModeComm;
    private int nNbArchiveMAX;
    int nNb_EssaiTX;
    private int nNbloc_A_Lire;
    private int nNumArchive_EnCours;
    private int nNumArchive_Manquante;
    private int nPTArchive;
    private int nStartAddIndexFram;
    public int nTimoutLectureSN;
    public String sAdresseMAC;
    private String sAdresseToWrite;
    private String sDataToWrite;
    private String sDumpToWrite;
    private String sMemoCmdAT;
    public String sNewNameBlueDAG;
    private BtInterface bt = null;
    TTEBlueDAGState StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
    TTEBlueDAGDetectState StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_REPOS;
    TTEBlueDAGDetectState AT_MemoEtat = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_REPOS;
    TTEBlueDAGDetectState AT_MemoEtatRetour = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_REPOS;
    private int cstModelBlueDAGUHF = 2;
    private String cstDumpDefautHF = "00;00;00;00;00;00;00;00;00;00;00;00;00;01;00;20;00;00;00;00;00;00;00;00;00;00;00;0A;14;0A;01;FF;03;01;02;01;00;00;00;00;00;00;00;00;00;00;00;00;00;00;00;00";
    private int cstDumpDefautLength = 51;
    private int nModelBlueDAG = 1;
    List<String> tabTrameFIFO_BlueDAG = new ArrayList<>();
    private int nAdrDumpEncour = cstMaskEncodageStartAdd;
    private int cstModeComAT = 2;
    List<Integer> tabDumpBlueDAG = new ArrayList<>();
    Handler ghBlueDAG;
    private float cstTensionMinHF;
    private float cstTensionMaxHF;
    private float cstPourcentMinHF;
    private float cstPourcentMaxHF;

    /**
     * toString returns the text used as the Bundle key in handler messages.
     */
    public enum EvtBlueDAGCom
        {
            csEvtMsgDispo("csEvtMsgDispo"),
            csEvtTimout("csEvtTimout"),
            csEvtTimerPolling("csEvtTimerPolling"),
            csEvtTimerRead("csEvtTimerRead"),
            csEvtBatRead("csEvtBatRead"),
            csEvtReadFail("csEvtReadFail"),
            csEvtTimerMAJ_Time("csEvtTimerMAJ_Time"),
            csEvtExitATMode("csEvtExitATMode");

            private String name = "";

            EvtBlueDAGCom(String name)
            {
                this.name = name;
            }

            public String toString()
            {
                return name;
            }
    }

    /**
     * GetBatterieLevel sends the same "v?". The state is set before sending so the reply is read
     * as a version here and as a battery level there.
     */
    public void GetVersion() {
        StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_ATT_VERSION;
        nNb_EssaiTX = 3;
        SendBlueDAG("v" + "?");
    }

    public void EraseMemory() {
        StateTTEBlueDAG = TTEBlueDAGState.csERASE_ATT;
        nNb_EssaiTX = 3;
        SendBlueDAG("EA");
    }

    public void GetArchives() {
        StopTimoutREAD();
        StopTimoutMAJ_Time();
        StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_ATT_0B_00;
        nNumArchive_Manquante = 0;
        nNb_EssaiTX = 3;
        SendBlueDAG("0B" + "0");
    }

    public void GetBatterieLevel() {
        StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_ATT_VBAT;
        nNb_EssaiTX = 3;
        SendBlueDAG("v" + "?");
    }

    public void GetBlueDAGName() {
        StopTimout();
        StopTimoutREAD();
        StopTimoutMAJ_Time();
        AT_MemoEtatRetour = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_REPOS;
        AT_MemoEtat = TTEBlueDAGDetectState.csAT_GET_BTN;
        sMemoCmdAT = "AT+BTN?\r";
        EnterComATMode();
    }

    public void EnterComATMode() {
        nModeComm = cstModeComAT;
        StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csENTER_AT_MODE_ATT_TX;
        nNb_EssaiTX = 3;
        // AT sends use the caller's timeout, here 30 ms instead of the usual 5000 ms.
        Send_AT_BlueDAG("!", 30);
    }

    public void GetDump() {
        StopTimout();
        StopTimoutREAD();
        StopTimoutMAJ_Time();
        StateTTEBlueDAG = TTEBlueDAGState.csGET_DUMP_ATT;
        nNb_EssaiTX = 3;
        tabDumpBlueDAG.clear();
        nAdrDumpEncour = 0;
        // The address is four uppercase hex digits, so 0 sends "RI0000" and 26 sends "RI001A".
        SendBlueDAG("RI" + String.format("%04X", nAdrDumpEncour));
    }

    public void GetForceVibrator() {
        StopTimoutREAD();
        StopTimoutMAJ_Time();
        StateTTEBlueDAG = TTEBlueDAGState.csVIBE_GET_FORCE_ATT;
        nNb_EssaiTX = 3;
        SendBlueDAG("v1");
    }

    /**
     * The archive store is circular: nPTArchive is the write pointer, nNumArchive_EnCours the one
     * being read. With 100 slots, reading 10 with pointer 15 gives 15-10-1 = 4; reading 90 with
     * pointer 5 wraps to (100-90)+5-1 = 14. Equal values take the wrap branch and give
     * nNbArchiveMAX-1.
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

    public void GetNbArchives() {
        StateTTEBlueDAG = TTEBlueDAGState.csGET_ARCHIVE_ATT;
        nNb_EssaiTX = 3;
        SendBlueDAG("xa");
    }

    public void GetTime() {
        StateTTEBlueDAG = TTEBlueDAGState.csGET_TIME_ATT;
        nNb_EssaiTX = 3;
        SendBlueDAG("GT");
    }

    public void GetTimeBip() {
            StopTimoutREAD();
            StopTimoutMAJ_Time();
            StateTTEBlueDAG = TTEBlueDAGState.csBIP_GET_TIME_ATT;
            nNb_EssaiTX = 3;
            SendBlueDAG("tb");
    }

    public void GetTimeVibrator() {
        StopTimoutREAD();
        StopTimoutMAJ_Time();
        StateTTEBlueDAG = TTEBlueDAGState.csVIBE_GET_TIME_ATT;
        nNb_EssaiTX = 3;
        SendBlueDAG("tv");
    }

    public void Read_Data(int Bloc_Start, int Nbloc_A_Lire, int TimoutLectureSN) {
        nTimoutLectureSN = TimoutLectureSN;
        nBloc_Start = Bloc_Start;
        nNbloc_A_Lire = Nbloc_A_Lire;
        StateTTEBlueDAG = TTEBlueDAGState.csREAD_DATA_ATT_SO;
        nNb_EssaiTX = 3;
        SendBlueDAG("SO");
    }

    public void Read_SN(int TimoutLectureSN) {
        nTimoutLectureSN = TimoutLectureSN;
        StateTTEBlueDAG = TTEBlueDAGState.csREAD_SN_ATT_SO;
        nNb_EssaiTX = 3;
        SendBlueDAG("SO");
    }

    /**
     * The retry count is left as the last command set it.
     */
    public void RestartBlueDAG() {
        StopTimout();
        StopTimoutREAD();
        StopTimoutMAJ_Time();
        StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_ATT_RestartBlueDAG;
        SendBlueDAG("WD2");
    }

    public void SendTX(String data) {
        StateTTEBlueDAG = TTEBlueDAGState.csATT_TX;
        nNb_EssaiTX = 3;
        SendBlueDAG("TX" + data);
    }

    public void SetArchivePointer(int NumArchive) {
        StopTimoutREAD();
        StopTimoutMAJ_Time();
        StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_ATT_0B_00;
        nNumArchive_Manquante = 0;
        nNb_EssaiTX = 3;
        // The archive number is decimal: 25 sends "0B25".
        SendBlueDAG("0B" + String.format("%d", NumArchive));
    }

    /**
     * A null name throws; an empty one becomes "BlueDAG". sAdresseMAC needs at least six
     * characters.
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
        sNewNameBlueDAG = MyNewNameBlueDAG + " " + sAdresseMAC.substring(sAdresseMAC.length() - 6).replace(":", "");
        // The AT command and the state to run it in are stored before EnterComATMode, which first
        // sends only "!".
        sMemoCmdAT = "AT+BTN=\"" +sNewNameBlueDAG + "\"\r";
                EnterComATMode();
    }

    public void Vibe() {
        StateTTEBlueDAG = TTEBlueDAGState.csVIBE_ATT_RM1;
        nNb_EssaiTX = 3;
        SendBlueDAG("RM1");
    }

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
        sAdresseToWrite = String.format("%04X", nIndexFram + nStartAddIndexFram);
        // The UHF default dump is used only when nModelBlueDAG equals 2; any other model gets the
        // HF one.
        if (nModelBlueDAG == cstModelBlueDAGUHF) {
            sDumpToWrite = cstDumpDefautUHF;
        }
        else {
            sDumpToWrite = cstDumpDefautHF;
        }
        sDataToWrite = sDumpToWrite.substring(0, nIndexFram);
        SendBlueDAG("WI" + sAdresseToWrite + sDataToWrite);
    }

    public void InsertData_AT_FIFO_BlueDAG(String MyData) {
        tabTrameFIFO_BlueDAG.add(MyData);
    }

    /**
     * Reads and removes index 1, not the head; the list must hold at least two frames or this
     * throws.
     */
    public String GetData_BlueDAG() {
        String sTrameRetour = tabTrameFIFO_BlueDAG.get(1);
        tabTrameFIFO_BlueDAG.remove(1);
        return sTrameRetour;
    }

    /**
     * Every command goes out with a trailing carriage return and is remembered for resending; each
     * send restarts a 5000 ms timeout.
     */
    public void SendBlueDAG(String sCMDuhf) {
        MemoCMDBlueDAG = sCMDuhf;
        bt.sendData(sCMDuhf + "\r");
        StartTimout(5000);
    }

    /**
     * With nNb_EssaiTX set to 3, a command is sent at most four times (one send and three
     * resends). After that a csEvtReadFail message with value "NoData" goes to the handler.
     */
    public void SendBlueDAGAgainRead() {
        if (nNb_EssaiTX > 0) {
            nNb_EssaiTX--;
            SendBlueDAG(MemoCMDBlueDAG);
        }
        else {
            Message MessageToMain = ghBlueDAG.obtainMessage();
            Bundle MessageDataBlueDAG = new Bundle();
            MessageDataBlueDAG.putString(EvtBlueDAGCom.csEvtReadFail.toString(), "NoData");
            MessageToMain.setData(MessageDataBlueDAG);
            ghBlueDAG.sendMessage(MessageToMain);
        }
    }

    /**
     * Same retry rule as SendBlueDAGAgainRead, but it reports exhaustion with the csEvtCMD_KO key.
     * It resends whatever was sent last, AT commands included.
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

    public void Send_AT_BlueDAG(String sCMDat, int Timout_ms) {
        MemoCMDBlueDAG = sCMDat;
        bt.sendData(sCMDat + "\r");
        StartTimout(Timout_ms);
    }

    /**
     * Throws if n exceeds the string length.
     */
    public String Right(String s, int n) {
        return s.substring(s.length() - n, s.length());
    }

    public String Left(String s, int n){
        return s.substring(0,  n - 1);
    }

    private class TTE_BlueDAG {
        float rCoefADCHF, rPMin, rPMax, rTMin, rTMax, rA, rB, rBatteryLevel;
        String cstNbArchToRead = "100";
        Handler handlerRx = null;
        /**
         * The HF limits are copied when the object is built; later changes to the outer fields are
         * not seen.
         */
        TTE_BlueDAG(Handler _handlerRx) {
            handlerRx = _handlerRx;
            rPMin = cstPourcentMinHF;
            rPMax = cstPourcentMaxHF;
            rTMin = cstTensionMinHF;
            rTMax = cstTensionMaxHF;
        }

        /**
         * Going through Float.toString rounds the printed decimal, so 2.345f with 2 places gives
         * 2.35 (half up). The result is the nearest float.
         */
        private float round(float d, int decimalPlace) {
            BigDecimal bd = new BigDecimal(Float.toString(d));
            bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
            return bd.floatValue();
        }
    }

}
