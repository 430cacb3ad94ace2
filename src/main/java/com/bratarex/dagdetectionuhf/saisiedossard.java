/*
 * Numeric keypad screen that builds a digit string in the txtLabel view and returns it to the
 * caller as the Label_value extra. A ticking Chronometer shows elapsed time since its base when
 * isChronometerRunnig is true. Otherwise it shows the current time shifted by utcOffsetValue, read
 * from the optional UTC_value JSON extra. The button handlers take a View, the signature used for
 * layout onClick bindings. Each digit resets a counter of consecutive deletes, and Valid and Close
 * both finish with RESULT_OK, using "CANCEL" when there is no entry.
 */
package com.bratarex.dagdetectionuhf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class saisiedossard extends Activity {

	// Chronomètre.
	Chronometer chrono;
	/**
	 * Selects the elapsed-time display when true and the offset clock when false; starts false.
	 */
	boolean isChronometerRunnig = false;
	/**
	 * Milliseconds added to the current time before formatting the clock.
	 */
	long utcOffsetValue = 0;
	/**
	 * Consecutive delete presses; any digit key resets it to zero.
	 */
	int cancelCount = 0;

	// Création de l'activity.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.saisiedossard);
		
		// Extras are optional; without them, or if the JSON fails to parse, the offset stays 0.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			String UTCValue = b.getString("UTC_value");
			try {
				JSONObject jsonObj = new JSONObject(UTCValue);
				utcOffsetValue = jsonObj.getLong("utcOffsetValue");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Lancement chrono
		chrono = (Chronometer) findViewById(R.id.chronometer);
		chrono.setText("00:00:00");
		chrono.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
	
			public void onChronometerTick(Chronometer chronometer) {
				int hours;
				int minutes;
				int seconds;
				String sHours = "";
				String sMinutes = "";
				String sSeconds = "";
				String sChronoText;

				if (isChronometerRunnig) {
					// Elapsed milliseconds are split by 3,600,000, 60,000 and 1000. E.g. 3,725,000
					// ms gives 1 h with 125,000 ms left, then 2 min with 5,000 left, then 5 s,
					// shown as 01:02:05.
					long elapsedMillis = SystemClock.elapsedRealtime() - chronometer.getBase();
					hours = (int)(elapsedMillis / 3600000);
					elapsedMillis = elapsedMillis - hours * 3600000;
					minutes = (int)elapsedMillis / 60000;
					elapsedMillis = elapsedMillis - minutes * 60000;
					seconds = (int)elapsedMillis / 1000;
			
					// Hours
					if (hours < 10)
						sHours = "0" + hours;
					else
						sHours = hours + "";
					// Minutes
					if (minutes < 10)
						sMinutes = "0" + minutes;
					else
						sMinutes = minutes + "";
					// Seconds
					if (seconds < 10)
						sSeconds = "0" + seconds;
					else
						sSeconds = seconds + "";
					sChronoText = sHours + ":" + sMinutes + ":" + sSeconds;
				} else {
					Time now = new Time();
					now.setToNow();
					// The offset is applied in milliseconds, then the result is formatted as
					// 24-hour time.
					now.set(now.toMillis(false) + utcOffsetValue);
					sChronoText = now.format("%H:%M:%S");
				}				
				chronometer.setText(sChronoText);
			}
		});
		chrono.start();

	}

	/**
	 * Appends one digit to the label; the ten digit handlers differ only in the character
	 * appended.
	 */
	public void btnUn_Click(View view) throws IOException {
		TextView txt = (TextView) findViewById(R.id.txtLabel);
		txt.setText(txt.getText().toString() + "1");
		cancelCount = 0;
	}

	public void btnDeux_Click(View view) throws IOException {
		TextView txt = (TextView) findViewById(R.id.txtLabel);
		txt.setText(txt.getText().toString() + "2");
		cancelCount = 0;
	}

	public void btnTrois_Click(View view) throws IOException {
		TextView txt = (TextView) findViewById(R.id.txtLabel);
		txt.setText(txt.getText().toString() + "3");
		cancelCount = 0;
	}

	public void btnQuatre_Click(View view) throws IOException {
		TextView txt = (TextView) findViewById(R.id.txtLabel);
		txt.setText(txt.getText().toString() + "4");
		cancelCount = 0;
	}

	public void btnCinq_Click(View view) throws IOException {
		TextView txt = (TextView) findViewById(R.id.txtLabel);
		txt.setText(txt.getText().toString() + "5");
		cancelCount = 0;
	}

	public void btnSix_Click(View view) throws IOException {
		TextView txt = (TextView) findViewById(R.id.txtLabel);
		txt.setText(txt.getText().toString() + "6");
		cancelCount = 0;
	}

	public void btnSept_Click(View view) throws IOException {
		TextView txt = (TextView) findViewById(R.id.txtLabel);
		txt.setText(txt.getText().toString() + "7");
		cancelCount = 0;
	}

	public void btnHuit_Click(View view) throws IOException {
		TextView txt = (TextView) findViewById(R.id.txtLabel);
		txt.setText(txt.getText().toString() + "8");
		cancelCount = 0;
	}

	public void btnNeuf_Click(View view) throws IOException {
		TextView txt = (TextView) findViewById(R.id.txtLabel);
		txt.setText(txt.getText().toString() + "9");
		cancelCount = 0;
	}

	public void btnZero_Click(View view) throws IOException {
		TextView txt = (TextView) findViewById(R.id.txtLabel);
		txt.setText(txt.getText().toString() + "0");
		cancelCount = 0;
	}

	/**
	 * Removes the last character if there is one. The count rises even on an empty label, and from
	 * the tenth consecutive press on, the label becomes SIMULATION.
	 */
	public void btnCancel_Click(View view) throws IOException {
		TextView txt = (TextView) findViewById(R.id.txtLabel);
		if (txt.getText().toString().length() > 0)
			txt.setText(txt.getText().toString().substring(0, txt.getText().toString().length() - 1));
		cancelCount++;
		if (cancelCount > 9) {
			txt.setText("SIMULATION");
		}
	}

	/**
	 * An empty entry is returned as CANCEL, the same value Close sends.
	 */
	public void btnValid_Click(View view) throws IOException {
		Intent intent = new Intent();
		TextView txt = (TextView) findViewById(R.id.txtLabel);
		String strReturn = "";
		strReturn = txt.getText().toString();
		if (strReturn.equals("") == true) {
			strReturn = "CANCEL";
		}
		intent.putExtra("Label_value", strReturn);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Close reports RESULT_OK rather than RESULT_CANCELED, using CANCEL as the label.
	 */
	public void btnClose_Click(View view) throws IOException {
		Intent intent = new Intent();

		intent.putExtra("Label_value", "CANCEL");
		setResult(RESULT_OK, intent);
		finish();
	}
}
