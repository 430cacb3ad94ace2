package com.bratarex.dagdetectionuhf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import java.util.Timer;
import java.util.TimerTask;

public class BlueDAG {
    private ManageDataThread MngData;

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
	 * Keys for the Bundles posted to handlerRx. Each constant holds its own name as text, and
	 * toString returns that text. A receiver therefore matches this string, and changing a string
	 * here changes the key it must look for.
	 */
	public enum EvtBlueDAGCom {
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

	    @Override
	    public String toString(){
	       return name;
	    }
	}

    private String DataRx;
    Timer tmrTimoutCOM;

	/**
	 * Reports the connection state to handlerRx. The Bundle gets either the csEvtCOMOPEN_BlueDAG
	 * key or the csEvtCOMNOTOPEN_BlueDAG key, always with value "1". A receiver tells the two
	 * apart by which key is present, not by the value.
	 */
	private class TTE_COM_BlueDAG {
		
		Handler handlerRx;
		
		TTE_COM_BlueDAG(Handler hRx) {
			handlerRx = hRx;
		}
		
        public void Connected(Boolean bConnected){
        	Message msg = handlerRx.obtainMessage();
        	Bundle b = new Bundle();
        	if (bConnected) {
              b.putString(EvtBlueDAG.csEvtCOMOPEN_BlueDAG.toString(), "1");
        	} else {
              b.putString(EvtBlueDAG.csEvtCOMNOTOPEN_BlueDAG.toString(), "1");
        	}
        	
        	msg.setData(b);
        	handlerRx.sendMessage(msg);
        }
    }
	
	/**
	 * States of the receive parser. csATT_STX is idle. csMSB_CMD and csLSB_CMD take the two
	 * command characters. csTAB_CMD expects CR or TAB next, and csATT_DATA collects data. The
	 * csATMODE states collect a line that did not start with STX.
	 */
	public enum TTEComState {
		csATT_STX,
		csATT_DATA,
		csMSB_CMD,
		csLSB_CMD,
		csTAB_CMD,
		csATMODE_ATT_DATA1,
		csATMODE_ATT_DATA,
		csATMODE_ATT_0A_END
	}

	/**
	 * Parses DataRx and posts every complete frame or line to handlerRx under the csEvtMsgDispo
	 * key.
	 */
	private class ManageDataThread extends Thread{
		int CaractRX;
		TTEComState EtatTTECom = TTEComState.csATT_STX;
		String CmdBlueDAG = "";
		String DataBlueDAG = "";
		Handler handlerRx;
		Boolean bTimoutCOM = false;

