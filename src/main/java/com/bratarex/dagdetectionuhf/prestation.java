/*
 * Lets the user review and adjust timing settings that arrive as a JSON string in the
 * "Settings_value" extra, then returns them as JSON with a result code. onCreate parses the
 * settings and forces exactly one of clock mode or chrono mode. It then wires three Chronometer
 * views: one shows the offset wall-clock time, one shows the time elapsed since nTimeChronoValue,
 * and one holds a static interval text. Edit buttons and taps on the chronometers open either the
 * system date settings or DAGTimePicker, and onActivityResult folds the picked values back into
 * nTimeChronoValue and nInterTimeValue. OK serialises these fields and the radio state, while
 * Cancel and Up only set a result code.
 */
package com.bratarex.dagdetectionuhf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class prestation extends Activity {

	/**
	 * Result codes this activity sets; PRESTATION_RESULT_NEW_VALUE is also the code
	 * onActivityResult expects back from the screens it opens.
	 */
	public static final int PRESTATION_RESULT_BACKWARD = 1;
	public static final int PRESTATION_RESULT_CANCEL = 2;
	public static final int PRESTATION_RESULT_NEW_VALUE = 3;
	
	public static final String DUREE_INTERPASSAGE_DEFAULT = "120";
	public static final String CHRONO_DEFAULT = "0";
	public static final String USE_CHRONO_DEFAULT = "false";
	public static final String USE_TIME_SYSTEM_DEFAULT = "true";
	
	/**
	 * Milliseconds added to the current time before the clock display extracts hours, minutes and
	 * seconds.
	 */
	long utcOffsetValue = 0;

	private String sLineNumber;
	private String sReaderNumber;
	/**
	 * Interval in whole seconds; onCreate and onActivityResult split it into H:M:S with /3600,
	 * %3600/60 and %60, e.g. 3725 gives 01:02:05.
	 */
	private long nInterTimeValue;
	/**
	 * Start instant in epoch milliseconds on the Date clock; the chrono shows now minus this
	 * value, so moving it earlier makes the chrono read more.
	 */
	private long nTimeChronoValue;
	private boolean bUseTime;
	private boolean bUseChrono;
	/**
	 * When false, the chrono row and its radio button are hidden and both chrono edit paths return
	 * early. It is set false before parsing, so a JSON failure on any earlier key leaves chrono
	 * mode disabled.
	 */
	private boolean bEnableUseChrono;
	/**
	 * Carried through the mTxtCodingMode text and parsed back from that text on OK.
	 */
	private int decryptMode;

	
	private TextView mTxtLineNumber;
	private TextView mTxtReaderNumber;
	private TextView mTxtCodingMode;
	private Chronometer mChrono;
	private Button mChronoEdit; 
	private Chronometer mChronoTime;
	private Button mChronoTimeEdit;
	private Chronometer mChronoInter;
	private Button mChronoInterEdit;
	private Button mRecord;
	private Button mCancel;
	
	private RadioGroup	rgTime;
	private RadioButton	rb1;
	private RadioButton	rb2;
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int CONFIG_CURRENT_TIME = 0;
	private static final int CONFIG_CHRONO = 1;
	private static final int CONFIG_INTER_TIME = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prestation);
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(R.string.title_prestation);
		
		
		// Get back value from Intent calling Activity
		bEnableUseChrono = false;
		// The launching intent must carry extras. A JSONException on any key stops parsing at that
		// key, so later fields keep their Java defaults (false or 0).
		Bundle b = getIntent().getExtras();		
		String settingsValue = b.getString("Settings_value");
		try {
			JSONObject jsonObj = new JSONObject(settingsValue);
			sLineNumber = jsonObj.getString("line_number");
			sReaderNumber = jsonObj.getString("reader_number");
			bUseTime = jsonObj.getBoolean("use_time");
			bUseChrono = jsonObj.getBoolean("use_chrono");
			nTimeChronoValue = jsonObj.getLong("chrono_value");
			// inter_time is read as an int and widened to long.
			nInterTimeValue = jsonObj.getInt("inter_time");
			bEnableUseChrono = jsonObj.getBoolean("enable_use_chrono");
			decryptMode = jsonObj.getInt("decrypt_mode");
			utcOffsetValue = jsonObj.getLong("utcOffsetValue");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mTxtCodingMode = (TextView) findViewById(R.id.txt_coding_mode);
		mTxtCodingMode.setText(String.valueOf(decryptMode));
		
		// Text View instanciation
		mTxtLineNumber = (TextView) findViewById(R.id.txt_presta_line_number);
		mTxtLineNumber.setText(sLineNumber);
		mTxtLineNumber.setFocusable(true);
		mTxtLineNumber.requestFocus();
		mTxtReaderNumber = (TextView) findViewById(R.id.txt_presta_reader_number);
		mTxtReaderNumber.setText(sReaderNumber);
		
		// Exactly one mode must be active: if both flags are equal, whether both true or both
		// false, clock mode wins.
		if (bUseTime == bUseChrono) {
			bUseTime = true;
			bUseChrono = false;
		}
		// Outside chrono mode, the chrono counts from now, so it starts at zero elapsed.
		if (bUseChrono == false)
			nTimeChronoValue = (new Date()).getTime();	
		
		// First time chrono instanciation
		mChronoTime = (Chronometer) findViewById(R.id.chrono_use_time);
		mChronoTimeEdit = (Button) findViewById(R.id.btn_edit_time);
		mChronoTime.setEnabled(bUseTime);
		mChronoTime.setOnChronometerTickListener(DisplayOnTickListener);
		// The tick listener replaces the text each tick with the offset clock, so this base does
		// not decide what is shown.
		mChronoTime.setBase(SystemClock.elapsedRealtime());
		mChronoTime.start();
		mChronoTime.setOnClickListener(ChangeTimeOnClicklistener);
		mChronoTimeEdit.setOnClickListener(EditTimeOnClicklistener);
		
		// Second time chrono instanciation
		mChrono = (Chronometer) findViewById(R.id.chrono_use_chrono);
		mChronoEdit = (Button) findViewById(R.id.btn_edit_chrono);
		mChrono.setEnabled(bUseChrono);
		mChrono.setOnChronometerTickListener(DisplayOnTickListener);
		// This chrono's text is likewise redrawn by the tick listener, which counts from
		// nTimeChronoValue using Date time.
		mChrono.setBase(nTimeChronoValue);
		mChrono.start();
		mChrono.setOnClickListener(ChangeTimeOnClicklistener);
		mChronoEdit.setOnClickListener(EditTimeOnClicklistener);
		
		// Third time chrono instanciation (Inter pssage)
		mChronoInter = (Chronometer) findViewById(R.id.chrono_inter);
		mChronoInterEdit = (Button) findViewById(R.id.btn_edit_inter);
		// mChronoInter is never started, so its text stays the static interval string built below
		// until onActivityResult replaces it.
		mChronoInter.setBase(SystemClock.elapsedRealtime());
		String IPHours = "";
		String IPMinutes = "";
		String IPSeconds = "";
		
		// Splits the seconds into zero-padded HH:MM:SS, e.g. 120 gives 00:02:00; hours of 10 or
		// more print all their digits.
		long IPH = nInterTimeValue / 3600;
		long IPM = (nInterTimeValue % 3600) / 60;
		long IPS = (nInterTimeValue % 3600) % 60;
		// Hours
		if (IPH < 10)
			IPHours = "0" + IPH;
		else
			IPHours = IPH + "";
		// Minutes
		if (IPM < 10)
			IPMinutes = "0" + IPM;
		else
			IPMinutes = IPM + "";
		// Seconds
		if (IPS < 10)
			IPSeconds = "0" + IPS;
		else
			IPSeconds = IPS + "";
		String sChronoText = IPHours + ":" + IPMinutes + ":" + IPSeconds;
		mChronoInter.setText(sChronoText);
		mChronoInter.setOnClickListener(ChangeTimeOnClicklistener);
		mChronoInterEdit.setOnClickListener(EditTimeOnClicklistener);
		
		// Radio button instanciation
		rgTime = (RadioGroup) findViewById(R.id.rg_prestation);
		rb1 = (RadioButton) findViewById(R.id.rb_time_system);
		rb2 = (RadioButton) findViewById(R.id.rb_time_chrono);
		// The radio buttons mirror the mode flags, and only the active mode's edit button is
		// visible.
		rb1.setChecked(bUseTime);
		rb2.setChecked(bUseChrono);
		if (bUseTime == true) {
			mChronoTimeEdit.setVisibility(View.VISIBLE);
			mChronoEdit.setVisibility(View.INVISIBLE);
		} else {
			mChronoTimeEdit.setVisibility(View.INVISIBLE);
			mChronoEdit.setVisibility(View.VISIBLE);
		}
		rgTime.setOnCheckedChangeListener(CheckedChanchedListener);
		// With chrono disabled, the screen is locked to clock mode: the chrono radio is hidden and
		// the clock radio is checked and disabled.
		if (bEnableUseChrono == false) {
			mChrono.setEnabled(false);
			mChrono.setVisibility(View.INVISIBLE);
			mChronoEdit.setVisibility(View.INVISIBLE);
			rb2.setVisibility(View.INVISIBLE);
			rb1.setEnabled(false);
			rb1.setChecked(true);
			mChronoTimeEdit.setVisibility(View.VISIBLE);
			mChronoTime.setEnabled(true);			
		}
		
		// Button instanciation
		mRecord = (Button) findViewById(R.id.btn_presta_ok);
		mRecord.setOnClickListener(setValueOnClicklistener);
		mCancel = (Button) findViewById(R.id.btn_presta_cancel);
		mCancel.setOnClickListener(setValueOnClicklistener);
	}

	/**
	 * Pads each part to at least two digits and joins the parts with colons, e.g. (5, 3, 9) gives
	 * 05:03:09 and (123, 0, 0) gives 123:00:00.
	 */
	private String		DisplayChrono(long lHours,  long lMinutes,  long lSeconds) {
		String sHours = "";
		String sMinutes = "";
		String sSeconds = "";
		
		// Hours
		if (lHours < 10)
			sHours = "0" + lHours;
		else
			sHours = lHours + "";
		// Minutes
		if (lMinutes < 10)
			sMinutes = "0" + lMinutes;
		else
			sMinutes = lMinutes + "";
		// Seconds
		if (lSeconds < 10)
			sSeconds = "0" + lSeconds;
		else
			sSeconds = lSeconds + "";
		// Build time
		return (sHours + ":" + sMinutes + ":" + sSeconds);
	}
	/**
	 * Shared by both running chronometers and dispatched on view id; each tick rebuilds the text
	 * from the current time rather than from the Chronometer's base.
	 */
	private Chronometer.OnChronometerTickListener		DisplayOnTickListener = new Chronometer.OnChronometerTickListener() {

		public void onChronometerTick(Chronometer chrono) {
			
			switch (chrono.getId()) {
			
			case R.id.chrono_use_time:
				// Local wall-clock time shifted by utcOffsetValue milliseconds.
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(calendar.getTimeInMillis() + utcOffsetValue);
				long mHours = calendar.get(Calendar.HOUR_OF_DAY);
				long mMinutes = calendar.get(Calendar.MINUTE);
				long mSeconds = calendar.get(Calendar.SECOND);
				
				String sChronoText = DisplayChrono(mHours, mMinutes, mSeconds);
				chrono.setText(sChronoText);
				break;
			case R.id.chrono_use_chrono:
				// Build elapsedTime
				long lTimeintoMS = (new Date()).getTime() - nTimeChronoValue;
				long lTimeintoSec = lTimeintoMS / 1000;
				long lHours = lTimeintoSec / 3600;
				long lMinutes = 0;
				long lSeconds = 0;
				// Beyond 999 hours, the display is pinned to 999:59:59.
				if (lHours > 999) {
					lHours = 999;
					lMinutes = 59;
					lSeconds = 59;
				}
				else {
					lMinutes = (lTimeintoSec % 3600) / 60;
					lSeconds = (lTimeintoSec % 3600) % 60;
				}
				
				sChronoText = DisplayChrono(lHours, lMinutes, lSeconds);
				chrono.setText(sChronoText);

				break;
				
			}
		}
	};
	
	/**
	 * Edit buttons; the chrono one does nothing while chrono mode is disabled.
	 */
	private View.OnClickListener EditTimeOnClicklistener = new Button.OnClickListener() {
		
		public void onClick(View v) {
			
			switch (v.getId()) {
			
			case R.id.btn_edit_chrono:
				if (bEnableUseChrono == false)
					break;
				EditChrono();
				break;
			case R.id.btn_edit_inter:
				EditInter();
				break;
			case R.id.btn_edit_time:
				EditHeure();
				break;
			}
		}
	};
	/**
	 * Tapping a chronometer opens the same editor as its edit button.
	 */
	private View.OnClickListener ChangeTimeOnClicklistener = new Button.OnClickListener() {
		
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.chrono_use_time:
					EditHeure();
					break;
				case R.id.chrono_use_chrono:
					if (bEnableUseChrono == false)
						break;
	 				EditChrono();
					break;
				case R.id.chrono_inter:
					EditInter();
					break;
			}
		}
	};
	/**
	 * Opens the system date and time settings; the result returns under CONFIG_CURRENT_TIME.
	 */
	private void EditHeure() {

		Intent intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
		startActivityForResult(intent, prestation.CONFIG_CURRENT_TIME);
		
	}
	/**
	 * Sends the current elapsed chrono value to DAGTimePicker as its starting H/M/S. It uses the
	 * same derivation and 999:59:59 cap as the tick display, with enable_overflow set to true.
	 */
	private void EditChrono() {
		Intent intent = new Intent(this, DAGTimePicker.class);
		intent.putExtra("title", getResources().getString(R.string.title_change_chrono));
		
		// Build elapsedTime
		long lTimeintoMS = (new Date()).getTime() - nTimeChronoValue;
		long lTimeintoSec = lTimeintoMS / 1000;
		long lHours = lTimeintoSec / 3600;
		long lMinutes = 0;
		long lSeconds = 0;
		if (lHours > 999) {
			lHours = 999;
			lMinutes = 59;
			lSeconds = 59;
		}
		else {
			lMinutes = (lTimeintoSec % 3600) / 60;
			lSeconds = (lTimeintoSec % 3600) % 60;
		}
		
		intent.putExtra("start_Hvalue", (int)lHours);
		intent.putExtra("start_Mvalue", (int)lMinutes);
		intent.putExtra("start_Svalue", (int)lSeconds);
		intent.putExtra("enable_overflow", true);
		startActivityForResult(intent, prestation.CONFIG_CHRONO);
	}
	/**
	 * Passes nInterTimeValue split into H/M/S, with enable_overflow false and no hour cap.
	 */
	private void EditInter() {
		Intent intent = new Intent(this, DAGTimePicker.class);
		intent.putExtra("title", getResources().getString(R.string.title_change_inter_time));
		long lTimeintoSec = nInterTimeValue;
		long lHours = lTimeintoSec / 3600;
		long lMinutes = 0;
		long lSeconds = 0;
		lMinutes = (lTimeintoSec % 3600) / 60;
		lSeconds = (lTimeintoSec % 3600) % 60;
		
		intent.putExtra("start_Hvalue", (int)lHours);
		intent.putExtra("start_Mvalue", (int)lMinutes);
		intent.putExtra("start_Svalue", (int)lSeconds);
		intent.putExtra("enable_overflow", false);
		startActivityForResult(intent, prestation.CONFIG_INTER_TIME);
	}
	/**
	 * Only PRESTATION_RESULT_NEW_VALUE results change state; the picker reports its choice in the
	 * h, m and s int extras.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CONFIG_CURRENT_TIME:
			if (resultCode == prestation.PRESTATION_RESULT_NEW_VALUE) {
				int lHours = data.getIntExtra("h", 0);
				int lMinutes = data.getIntExtra("m", 0);
				int lSeconds = data.getIntExtra("s", 0);
			
			}
			break;			
		case CONFIG_CHRONO:
			if (resultCode == prestation.PRESTATION_RESULT_NEW_VALUE) {
				// Turns the picked H:M:S into a new start instant so the chrono now reads that
				// value; e.g. 0:10:00 sets nTimeChronoValue to now minus 600,000 ms. The 60L
				// factors keep the arithmetic in long.
				long lTimeintoSec = data.getIntExtra("h", 0) * 60L * 60L + data.getIntExtra("m", 0) * 60L + data.getIntExtra("s", 0);
				long lTimeinto_ms = lTimeintoSec * 1000;
				nTimeChronoValue = (new Date()).getTime() - lTimeinto_ms;
			}
			break;
		case CONFIG_INTER_TIME:
			if (resultCode == prestation.PRESTATION_RESULT_NEW_VALUE) {
				int lHours = data.getIntExtra("h", 0);
				int lMinutes = data.getIntExtra("m", 0);
				int lSeconds = data.getIntExtra("s", 0);
				
				// Stores the total in seconds, e.g. h=0, m=2, s=0 gives 120.
				nInterTimeValue = (lHours * 60 * 60) + (lMinutes * 60) + lSeconds;
				
		
				// Padded the same way as DisplayChrono, then shown on the non-running interval
				// chronometer.
				String IPHours = "";
				String IPMinutes = "";
				String IPSeconds = "";
				
				// Hours
				if (lHours < 10)
					IPHours = "0" + lHours;
				else
					IPHours = lHours + "";
				// Minutes
				if (lMinutes < 10)
					IPMinutes = "0" + lMinutes;
				else
					IPMinutes = lMinutes + "";
				// Seconds
				if (lSeconds < 10)
					IPSeconds = "0" + lSeconds;
				else
					IPSeconds = lSeconds + "";
				String sChronoText = IPHours + ":" + IPMinutes + ":" + IPSeconds;
				mChronoInter.setText(sChronoText);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Choosing chrono, when enabled, resets nTimeChronoValue to now and restarts the chrono from
	 * zero. Choosing clock only swaps the enabled states and edit-button visibility, leaving
	 * nTimeChronoValue unchanged.
	 */
	private RadioGroup.OnCheckedChangeListener CheckedChanchedListener = new RadioGroup.OnCheckedChangeListener() {
		
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
				case R.id.rb_time_chrono:
					if (bEnableUseChrono == true) {
						mChrono.stop();
						Date ddD = new Date();
						nTimeChronoValue = ddD.getTime();
						mChrono.setBase(nTimeChronoValue);
						mChrono.start();
						mChrono.setEnabled(true);
						mChronoEdit.setVisibility(View.VISIBLE);
					}
					mChronoTime.setEnabled(false);
					mChronoTimeEdit.setVisibility(View.INVISIBLE);
					break;
				case R.id.rb_time_system:
					mChronoTime.setEnabled(true);
					mChrono.setEnabled(false);
					mChronoTimeEdit.setVisibility(View.VISIBLE);
					mChronoEdit.setVisibility(View.INVISIBLE);
					break;
			}
		}
	};
	
	/**
	 * OK returns the settings under the same Settings_value key and the same input keys. The mode
	 * flags are read from the radio buttons rather than from bUseTime or bUseChrono, and
	 * enable_use_chrono and utcOffsetValue are not written.
	 */
	private View.OnClickListener setValueOnClicklistener = new Button.OnClickListener() {
	
		public void onClick(View clickedView) {
			switch (clickedView.getId()) {
			case R.id.btn_presta_ok:
				Intent intent = new Intent();
				JSONObject returnObj = new JSONObject();
				try {
					returnObj.put("line_number", mTxtLineNumber.getText().toString());
					returnObj.put("reader_number", mTxtReaderNumber.getText().toString());
					returnObj.put("use_time", rb1.isChecked());
					returnObj.put("use_chrono", rb2.isChecked());
					returnObj.put("chrono_value", nTimeChronoValue);
					returnObj.put("inter_time", nInterTimeValue);
					// Integer.valueOf parses the mode back from the text set in onCreate.
					returnObj.put("decrypt_mode", Integer.valueOf(mTxtCodingMode.getText().toString()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.putExtra("Settings_value", returnObj.toString());
				setResult(prestation.PRESTATION_RESULT_NEW_VALUE, intent);
				finish();
				break;
			case R.id.btn_presta_cancel:
				// Cancel finishes without a result intent.
				setResult(prestation.PRESTATION_RESULT_CANCEL);
				finish();
				break;
			}
		}
	};

	@Override
	public boolean onNavigateUp() {
		setResult(prestation.PRESTATION_RESULT_BACKWARD);
		finish();
		return (true);
	}
}
