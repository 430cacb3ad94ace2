/*
 * Runs a screen for editing an hours:minutes:seconds value with six step buttons and hands the
 * result back to the caller through setResult. onCreate reads the start values and options from
 * the intent extras and puts the same click, long-click and touch listeners on every step button.
 * Those listeners turn raw input into CLICK, LONG_CLICK and CONTINOUS_CLICK events for
 * TTE_CurrentTime, a two-state machine that decides when UpdateCurrentTime takes one wrapped step
 * and redraws the text. The record, cancel and reset buttons, and the action bar up arrow, end or
 * reset the edit.
 */
package com.bratarex.dagdetectionuhf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DAGTimePicker extends Activity {
    /**
     * Custom result codes for setResult; none equals RESULT_OK (-1) or RESULT_CANCELED (0), so
     * callers must compare against these constants.
     */
    public static final int DAG_TIME_PICKER_RESULT_BACKWARD = 1;
    public static final int DAG_TIME_PICKER_RESULT_CANCEL = 2;
    public static final int DAG_TIME_PICKER_RESULT_NEW_VALUE = 3;

    /**
     * Number of move events to count while held before one repeat step; onCreate sets it to 10,
     * and a step fires when the count exceeds it, so on every 11th move event.
     */
    private int nLongClickStepDefault;

    private boolean bLongClickInProgress;
    private int nLongClickStep;
    /**
     * Values read from the extras are used as given; only stepping wraps them.
     */
    private int HValue,MValue,SValue;
    /**
     * When true the hour field wraps at 999 instead of 23; minutes and seconds wrap at 59 either
     * way.
     */
    private boolean bEnableOverflow;

    private TextView mCurrentTime;
    private Button mRecord;
    private Button mRAZ;
    private Button mCancel;
    private Button btnIncH;
    private Button btnIncM;
    private Button btnIncS;
    private Button btnDecH;
    private Button btnDecM;
    private Button btnDecS;

    private enum TTECurrentTimeStateValue {
        WAIT_CLICK,
        LONG_CLICK
    }
    private enum TTECurrentTimeEventValue {
        CLICK,
        LONG_CLICK,
        CONTINOUS_CLICK
    }

    private TTECurrentTimeStateValue TTECurrentTimeState;

    private View.OnClickListener setValidTimeOnClicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_record:
                {
                    Intent resultIntent = new Intent();
                    // The caller reads the result from the keys h, m and s, which differ from the
                    // start_ keys used to launch the picker.
                    resultIntent.putExtra("h", HValue);
                    resultIntent.putExtra("m", MValue);
                    resultIntent.putExtra("s", SValue);
                    setResult(DAG_TIME_PICKER_RESULT_NEW_VALUE,resultIntent);
                    finish();
                }
                    break;
                case R.id.btn_cancel:
                {
                    setResult(DAG_TIME_PICKER_RESULT_CANCEL);
                    finish();
                }
                    break;
                case R.id.btn_raz:
                {
                    // Resets to 00:00:00 and stays on the screen.
                    HValue = 0;
                    MValue = 0;
                    SValue = 0;
                    DisplayCurrentTime();
                }
                    break;
                default:
                    break;
            }
        }
    };

    private View.OnTouchListener setUpdateTimeOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Repeat steps are driven only by ACTION_MOVE events, so their rate follows how often
            // the touch reports movement, not a timer.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                TTE_CurrentTime(TTECurrentTimeEventValue.CONTINOUS_CLICK,v.getId());
            }
            // Returning false leaves the event to the button's own handling, which is what still
            // produces onClick and onLongClick.
            return false;
        }
    };

    private View.OnLongClickListener setUpdateTimeOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()) {
                case R.id.btn_inc_hour:
                case R.id.btn_inc_minute:
                case R.id.btn_inc_seconde:
                case R.id.btn_dec_hour:
                case R.id.btn_dec_minute:
                case R.id.btn_dec_seconde:
                    TTE_CurrentTime(TTECurrentTimeEventValue.LONG_CLICK,v.getId());
                    break;
                default:
                    break;
            }
            // Returning false does not consume the long press, so the framework still delivers
            // onClick when the finger lifts; TTE_CurrentTime uses that CLICK to leave the
            // LONG_CLICK state.
            return false;
        }
    };
    private View.OnClickListener setUpdateTimeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // All clicks go to the state machine; an id that is not a step button reaches only
            // default branches and changes nothing.
            TTE_CurrentTime(TTECurrentTimeEventValue.CLICK,v.getId());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dag_time_picker);
        // The launching intent must carry extras, since the bundle is used without a null check;
        // each key read below is optional and has a default.
        Bundle bundle = getIntent().getExtras();
        String dtp_title = bundle.getString("title",getResources().getString(R.string.title_change_time));
        HValue = bundle.getInt("start_Hvalue",0);
        MValue = bundle.getInt("start_Mvalue",0);
        SValue = bundle.getInt("start_Svalue",0);
        bEnableOverflow = bundle.getBoolean("enable_overflow",false);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(dtp_title);

        btnIncH=(Button)findViewById(R.id.btn_inc_hour);
        btnIncH.setOnClickListener(setUpdateTimeOnClickListener);
        btnIncH.setOnLongClickListener(setUpdateTimeOnLongClickListener);
        btnIncH.setOnTouchListener(setUpdateTimeOnTouchListener);

        btnIncM=(Button)findViewById(R.id.btn_inc_minute);
        btnIncM.setOnClickListener(setUpdateTimeOnClickListener);
        btnIncM.setOnLongClickListener(setUpdateTimeOnLongClickListener);
        btnIncM.setOnTouchListener(setUpdateTimeOnTouchListener);

        btnIncS=(Button)findViewById(R.id.btn_inc_seconde);
        btnIncS.setOnClickListener(setUpdateTimeOnClickListener);
        btnIncS.setOnLongClickListener(setUpdateTimeOnLongClickListener);
        btnIncS.setOnTouchListener(setUpdateTimeOnTouchListener);

        btnDecH=(Button)findViewById(R.id.btn_dec_hour);
        btnDecH.setOnClickListener(setUpdateTimeOnClickListener);
        btnDecH.setOnLongClickListener(setUpdateTimeOnLongClickListener);
        btnDecH.setOnTouchListener(setUpdateTimeOnTouchListener);

        btnDecM=(Button)findViewById(R.id.btn_dec_minute);
        btnDecM.setOnClickListener(setUpdateTimeOnClickListener);
        btnDecM.setOnLongClickListener(setUpdateTimeOnLongClickListener);
        btnDecM.setOnTouchListener(setUpdateTimeOnTouchListener);

        btnDecS=(Button)findViewById(R.id.btn_dec_seconde);
        btnDecS.setOnClickListener(setUpdateTimeOnClickListener);
        btnDecS.setOnLongClickListener(setUpdateTimeOnLongClickListener);
        btnDecS.setOnTouchListener(setUpdateTimeOnTouchListener);

        bLongClickInProgress = false;
        nLongClickStepDefault = 10;

        mRecord = (Button)findViewById(R.id.btn_record);
        mRecord.setOnClickListener(setValidTimeOnClicklistener);

        mCancel = (Button)findViewById(R.id.btn_cancel);
        mCancel.setOnClickListener(setValidTimeOnClicklistener);

        mRAZ = (Button)findViewById(R.id.btn_raz);
        mRAZ.setOnClickListener(setValidTimeOnClicklistener);

        mCurrentTime = (TextView)findViewById(R.id.txt_time);
        DisplayCurrentTime();

        TTECurrentTimeState = TTECurrentTimeStateValue.WAIT_CLICK;
    }

    /**
     * Pads each part below 10 with one leading zero, so 5, 7 and 9 show as 05:07:09; with overflow
     * enabled an hour of 100 or more shows three digits, as in 125:00:00.
     */
    private void DisplayCurrentTime() {
        String curTime = "",cH,cM,cS;
        if (HValue < 10) {
            cH = "0"+HValue;
        } else {
            cH = ""+HValue;
        }
        if (MValue < 10) {
            cM = "0"+MValue;
        } else {
            cM = ""+MValue;
        }
        if (SValue < 10) {
            cS = "0"+SValue;
        } else {
            cS = ""+SValue;
        }
        curTime = cH+":"+cM+":"+cS;
        mCurrentTime.setText(curTime);
    }
    /**
     * Takes one step on the field named by the button id, wrapping at the ends, then redraws.
     * Without overflow, incrementing 23 gives 24, which is above 23, so it becomes 0, and
     * decrementing 0 gives 23; with overflow the hour ends are 999 and 0. Stepping down from a
     * start value above the range, such as 30 hours, simply gives 29.
     */
    private void UpdateCurrentTime(int v_id) {
        switch (v_id) {
            case R.id.btn_inc_hour:
                HValue++;
                if (bEnableOverflow) {
                    if (HValue > 999) {
                        HValue = 0;
                    }
                }
                else {
                    if (HValue > 23) {
                        HValue = 0;
                    }
                }
                break;
            case R.id.btn_inc_minute:
                MValue++;
                if (MValue > 59) {
                    MValue = 0;
                }
                break;
            case R.id.btn_inc_seconde:
                SValue++;
                if (SValue > 59) {
                    SValue = 0;
                }
                break;
            case R.id.btn_dec_hour:
                if (bEnableOverflow) {
                    if (HValue <= 0) {
                        HValue = 999;
                    } else {
                        HValue--;
                    }
                } else {
                    if (HValue <= 0) {
                        HValue = 23;
                    } else {
                        HValue--;
                    }
                }
                break;
            case R.id.btn_dec_minute:
                if (MValue <= 0) {
                    MValue = 59;
                } else {
                    MValue--;
                }
                break;
            case R.id.btn_dec_seconde:
                if (SValue <= 0) {
                    SValue = 59;
                } else {
                    SValue--;
                }
                break;
            default:
                break;
        }
        DisplayCurrentTime();
    }
    /**
     * In WAIT_CLICK a click takes one step, a long press takes one step and switches to
     * LONG_CLICK, and moves are ignored. In LONG_CLICK each move raises nLongClickStep and every
     * 11th move takes a step; a further long press steps and restarts the count; the click that
     * comes on release returns to WAIT_CLICK without stepping. Each step uses the id carried by
     * its own event.
     */
    private void TTE_CurrentTime(TTECurrentTimeEventValue e,int id) {
        Log.d("TTE_CurrentTime","IN : "+TTECurrentTimeState.toString()+" evt="+e.toString() + " id="+id);
        switch (TTECurrentTimeState) {
            case WAIT_CLICK:
                switch (e) {
                    case CLICK:
                        UpdateCurrentTime(id);
                        break;
                    case LONG_CLICK:
                        UpdateCurrentTime(id);
                        nLongClickStep = 0;
                        TTECurrentTimeState = TTECurrentTimeStateValue.LONG_CLICK;
                        break;
                    default:
                        break;
                }
                break;
            case LONG_CLICK:
                switch (e) {
                    case CLICK:
                        TTECurrentTimeState = TTECurrentTimeStateValue.WAIT_CLICK;
                        break;
                    case LONG_CLICK:
                        UpdateCurrentTime(id);
                        nLongClickStep = 0;
                        break;
                    case CONTINOUS_CLICK:
                        nLongClickStep++;
                        if (nLongClickStep > nLongClickStepDefault) {
                            nLongClickStep = 0;
                            UpdateCurrentTime(id);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        Log.d("TTE_CurrentTime","OUT : "+TTECurrentTimeState.toString()+" evt="+e.toString() + " id="+id);
    }
   /**
    * The up arrow ends the picker with the BACKWARD code and no data; returning true marks the
    * navigation as handled.
    */
   @Override
    public boolean onNavigateUp() {
        setResult(DAG_TIME_PICKER_RESULT_BACKWARD);
        finish();
        return true;
   }
}