		ManageDataThread(Handler hRx) {
			handlerRx = hRx;
		}
		/**
		 * A timer is created only when none exists, so a later STX does not restart the countdown.
		 * The timer is periodic, so bTimoutCOM is set again every nbTime ms until StopTimoutCOM
		 * runs.
		 */
		private void StartTimoutCOM(int nbTime){
			if (tmrTimoutCOM == null) {
				tmrTimoutCOM = new Timer();
				tmrTimoutCOM.schedule(new TimerTask() {

					@Override
					public void run() {
						RiseTimoutCOM();
					}
				}, (long)nbTime, (long)nbTime);
			}
		}
		/**
		 * Runs on the Timer thread. The parser acts on the flag only when it handles its next
		 * character.
		 */
		private void RiseTimoutCOM(){
			bTimoutCOM = true;
		}
		/**
		 * Called only after a message is posted. A frame that is dropped leaves the timer running,
		 * and its next tick resets the parser.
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
	    	Thread thisThread = Thread.currentThread();
	    	// The loop ends once MngData points to another thread or to null. That is how this
	    	// thread is stopped.
	    	while (MngData == thisThread) {
	    		if (DataRx.length() > 0){ 
            		switch (EtatTTECom) {
                case csATMODE_ATT_DATA:
                    // Every state opens with this timeout check. It discards the partial message
                    // and moves to csMSB_CMD. The current character is still removed below without
                    // being parsed.
                    if (bTimoutCOM == true) {
                        bTimoutCOM = false;
                        CmdBlueDAG = "";
                        DataBlueDAG = "";
                        EtatTTECom = TTEComState.csMSB_CMD;
                    } else {
                        CaractRX = DataRx.charAt(0);
                        // An LF inside the line is skipped and a CR ends the line. For example,
                        // "OK\r\n" is posted as "OK".
                        if (CaractRX != 0x0D) {
                            if (CaractRX != 0x0A) {
                                DataBlueDAG = DataBlueDAG + String.valueOf(DataRx.charAt(0));
                            }
                        } else {
                            EtatTTECom = TTEComState.csATMODE_ATT_0A_END;
                        }
                    }
                    break;

                case csATMODE_ATT_0A_END:
                    if (bTimoutCOM == true) {
                        bTimoutCOM = false;
                        CmdBlueDAG = "";
                        DataBlueDAG = "";
                        EtatTTECom = TTEComState.csMSB_CMD;
                    } else {
                        CaractRX = DataRx.charAt(0);
                        // Only an LF after the CR completes the line. Any other byte, including
                        // STX, drops the line and is itself consumed.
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
                        EtatTTECom = TTEComState.csMSB_CMD;
                    } else {
                        CaractRX = DataRx.charAt(0);
                        // CR and LF between messages are ignored, and TAB is dropped. STX starts a
                        // framed command. Any other byte starts an AT-mode line with that byte as
                        // its first character.
                        switch (CaractRX) {
                            case 0x0D:
                                break;
                            case 0x02:

                                CmdBlueDAG = "";
                                DataBlueDAG = "";
                                StartTimoutCOM(1000);
                                EtatTTECom = TTEComState.csMSB_CMD;
                                break;
                            case 0x09:
                                EtatTTECom = TTEComState.csATT_STX;
                                break;
                            case 0x0A:
                                break;
                            default:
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
                        EtatTTECom = TTEComState.csMSB_CMD;
                    } else {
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
                                // The command is exactly two characters: the first is taken here
                                // and the second in csLSB_CMD.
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
                        EtatTTECom = TTEComState.csMSB_CMD;
                    } else {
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

                // After the two command characters, CR posts the command alone, so STX "AB" CR
                // gives "AB". TAB starts the data. Any other byte drops the frame, so a command
                // longer than two characters is never posted.
                case csTAB_CMD:
                    if (bTimoutCOM == true) {
                        bTimoutCOM = false;
                        CmdBlueDAG = "";
                        DataBlueDAG = "";
                        EtatTTECom = TTEComState.csMSB_CMD;
                    } else {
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
                                b.putString(EvtBlueDAGCom.csEvtMsgDispo.toString(), CmdBlueDAG);
                                msg.setData(b);
                                handlerRx.sendMessage(msg);
                                break;
                            case 0x09:
                                // Each TAB becomes "\r" in the posted text, so the fields after
                                // the command are CR-separated. For example, STX "AB" TAB "12" TAB
                                // "3" CR gives "AB\r12\r3".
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
                        EtatTTECom = TTEComState.csMSB_CMD;
                    } else {
                        CaractRX = DataRx.charAt(0);
                        switch (CaractRX) {
                            // A new STX restarts the command. DataBlueDAG is rebuilt at the next
                            // TAB.
                            case 0x02:
                                CmdBlueDAG = "";
                                EtatTTECom = TTEComState.csMSB_CMD;
                                break;
                            case 0x0D:
                                StopTimoutCOM();
                                EtatTTECom = TTEComState.csATT_STX;
                                Message msg = handlerRx.obtainMessage();
                                Bundle b = new Bundle();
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
            		// Consumes the character just handled, whatever the state did with it.
            		if (DataRx.length() > 1) {
            			DataRx = DataRx.substring(1);
            		} else {
            			DataRx = "";
            		}
	    		}
	    	}
	    }
	}

}
