package com.bratarex.dagdetectionuhf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the settings and device data of one BlueDAG link. These fields are read and written by the
 * inner state machine as replies arrive.
 */
public class BlueDAG {
    //état de la tâche MAE_Principal
    TTEBlueDAGState StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;


    //évenements
    public enum EvtBlueDAGCom
    {
        /**
         * Each label is identical to its constant name. Keys built from toString() are resolved
         * with valueOf(), which matches the constant name, so the two must stay identical.
         */
        csEvtMsgDispo (             "csEvtMsgDispo"),
        csEvtTimout(                "csEvtTimout"),
        csEvtTimerPolling  (        "csEvtTimerPolling"),
        csEvtTimerRead     (        "csEvtTimerRead"),
        csEvtBatRead       (        "csEvtBatRead"),
        csEvtReadFail  (            "csEvtReadFail"),
        csEvtTimerMAJ_Time  (       "csEvtTimerMAJ_Time"),
        csEvtExitATMode          ( "csEvtExitATMode");

        private String name = "";
        EvtBlueDAGCom(String name) {
            this.name = name;
        }
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Values sent in a command and later compared with the device's echoed reply (vibrator, beep,
     * FRAM address and data), plus the time and date last read back.
     */
    private int nDureeBIP;
    private  String dDate;
    private int nForceVibreur;
    private int nDureeVibreur;
    private int nIndexFram;
    private  String hTime;
    private int nMaxIndexFram;
    private int nStartAddIndexFram;
    private String sAdresseToWrite;
    private String sDataToWrite;
    private String sBlocToWrite;
    private String MemoCMDBlueDAG;
    /**
     * Reconnection control: nNbTryReconnecte is the attempt counter and nNbTryReconnect the
     * inclusive limit it is compared with.
     */
    public boolean gbReconnecte ;
    public int nNbTryReconnecte ;

    /**
     * Intervals passed to StartTimoutRead and StartTimoutMAJ_Time. A value of 0 or less for
     * nTimoutLectureSN disables the SN wait timeout.
     */
    public int nIntervalRead ;
    public  int nIntervalMAJ_Time;
    public int nNbTryReconnect ;
    public int nTimoutLectureSN;
    // Version du BlueDAG
    public String sVersion;
    // Numéro de série
    private String sSN;
    // Nombre d'archive enregistrée
    private int nNbArchive;
    // Ptr sur dernière archive enregistrée
    private  int nPTArchive;
    // Nombre d'archive max qu'il est possible d'enregistrer
    private int nNbArchiveMAX;
    // Modèle détecté : cstModelBlueDAGHF ou cstModelBlueDAGUHF
    private int nModelBlueDAG = 1;
    /**
     * Model identifiers. nModelBlueDAG stays HF (1) until a version reply ending in "40" selects
     * UHF.
     */
    private int cstModelBlueDAGHF = 1 ;
    private int cstModelBlueDAGUHF = 2;
    private float cstPourcentMaxUHF ;
    private float cstPourcentMinUHF ;
    private float cstTensionMaxUHF ;
    private float cstTensionMinUHF ;
    private float cstCoefADCUHF ;
    private float cstPourcentMinHF ;
    private float cstPourcentMaxHF  ;
    private float cstTensionMaxHF   ;
    private float cstTensionMinHF   ;
    private float cstCoefADCHF   ;
    /**
     * Inclusive address range for the encoding mask. The mask state decides which replies are kept
     * in sMaskEncodage.
     */
    private int cstMaskEncodageStartAdd = 0x0028 ;
    private int cstMaskEncodageEndAdd = 0x002C;
    /**
     * Retry budget, set back to 3 before every new command.
     */
    int nNb_EssaiTX;
    // liste de tous les blocs de Datas ordonné
    List<String> tabBloc_Data = new ArrayList<>();
    /**
     * nNbloc_A_Lire counts down once per stored block, while nBloc_en_Cour counts up from
     * nBloc_Start.
     */
    private  int nNbloc_A_Lire;
    private  int nBloc_Start;
    private  int nBloc_en_Cour;
    /**
     * Current and previous archive index. −1 means there is no archive.
     */
    private  int nNumArchive_EnCours;
    private  int nNumArchive_Precedente;
    /**
     * The mask read resets this counter to cstMaskEncodageStartAdd before it starts. The dump read
     * also advances it.
     */
    private int nAdrDumpEncour = cstMaskEncodageStartAdd;
    /**
     * One value per DI reply, parsed from hexadecimal, in the order the addresses were read.
     * csWRITE_FRAM_ATT uses the echoed address as an index into this list.
     */
    List<Integer> tabDumpBlueDAG = new ArrayList<>();
    /**
     * Fields of the last frame received, split on carriage returns.
     */
    List<String> tabRxBlueDAG = new ArrayList<>();
    private  int nTypeEncodage;
    private  int nFormatEncodage;

