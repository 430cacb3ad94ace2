package com.bratarex.dagdetectionuhf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import java.util.ArrayList;
import java.util.List;

public class BlueDAG {

    /////////////////////////////////////////////////////////////////

    public enum EvtBlueDAGCom {
                            /**
                             * Each label must equal its constant name. Messages are keyed with
                             * toString(), and TTEDetect turns the key back into a constant with
                             * valueOf(), which matches on the constant name.
                             */
                            csEvtMsgDispo ("csEvtMsgDispo"),
                            csEvtTimout ("csEvtTimout"),
                            csEvtTimerPolling ("csEvtTimerPolling"),
                            csEvtTimerRead ("csEvtTimerRead"),
                            csEvtBatRead ("csEvtBatRead"),
                            csEvtReadFail ("csEvtReadFail"),
                            csEvtTimerMAJ_Time ("csEvtTimerMAJ_Time"),
                            csEvtExitATMode("csEvtExitATMode");
        // declaring private variable for getting values
        private String name = "";

        // blueprint for enum
        EvtBlueDAGCom(String Name) {
            this.name = Name;
        }

        // this method will used to get value
        @Override
        public String toString() {
            return name;
        }

    }

    /**
     * Set to cstTTE_BlueDAG_ATT_RiseReconnect by the detect automaton after a read failure.
     */
    TTEBlueDAGState StateTTEBlueDAG = TTEBlueDAGState.csTTE_BlueDAG_REPOS;

    TTEBlueDAGDetectState StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_REPOS;
    /**
     * AT_MemoEtat is restored once AT mode is entered ("OK"). AT_MemoEtatRetour is restored on
     * "#0", on timeouts in AT states, and after CONNECT.
     */
    TTEBlueDAGDetectState AT_MemoEtat = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_REPOS;
    TTEBlueDAGDetectState AT_MemoEtatRetour = TTEBlueDAGDetectState.csTTE_BlueDAG_DETECT_REPOS;

    /**
     * Written to nModeComm each time AT handling ends.
     */
    private int cstModeComNormal=1;
    private int nModeComm;
    /**
     * Precedente is the last index seen in sequence. Manquante is the single pending gap, or -1
     * when none is pending.
     */
    private int nNumArchive_EnCours,nNumArchive_Precedente,nNumArchive_Manquante;
    /**
     * nNbArchiveMAX comes from field 4 of the V= frame and is 0 until one arrives.
     */
    private int nPTArchive,nNbArchive,nNbArchiveMAX;
    private String  sMemoCmdAT;
    public String sAdresseMAC_AT;
    public String sNewNameBlueDAG;
    public String sDesignation;

    // vrai si une reponse de donnees a deja ete inseree en mode AT
    boolean bDataAT;

    //---------------------------------------------------------
    // contient la trame RX BlueDAG
    // value[0] lis le premier octet de la trame de reception BlueDAG
    //---------------------------------------------------------
    List<String> tabRxBlueDAG = new ArrayList<String>();

    // Message ModeSimple ++++++++++++++++++++++++++++++++++++++++++++++++++++
    final Handler handlerBlueDAGCom = new Handler(){
        // Every message first stops the reception timeout, then goes to TTE and then to TTEDetect,
        // so both automata see every event. Handler() binds to the looper of the creating thread,
        // and handling runs on that thread.
        @Override
        public void handleMessage(Message msg) {

            // acttualise le timout de surveillance de reception BlueDAGCom
            StopTimout();

            // Appel de la transition suivante
            TTEMain.TTE(msg);

            // Appel de la transition suivante
            TTEMain.TTEDetect(msg);
        }
    };

    public int nIntervalRead;

    /**
     * Reset to 1 before archive requests and to 3 before AT commands. Only the AT entry path
     * counts it down.
     */
    int nNb_EssaiTX;

    /**
     * Detection automaton: it parses each frame, keeps the archive index sequence, requests the
     * gaps and reports results through handlerRx.
     */
    private class TTE_BlueDAG{

        /**
         * rA and rB are the scale and offset applied in every battery level formula.
         */
        float rA;
        float rB;
        float rBatteryLevel;
        float rCoefADCHF;

        /**
         * Results go out as one-key bundles named after EvtBlueDAG constants, with tab-joined
         * fields or "NoData" as the value.
         */
        Handler handlerRx;

        /**
         * Appended to "E2", giving "E2100".
         */
        String cstNbArchToRead="100";