    private int nOffsetEncodage;
    private  String sMaskEncodage;


    /**
     * Runs the command/reply state machine. TTE takes one Message, derives the event and the frame
     * fields, and acts according to StateTTEBlueDAG. handlerRx must be set before any event that
     * reports to the application.
     */
    private class TTE_BlueDAG {

        /**
         * Slope and offset of the battery line, set in the version states and reused by the VBAT
         * states.
         */
        float rA;
        float rB;
        float rBatteryLevel;
        float rCoefADCHF ;
        /**
         * These four bounds start from the HF fields when the inner object is built. After that
         * they change only in the version states, which reload all four.
         */
        float rPMax = cstPourcentMaxHF;
        float rPMin = cstPourcentMinHF;
        float rTMax = cstTensionMaxHF;
        float rTMin = cstTensionMinHF;

        Handler handlerRx;
        public void TTE(Message Msg_in) {
            String Evt_BlueDAG;
            String Msg_Data;
            String type;


            // The event name comes from the bundle's key set. Set.toString() gives "[key]", and
            // removing the brackets leaves the key. This works only when the bundle holds exactly
            // one key. With two keys the text becomes "a, b" and the valueOf lookup below throws.
            Evt_BlueDAG = Msg_in.getData().keySet().toString();
            Evt_BlueDAG = Evt_BlueDAG.replace("[","");
            Evt_BlueDAG = Evt_BlueDAG.replace("]","");

            // The payload is the string stored under that same key. "NoData" marks an event with
            // no frame. Any other value must be a frame of at least three characters, or
            // substring(3) throws. A key with no string value gives null here, and equals() then
            // throws a NullPointerException.
            Msg_Data = Msg_in.getData().getString(Evt_BlueDAG);

            // For "NoData" the type is left empty, so every type test below is false. A
            // csEvtMsgDispo without a frame therefore does nothing in most states.
            if (!Msg_Data.equals("NoData")) {
                // Frame layout: two type characters, one separator character that is dropped
                // without being checked, then fields separated by carriage returns. For "XA:0F"
                // the type is "XA" and the only field is "0F". For "V=,a\rb\rc" the type is "V="
                // and the fields are "a", "b" and "c". A frame of exactly three characters gives a
                // type and an empty field list.
                type = Msg_Data.substring(0, 2);//type trame  received
                String buff = Msg_Data.substring(3);//enleve le type de la trame
                // The field list is cleared only when a frame arrives. Timer and timeout events
                // leave the fields of the last frame in place, and none of the timeout branches
                // below reads them.
                tabRxBlueDAG.clear();
                while (buff.length()>0) {//decoupage de Msg_Data
                    // The test is "> 0", not ">= 0", so a carriage return at position 0 is not
                    // treated as a separator. For "a\r\rb" the fields are "a" and then "\rb" as
                    // one final field, and the loop stops there. A trailing carriage return ends
                    // the loop without adding an empty field: "a\r" gives just "a".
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

             // valueOf throws IllegalArgumentException unless the key is the exact name of an
             // EvtBlueDAGCom constant.
             EvtBlueDAGCom entree = EvtBlueDAGCom.valueOf(Evt_BlueDAG);
            //sélection de l'action
            switch (StateTTEBlueDAG) {
                // At rest only three events act: a frame, the time-update timer and leaving AT
                // mode. Polling, read and battery timers, read failures and timeouts reach default
                // and are dropped.
                case csTTE_BlueDAG_REPOS: {
                    switch (entree) {
                        case csEvtMsgDispo: {
                            // These reply rules repeat in most states. "#0" returns to REPOS and
                            // reports csEvtBlueDAG_RESET. "ER" reports csEvtDAG_NonDAG without
                            // changing state. In the command states, "??" and a timeout both
                            // resend through SendBlueDAGAgain.
                            if (type.equals("#0")) {
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                // Evènement vers application
                                Message Msg_RIEN = handlerRx.obtainMessage();
                                Bundle bundleRIEN = new Bundle();
                                bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(), "NoData");
                                Msg_RIEN.setData(bundleRIEN);
                                handlerRx.sendMessage(Msg_RIEN);
                            } else {
                                // "#6" and any other unexpected type stay in REPOS without sending
                                // an event.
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
                        // The time update runs only from REPOS. A csEvtTimerMAJ_Time that arrives
                        // while a command is in progress reaches default and is dropped.
                        case csEvtTimerMAJ_Time: {
                            SetTime();
                            break;
                        }
                        // Leaving AT mode rearms both periodic timers.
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
                // Both reconnection wait states share these rules. The timeout chooses between
                // another attempt and giving up.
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
                            // Retries are counted inclusively: another attempt is scheduled while
                            // nNbTryReconnecte ≤ nNbTryReconnect. This state only reads the
                            // counter; it is raised in csTTE_BlueDAG_ATT_Timer_TryReconnect.
                            // Example: starting from 0 with a limit of 2, connections are tried at
                            // 0, 1 and 2. Once the counter is 3, a timeout here closes the link
                            // and reports csEvtCOM_RECONNECT_ERROR_BlueDAG.
                            if (nNbTryReconnecte <= nNbTryReconnect) {
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_ATT_Timer_TryReconnect;
                                // Evènement vers application
                                Message Msg_out = handlerRx.obtainMessage();
                                Bundle bundleRIEN = new Bundle();
                                bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_TryReConnect.toString(), "NoData");
                                Msg_out.setData(bundleRIEN);
                                handlerRx.sendMessage(Msg_out);
                                // StartTimout(100) arms the delay before the next connection
                                // attempt. That timeout is handled in
                                // csTTE_BlueDAG_ATT_Timer_TryReconnect.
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
                case csTTE_BlueDAG_ATT_Timer_TryReconnect: {
                    switch (entree) {
                        case csEvtTimout: {
                            if (nNbTryReconnecte <= nNbTryReconnect) {
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                // The state goes to REPOS before ConnectBlueDAG is called, and the
                                // counter is raised only after the call returns.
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
                case csTTE_BlueDAG_ATT_VERSION_INIT:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals("V=")) {
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_ATT_NbArchive;
                                sVersion = tabRxBlueDAG.get(0);

                                // The model is chosen from the version text through Right(…, 2).
                                // "40" selects the UHF constants; anything else selects the HF
                                // ones.
                                if (Right(tabRxBlueDAG.get(0), 2).equals("40")) {
                                    nModelBlueDAG = cstModelBlueDAGUHF;
                                    rPMax = cstPourcentMaxUHF;
                                    rPMin = cstPourcentMinUHF;
                                    rTMax = cstTensionMaxUHF;
                                    rTMin = cstTensionMinUHF;
                                } else {
                                    nModelBlueDAG = cstModelBlueDAGHF;
                                    rPMax = cstPourcentMaxHF;
                                    rPMin = cstPourcentMinHF;
                                    rTMax = cstTensionMaxHF;
                                    rTMin = cstTensionMinHF;
                                }
                                // rA and rB are the slope and offset of the straight line through
                                // (rTMin, rPMin) and (rTMax, rPMax), which turns a voltage into a
                                // percentage. Example: with rTMin 3.0, rTMax 4.2, rPMin 0 and
                                // rPMax 100, rA = 100 / 1.2 ≈ 83.33 and rB = 0 − 3.0 × 83.33 =
                                // −250, so 3.6 V gives 83.33 × 3.6 − 250 = 50. rTMax must differ
                                // from rTMin. Float division by zero does not throw; it gives an
                                // infinite or NaN slope.
                                rA = (rPMax - rPMin) / (rTMax - rTMin);
                                rB = (rPMin - (rTMin * ((rPMax - rPMin) / (rTMax - rTMin))));
                                // Field 1 is the raw reading in decimal. It is scaled by
                                // rCoefADCHF into a voltage, mapped through the line above, then
                                // passed through round(…, 1). Continuing the example, a raw 1800
                                // with a coefficient of 0.002 gives 3.6 and so 50.
                                rBatteryLevel = round(Float.parseFloat(tabRxBlueDAG.get(1)) * rCoefADCHF * rA + rB, 1);
                                // The level is clamped to [0, 100], so a reading outside the
                                // calibration range never shows as negative or above full. A NaN
                                // result passes through Math.min and Math.max unchanged.
                                rBatteryLevel = Math.min(rBatteryLevel, (float) 100.0);
                                rBatteryLevel = Math.max(rBatteryLevel, (float) 0.0);
                                // Fields 2 to 4 are hexadecimal: "1F" gives 31. The reply must
                                // carry at least five fields (version, raw battery, count,
                                // pointer, maximum), or get() throws IndexOutOfBoundsException.
                                nNbArchive = Integer.parseInt(tabRxBlueDAG.get(2), 16);
                                nPTArchive = Integer.parseInt(tabRxBlueDAG.get(3), 16);
                                nNbArchiveMAX = Integer.parseInt(tabRxBlueDAG.get(4), 16);
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                // Every new command starts with nNb_EssaiTX back at 3, so retries
                                // left over from the previous command do not carry over.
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
                                sVersion = (String) tabRxBlueDAG.get(0);

                                // bUHF is kept in a variable because, after the archive fields are
                                // read, it also decides whether the encoding parameters are
                                // queried first.
                                boolean bUHF = Right(tabRxBlueDAG.get(0), 2).equals("40");
                                if (bUHF) {
                                    nModelBlueDAG = cstModelBlueDAGUHF;
                                    rPMax = cstPourcentMaxUHF;
                                    rPMin = cstPourcentMinUHF;
                                    rTMax = cstTensionMaxUHF;
                                    rTMin = cstTensionMinUHF;
                                    // The ADC coefficient is chosen together with the model. The
                                    // VBAT states reuse it, with rA and rB, without reloading any
                                    // of them.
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
                                rBatteryLevel = round((float) Float.parseFloat((String) tabRxBlueDAG.get(1)) * rCoefADCHF * rA + rB, 1);
                                rBatteryLevel = Math.min(rBatteryLevel, (float) 100.0);
                                rBatteryLevel = Math.max(rBatteryLevel, (float) 0.0);
                                nNbArchive = Integer.parseInt((String) tabRxBlueDAG.get(2), 16);
                                nPTArchive = Integer.parseInt((String) tabRxBlueDAG.get(3), 16);
                                nNbArchiveMAX = Integer.parseInt((String) tabRxBlueDAG.get(4), 16);
                                // UHF units read the encoding type (RI0026), the offset (RI0027)
                                // and the mask before "xa". HF units send "xa" at once. Both paths
                                // end in csTTE_BlueDAG_ATT_NbArchive.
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
                case csTTE_BlueDAG_ATT_NbArchive:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals("XA")) {
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_ATT_0B_E2END;
                                // The archive count from the V= reply is overwritten with the XA
                                // value, in hexadecimal. Both archive indexes are set to one below
                                // the pointer. A pointer of 5 gives index 4; a pointer of 0 gives
                                // −1, the same "none" value the erase path writes.
                                nNbArchive = (int) Integer.parseInt((String) tabRxBlueDAG.get(0), 16);
                                nNumArchive_EnCours = nPTArchive - 1;
                                nNumArchive_Precedente = nPTArchive - 1;
                                // Evènement vers application
                                Message Msg_out = handlerRx.obtainMessage();
                                Bundle bundleRIEN = new Bundle();
                                bundleRIEN.putString(EvtBlueDAG.csEvtBlueDAG_OK_BlueDAG.toString(), "NoData");
                                Msg_out.setData(bundleRIEN);
                                handlerRx.sendMessage(Msg_out);
                                nNb_EssaiTX = 3;
                                // The pointer was parsed from hexadecimal but is sent in decimal.
                                // A pointer field of "0A" becomes 10, so the command is "0B10".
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
                case csTTE_BlueDAG_ATT_0B_E2END:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals("E2")) {
                                // Only an E2 frame whose first field is exactly "END" moves on.
                                // Other E2 frames are absorbed while the state waits for the next
                                // one. Any other frame type except "??" is ignored here.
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
                case csTTE_BlueDAG_ATT_0B_VBAT:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            // The battery level is recomputed with the rA, rB and rCoefADCHF set
                            // during the version exchange; this state does not reload them. The
                            // field layout is the same as in the version reply.
                            if (type.equals("V=")) {
                                // Calcul niveau de batterie
                                rBatteryLevel = round(Float.parseFloat(tabRxBlueDAG.get(1)) * rCoefADCHF * rA + rB, 1);
                                // The int bound 100 is widened to float. The level is clamped to
                                // [0, 100], as in the version states.
                                rBatteryLevel = Math.min(100, rBatteryLevel);
                                rBatteryLevel = Math.max(0, rBatteryLevel);
                                nNbArchive = Integer.parseInt((String) tabRxBlueDAG.get(2), 16);
                                nPTArchive = Integer.parseInt((String) tabRxBlueDAG.get(3), 16);
                                nNbArchiveMAX = Integer.parseInt((String) tabRxBlueDAG.get(4), 16);
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                // This starts the periodic cycle: the read and time-update timers
                                // are armed, then SetTime() is called once.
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
                case csTTE_BlueDAG_ATT_VBAT:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals("V=")) {
                                // Calcul niveau de batterie
                                rBatteryLevel = round(Float.parseFloat(tabRxBlueDAG.get(1)) * rCoefADCHF * rA + rB, 1);
                                rBatteryLevel = Math.min(100, rBatteryLevel);
                                rBatteryLevel = Math.max(0, rBatteryLevel);
                                nNbArchive = Integer.parseInt((String) tabRxBlueDAG.get(2), 16);
                                nPTArchive = Integer.parseInt((String) tabRxBlueDAG.get(3), 16);
                                nNbArchiveMAX = Integer.parseInt((String) tabRxBlueDAG.get(4), 16);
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
                case csATT_SO:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            // Here the whole reply type must equal MemoCMDBlueDAG. The other
                            // command states compare only its first two characters, so a stored
                            // command longer than two characters never matches in this state.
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
                case csATT_TX:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            // Only the first two characters of MemoCMDBlueDAG are compared with
                            // the reply type. Every state that uses substring(0, 2) needs
                            // MemoCMDBlueDAG to hold at least two characters, or substring throws.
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
                // Serial read chain: the reply to the stored command sends TX4, the TX reply sends
                // OR, and the OR reply opens the wait for an SN frame.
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
                                // A timeout for the SN wait is armed only when nTimoutLectureSN is
                                // positive. With 0 or less, the state waits for an SN frame with
                                // no time limit.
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
                            // The serial number is stored and the application is told, but the
                            // state stays csREAD_SN_ATT_SN. Each further SN frame repeats this
                            // step.
                            if (type.equals("SN")) {
                                sSN = (String) tabRxBlueDAG.get(0);
                                // Evènement vers application
                                Message Msg_RIEN = handlerRx.obtainMessage();
                                Bundle bundleRIEN = new Bundle();
                                bundleRIEN.putString(EvtBlueDAG.csEvtDAG_NonDAG.toString(),"NoData");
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
                        case csEvtTimout:
                            // Unlike the other states, a timeout while waiting for the serial
                            // number does not resend. It returns to REPOS and reports
                            // csEvtSN_Timout.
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
                // Data read chain: stored command → TX5 → BK<n> → OR → SN → 00 frame with the
                // block, then SO before the next BK and after the last block.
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
                                // The block index and the collected data are reset here, at the
                                // start of every block read. Blocks gathered by an earlier read
                                // are discarded.
                                nBloc_en_Cour = nBloc_Start;
                                tabBloc_Data.clear();
                                // Block numbers are sent in decimal: block 12 gives "BK12".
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
                case csREAD_DATA_ATT_UR:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals(MemoCMDBlueDAG.substring(0, 2))) {
                                StateTTEBlueDAG = TTEBlueDAGState.csREAD_DATA_ATT_SN;
                                // As in the serial read, the SN wait has a timeout only when
                                // nTimoutLectureSN is positive.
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
                case csREAD_DATA_ATT_SN:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            // The serial number of this read is kept, and the state moves on to
                            // wait for the block's 00 frame.
                            if(type.equals("SN")) {
                                sSN = (String) tabRxBlueDAG.get(0);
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
                            // As in the serial read, a timeout during the SN wait does not resend.
                            // It ends in REPOS with csEvtSN_Timout.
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
                                // A block reply must carry exactly two fields. Field 1 is the
                                // block data, appended to tabBloc_Data in the order the blocks are
                                // read.
                                if (tabRxBlueDAG.size() == 2) {
                                    tabBloc_Data.add(tabRxBlueDAG.get(1));
                                    nBloc_en_Cour++;
                                    nNbloc_A_Lire--;
                                    // nNbloc_A_Lire must be at least 1 when the read starts. The
                                    // test is for equality, so the read ends only when the count
                                    // reaches exactly 0. Example: with nBloc_Start 4 and 3 blocks
                                    // to read, blocks 4, 5 and 6 are stored and nBloc_en_Cour ends
                                    // at 7.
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
                                    // A reply with a different number of fields sends SO and
                                    // returns to csREAD_DATA_ATT_SO. From there the chain passes
                                    // through the TX step again, which resets nBloc_en_Cour to
                                    // nBloc_Start and clears tabBloc_Data.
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
                case csREAD_DATA_ATT_SO_NEXT:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            // The next block is requested with the index that was already advanced
                            // in the 00 state.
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
                case csREAD_DATA_ATT_SO_END:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            // The final SO reply ends the read. tabBloc_Data then holds every
                            // block in order, and csEvtData_OK is reported.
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
                // Write chain: stored command → TX5 → "WD" + block + data → SN frame → 00 frame
                // whose data is compared with what was written.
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
                case csWRITE_DATA_ATT_TX:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals(MemoCMDBlueDAG.substring(0, 2))) {
                                StateTTEBlueDAG = TTEBlueDAGState.csWRITE_DATA_ATT_SN;
                                nNb_EssaiTX = 3;
                                // sBlocToWrite and sDataToWrite are joined as they are; no
                                // separator or padding is added here.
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
                            if (type.equals("SN")) {
                                // A serial number equal to 1, 2 or 3 written as sixteen hex digits
                                // counts as a failed write. csEvtWriteData_KO is sent and the
                                // state is left unchanged. The comparison is on exact text, so "1"
                                // without leading zeros does not match.
                                if ((tabRxBlueDAG.get(0).equals("0000000000000001")) || (tabRxBlueDAG.get(0).equals("0000000000000002")) || (tabRxBlueDAG.get(0).equals("0000000000000003"))) {
                                    // Evènement vers application
                                    Message Msg_out = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtWriteData_KO.toString(), "NoData");
                                    Msg_out.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_out);
                                } else {
                                    StateTTEBlueDAG = TTEBlueDAGState.csWRITE_DATA_ATT_00;
                                    sSN = (String) tabRxBlueDAG.get(0);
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
                                // The block read back in field 1 must equal sDataToWrite as text.
                                // If it differs, the state returns to waiting for an SN frame
                                // without sending anything. Only a matching 00 frame ends with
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
                // This is the same chain as the plain write, with "WC" in place of "WD".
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
                                if ((tabRxBlueDAG.get(0).equals("0000000000000001")) || (tabRxBlueDAG.get(0).equals("0000000000000002")) || (tabRxBlueDAG.get(0).equals("0000000000000003"))) {
                                    // Evènement vers application
                                    Message Msg_out = handlerRx.obtainMessage();
                                    Bundle bundleRIEN = new Bundle();
                                    bundleRIEN.putString(EvtBlueDAG.csEvtWriteData_KO.toString(), "NoData");
                                    Msg_out.setData(bundleRIEN);
                                    handlerRx.sendMessage(Msg_out);
                                } else {
                                    StateTTEBlueDAG = TTEBlueDAGState.csWRITE_DATA_CRC_ATT_00;
                                    sSN = (String) tabRxBlueDAG.get(0);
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
                case csTTE_BlueDAG_ATT_TypeEncodage:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals("DI")) {
                                // Field 1 of the DI reply holds both values: the character taken
                                // by Right(…, 1) is the encoding type, and the one taken by
                                // Left(…, 1) is the format. Both are parsed in decimal, so a hex
                                // digit A–F here throws NumberFormatException.
                                nTypeEncodage = (int) Integer.parseInt((String) Right(tabRxBlueDAG.get(1), 1));
                                nFormatEncodage = (int) Integer.parseInt((String) Left(tabRxBlueDAG.get(1), 1));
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
                                // The offset is hexadecimal: "1A" gives 26.
                                nOffsetEncodage = (int) Integer.parseInt((String) tabRxBlueDAG.get(1), 16);
                                // Lecture du masque d'encodage
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_ATT_MaskEncodage;
                                nNb_EssaiTX = 3;
                                // The mask text and the address counter are reset before the first
                                // read, so a repeated version exchange does not append to an old
                                // mask.
                                sMaskEncodage = "";
                                nAdrDumpEncour = cstMaskEncodageStartAdd;
                                // Addresses are sent as at least four upper-case hex digits: 0x28
                                // becomes "RI0028". The 0xFFFFF mask keeps 20 bits, so an address
                                // above 0xFFFF gives five digits.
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
                                // The address is advanced before the bound check. Starting at
                                // 0x0028, the replies for 0x0028 to 0x002B are appended to
                                // sMaskEncodage (four fields). The reply for 0x002C moves the
                                // counter to 0x002D, which ends the loop, and that reply is not
                                // appended.
                                nAdrDumpEncour++;
                                if (nAdrDumpEncour <= cstMaskEncodageEndAdd) {
                                    sMaskEncodage =sMaskEncodage + (String) tabRxBlueDAG.get(1) ;

                                    nNb_EssaiTX = 3;
                                    SendBlueDAG("RI" + String.format("%04X", nAdrDumpEncour & 0xFFFFF));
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
                                    if (type.equals("??"))
                                        SendBlueDAGAgain();
                                }
                            }
                            // pas de break : on enchaîne sur le renvoi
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
                            if (type.equals("XA")) {
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                // Evènement vers application
                                Message Msg_out = handlerRx.obtainMessage();
                                Bundle bundleRIEN = new Bundle();
                                bundleRIEN.putString(EvtBlueDAG.csEvtData_OK.toString(), "NoData");
                                Msg_out.setData(bundleRIEN);
                                handlerRx.sendMessage(Msg_out);
                                nNbArchive = Integer.parseInt((String) tabRxBlueDAG.get(0), 16);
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
                                // After an erase, the XA reply must report zero archives
                                // (hexadecimal). Any other count reports csEvtCMD_KO and leaves
                                // the archive counters as they were.
                                if (Integer.parseInt((String) tabRxBlueDAG.get(0), 16) == 0) {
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
                            if (type.equals("RM")) {
                                // Vibrate chain: the RM reply sends A1, and the A1 reply reports
                                // csEvtData_OK.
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
                            // Only the read timer is rearmed here; the time-update timer is left
                            // as it is.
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
                // Any reply type other than "#0" and "??" counts as success: csEvtData_OK is
                // reported and both timers are rearmed.
                case csSEND_TRAME_ATT:{
                    switch (entree) {
                        case csEvtMsgDispo:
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
                            if (type.equals("DI")) {
                                StateTTEBlueDAG = TTEBlueDAGState.csGET_DUMP_ATT;
                                nAdrDumpEncour++;

                                // The same advance-then-check pattern as the mask read applies. A
                                // reply is stored only while the advanced address is within
                                // cstBlueDAG.cstMaxAdrDUMPBlueDAG.toInt(). Field 2 is parsed as
                                // hexadecimal and appended, so list order follows address order.
                                // Passing the bound reports csEvtDump_OK_BlueDAG and rearms both
                                // timers.
                                if (nAdrDumpEncour <= cstBlueDAG.cstMaxAdrDUMPBlueDAG.toInt() ) {
                                    tabDumpBlueDAG.add(Integer.parseInt((String) tabRxBlueDAG.get(2), 16));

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
                                // The echo check compares address and data as exact text, so case
                                // and leading zeros must match what was sent.
                                if (sAdresseToWrite.equals(tabRxBlueDAG.get(0)) && sDataToWrite.equals(tabRxBlueDAG.get(1))) {
                                    // The echoed address in field 0 is used as an index into
                                    // tabDumpBlueDAG. The dump must already hold an entry at that
                                    // index, or set() throws IndexOutOfBoundsException.
                                    tabDumpBlueDAG.set(Integer.parseInt((String) tabRxBlueDAG.get(0), 16), Integer.parseInt((String) tabRxBlueDAG.get(2), 16) + 1);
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
                            if (type.equals("GT")) {
                                // "000" is appended to the time field as received, so "123456"
                                // becomes "123456000". The date field is stored unchanged.
                                hTime = (String) tabRxBlueDAG.get(0) + "000";
                                dDate = (String) tabRxBlueDAG.get(1);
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
                            if (type.equals("SV")) {
                                StateTTEBlueDAG = TTEBlueDAGState.csVIBE_TIME_ATT;
                                nNb_EssaiTX = 3;
                                // Values are sent in decimal after the SV acknowledgement: a
                                // duration of 250 gives "TV250". The force and beep commands
                                // follow the same rule.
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
                                // The echoed value is parsed in decimal and must equal what was
                                // sent. A mismatch reports csEvtWriteData_KO. Either way the state
                                // returns to REPOS and the read and time timers are rearmed. A
                                // non-numeric field throws NumberFormatException.
                                if (nDureeVibreur == Integer.parseInt((String) tabRxBlueDAG.get(0)))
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
                                if (nForceVibreur == Integer.parseInt((String) tabRxBlueDAG.get(0)))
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
                                // The device's value is stored after being parsed in decimal. A
                                // non-numeric field throws NumberFormatException.
                                nForceVibreur = Integer.parseInt((String) tabRxBlueDAG.get(0));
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
                                if (nDureeBIP == Integer.parseInt((String) tabRxBlueDAG.get(0)))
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
                                // Address and data are matched as exact text. On a mismatch,
                                // csEvtWriteData_KO is reported and both timers are rearmed, but
                                // the state is not changed.
                                if (sAdresseToWrite.equals(tabRxBlueDAG.get(0)) && sDataToWrite.equals(tabRxBlueDAG.get(1))) {
                                    tabDumpBlueDAG.add(Integer.parseInt(tabRxBlueDAG.get(1), 16));
                                    // The loop continues until nIndexFram equals nMaxIndexFram,
                                    // inclusive. If the first write used index 0 and nMaxIndexFram
                                    // is 3, four confirmed writes are made before
                                    // csEvtDump_OK_BlueDAG.
                                    if (nIndexFram < nMaxIndexFram) {
                                        // Ecriture de l'adresse FRAM suivante
                                        nNb_EssaiTX = 3;
                                        nIndexFram++;
                                        // Address = index + nStartAddIndexFram, as four upper-case
                                        // hex digits. A start of 0x0100 and index 3 give "0103".
                                        sAdresseToWrite = String.format("%04X", nIndexFram + nStartAddIndexFram);
                                        sDataToWrite = "";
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
                // Field 0 of the TI reply is a hexadecimal archive count.
                case csSET_INTERTIME_ATT:{
                    switch (entree) {
                        case csEvtMsgDispo:
                            if (type.equals("TI")) {
                                StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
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
                            // Any frame, whatever its type, or a timeout ends this state. The
                            // stored command is cleared, the application is told of the
                            // disconnect, the link is closed, and only then is TryReconnect(true)
                            // called.
                            StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;
                                // While MemoCMDBlueDAG is empty, entering any state that takes
                                // substring(0, 2) of it throws until a new command is stored.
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
    }
}