        /**
         * Dispatches one event on the current state. The frame is parsed first, so every case sees
         * the same cmd and tabRxBlueDAG.
         */
        public void TTEDetect(Message msg) {
            String cmd ="";
            String data ="";

            // data st ma valeur recu par dans le message
            String evt = msg.getData().keySet().toString().replace("[","").replace("]","");
            String valeur=msg.getData().getString(evt);
            // Events built with "NoData" skip parsing. cmd and data stay empty, so no branch that
            // tests cmd matches. tabRxBlueDAG still holds the fields of the last parsed frame,
            // because it is only cleared inside this block.
            if (!valeur.equals("NoData")) {
                // recupere le code sur deux octet/ Comme le premier ets tjs fixe
                cmd=valeur. substring(0,2);
                data=valeur. substring(3);

                tabRxBlueDAG.clear();
                while(data.length()>0) {
                    // The test is > 0, not >= 0, so a "\r" at position 0 is not treated as a
                    // separator and "\r5" is kept as one field. Example: "17\r2.5\r" gives ["17",
                    // "2.5"]; the trailing "\r" leaves an empty rest, which ends the loop.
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
                        // The rest holds no separator and data is not shortened, so the loop must
                        // be left here or it never ends.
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

                    switch (MsgTencode) {

                        // message enoyer par la communication informe la couche TTE de message dispo
                        case csEvtMsgDispo:

                            // Traitement en appelant la methode
                            if (cmd.equals("SN")||cmd.equals("00")) {
                                // lance le timout de lecture
                                StartTimoutRead(3000);

                                // The state stays csTTE_BlueDAG_DETECT_REPOS here. This method
                                // only moves to csTTE_BlueDAG_DETECT_ATT_TIMOUT after a V= frame
                                // or csEvtBatRead.
                                Message msgUSB =handlerRx.obtainMessage();
                                Bundle bundle = new Bundle();
                                // get(0) needs at least one field after the command. A frame with
                                // an empty data part leaves the list empty and throws
                                // IndexOutOfBoundsException.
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
                                    // Normal case: the index expected next is previous + 1, and
                                    // indexes in "00" frames are read as decimal. Example with
                                    // previous 41: current 42 is in sequence. Current 44 records
                                    // 42 as missing and requests "0B42". Previous stays at 41, and
                                    // 43 is not requested.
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

                                        // SN_OK is posted before Data_OK, and the handler queue
                                        // delivers them in that order. The fields are joined with
                                        // tabs: ["17","2.5"] gives "17\t2.5". List.toString
                                        // separates entries with ", ", so a field that itself
                                        // contains ", " also gets a tab.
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
                                    // Wrap case: previous is nNbArchiveMAX - 1, so the next index
                                    // expected is 0. Example with maximum 100 and previous 99:
                                    // current 0 is in sequence, while current 3 requests "0B0".
                                    // nNbArchiveMAX is 0 until the first V= frame, so only the
                                    // normal case applies before then.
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

                                        // In the wrap case only the first field is posted under
                                        // csEvtSN_OK, while Data_OK still carries all fields.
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

                        // When the read timer fires, the automaton asks for up to cstNbArchToRead
                        // archives ("E2100") and waits in csTTE_BlueDAG_DETECT_ATT_E2_00. -1 is
                        // the marker tested after the V= frame.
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
                                    // In a batch read a gap is only recorded here, with no "0B"
                                    // request. The request goes out after the V= frame at the end
                                    // of the batch, when nNumArchive_Manquante is no longer -1.
                                    // Previous is not advanced, so later frames are still compared
                                    // against it.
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

                                        // During a batch each in-sequence frame is posted only as
                                        // csEvtSN_OK. Data_OK follows once, after the V= frame.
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
                                    // "END" closes the batch. The next frame expected is the V=
                                    // status frame.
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

                            SendBlueDAGAgainRead();

                            break;

                        case csEvtReadFail:

                            Message msgUSB =handlerRx.obtainMessage();
                            Bundle bundle = new Bundle();
                            // get(0) reads whatever the last parsed frame left in the list. An
                            // empty list throws.
                            bundle.putString(EvtBlueDAG.csEvtBlueDAG_Disconnect.toString(),tabRxBlueDAG.get(0).toString());
                            msgUSB.setData(bundle);
                            handlerRx.sendMessage(msgUSB);

                            //*********************************************************************
                            // Fermeture de la communication dans l'attente d'une recconexion suivant le parametrage
                            //*********************************************************************
                            CloseBlueDAG();

                            // The link is closed, then the state returns to rest, then
                            // TryReconnect(true) is called. The other read-failure branches set
                            // StateTTEBlueDAG to cstTTE_BlueDAG_ATT_RiseReconnect instead.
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
                                // The level is field 1 (decimal) * rCoefADCHF * rA + rB, passed to
                                // round with 1, then clamped to 0..100. Example: field 512,
                                // coefficient 0.1, rA 2, rB -20 gives 82.4, while 130 becomes 100
                                // and -5 becomes 0. A NaN level is not clamped, because Math.min
                                // and Math.max both return NaN.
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

                                // Fields 2 to 4 were parsed as hexadecimal, so a V= frame needs at
                                // least five fields: "64" gives 100. The nNbArchiveMAX set here
                                // drives the wrap test in the "00" handling. Data_OK is sent once
                                // per batch with "NoData".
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
                                    // -1 means the batch found no gap, so polling resumes with
                                    // nIntervalRead. Any other value is the single recorded index,
                                    // which is requested next.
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

                            // The detect automaton goes to rest and the reconnection is handed to
                            // the other automaton through StateTTEBlueDAG.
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
                                    // A "00" frame is accepted only if its index equals the
                                    // requested one. Any other index in this state is dropped
                                    // without being forwarded. -1 clears the pending request.
                                    nNumArchive_Manquante=-1;

                                    nNumArchive_EnCours=Integer.parseInt(tabRxBlueDAG. get(0));

                                    // Previous moves to the recovered index, so the next check
                                    // starts from it. Example: previous 41 and 42 recovered gives
                                    // previous 42, and a later 44 then records 43.
                                    nNumArchive_Precedente=nNumArchive_EnCours;

                                    Message msgUSB =handlerRx.obtainMessage();
                                    Bundle bundle = new Bundle();
                                    bundle.putString(EvtBlueDAG.csEvtData_OK.toString(),"NoData");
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
                                    // "END" closes the single-archive request. The V= frame
                                    // handled in csTTE_BlueDAG_DETECT_ATT_0B_VBAT decides whether
                                    // to ask again.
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

                                // After the status frame, a pending index above 0 is requested
                                // again and -1 resumes the E2 batch read. A pending index of 0 is
                                // not > 0, so it also takes the E2 path.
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
                            // Polling starts only after the battery read, with nIntervalRead as
                            // the delay. That is the same parameter as the fixed 3000 used at
                            // rest.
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

                            // "OK" restores AT_MemoEtat and resends sMemoCmdAT with the try
                            // counter set to 3.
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

                                // "#0" gives up on the AT exchange, restores AT_MemoEtatRetour and
                                // reports csEvtBlueDAG_RESET.
                                Message msgUSB =handlerRx.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString(EvtBlueDAG.csEvtBlueDAG_RESET.toString(),"NoData");
                                msgUSB.setData(bundle);
                                handlerRx.sendMessage(msgUSB);

                            }
                            break;

                        case csEvtTimout:

                            // Decrement, then test. Starting from 3, the first timeout leaves 2
                            // and resends "!" with 30. The second leaves 1, sends "!" with 100 and
                            // moves to csENTER_AT_MODE_ATT_OK.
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
                    // This state has no csEvtTimout case, so a timeout leaves the automaton where
                    // it is.
                    switch (MsgTencode) {
                        // MsgTencode est le code de la trame recu
                        case csEvtMsgDispo:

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

                            if (cmd.indexOf("CONNECT") > 0) {

                                // retour au statet precedent
                                StateTTEBlueDAGDetect = AT_MemoEtatRetour;
                                // retorn en cmd normal
                                nModeComm=cstModeComNormal;

                                // This message is posted to handlerBlueDAGCom, so it is handled
                                // after this call returns. It goes through StopTimout, TTE and
                                // TTEDetect, with the state already set to AT_MemoEtatRetour.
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

                            // After this break, the csAT_GET_BatterieLevel switch below runs on
                            // the same event and the same cmd. A csEvtTimout in
                            // csEXIT_AT_MODE_ATT_CONNECT therefore restores AT_MemoEtatRetour and
                            // normal mode through the timeout case below. Adding a break here
                            // changes that.
                            break;
                    }
                    // pas de break : la suite est traitee comme csAT_GET_BatterieLevel
                //*************************************************************************
                // Test des evenements sur cet etat :
                // -- csEvtMsgDispo       ,trame recue
                // -- csEvtTimout         ,BlueDAG ne repond pas
                //*************************************************************************
                case csAT_GET_BatterieLevel:
                    switch (MsgTencode) {
                        // MsgTencode est le code de la trame recu
                        case csEvtMsgDispo:

                            // "OK" ends the query by sending "ATO\r" and waiting for CONNECT in
                            // csEXIT_AT_MODE_ATT_CONNECT.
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

                        // A timeout leaves AT handling without sending "ATO\r". Only the state and
                        // nModeComm are restored.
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

                            if (cmd.equals("OK"))
                            {
                                StateTTEBlueDAGDetect = TTEBlueDAGDetectState.csAT_SET_BTN;
                                // The name takes the last six characters of sAdresseMAC_AT, so a
                                // shorter value throws StringIndexOutOfBoundsException. Example:
                                // "ABCD123456" gives "BlueDAG 123456", sent as AT+BTN="BlueDAG
                                // 123456"\r.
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
                                // Any other reply also leaves AT mode and is reported as
                                // csEvtCMD_KO.
                                Send_AT_BlueDAG("ATO\r", 100);

                                Message msgUSB =handlerRx.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString(EvtBlueDAG.csEvtCMD_KO.toString(),"NoData");
                                msgUSB.setData(bundle);
                                handlerRx.sendMessage(msgUSB);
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
                case csAT_GET_BTN:
                    switch (MsgTencode) {
                        // MsgTencode est le code de la trame recu
                        case csEvtMsgDispo:

                            // Replies other than OK and #0 are stored with their quotes removed.
                            // "OK" copies the last stored value to sDesignation, so the name line
                            // must arrive before "OK".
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

                            // bDataAT is set by the first data line. If none came, "OK" itself is
                            // inserted so the FIFO gets one entry for the command. This branch
                            // does not clear bDataAT.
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
