/*
 * Activity that edits the alert settings, the sound warning mode and the vibrator mode, which
 * arrive and are returned as JSON under the "Settings_value" extra. onCreate decodes the incoming
 * values and checks the matching radio buttons. It also copies the bundled bib_default raw sound
 * to external storage under DAGDetection and plays it once. A shared radio-group listener keeps
 * the mode fields and path widgets in step, and the test buttons replay the copied sound or
 * vibrate briefly. OK builds the result JSON from the radio buttons' checked state and then
 * finishes.
 */
package com.bratarex.dagdetectionuhf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import dag.ModuleManager.ModuleManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class config_signalisation extends Activity {

	// Global values
	public static final int NO_WARNING = 0;
	public static final int WARNING_DEFAULT = 1;
	public static final int CUSTOM_WARNING = 2;
	/**
	 * On OK the mode codes are written as strings, so WARNING_DEFAULT becomes "1";
	 * WARNING_LEVEL_DEFAULT is sent as warning_level.
	 */
	public static final String WARNING_MODE_DEFAULT = "1";
	public static final String WARNING_LEVEL_DEFAULT = "5";
	public static final String WARNING_PATH_DEFAULT = "";	

	/**
	 * Result codes are positive, so they differ from RESULT_OK (-1) and RESULT_CANCELED (0).
	 */
	public static final int WARNING_RESULT_BACKWARD = 1;
	public static final int WARNING_RESULT_CANCEL = 2;
	public static final int WARNING_RESULT_NEW_VALUE = 3;


	// Widgets
	private RadioGroup rgWarning;
	private RadioButton rbNone;
	private RadioButton rbDefault;
	private RadioButton rbCustom;
	private ImageButton imgEdit;
	private TextView txtPath;

	private Button mRecord;
	private Button mCancel;
	private Button mTest;

	// local values
	private int nWarningMode;
	private String sWarningFile;
	private Button mTestVibrator;

	private int nVibratorMode;
	private RadioButton rbVibratorNone;
	private RadioButton rbVibratorDefault;
	private RadioGroup rgvibrator;

	// Vibrator
	private Handler mVibratorHandler = new Handler();
	/**
	 * When posted to mVibratorHandler, this switches the motor off through the ModuleManager
	 * instance.
	 */
	private Runnable mVibratorRunnable = new Runnable() {

		@Override
		public void run() {

			ModuleManager.newInstance().setMotorStatus(false);
		}
	};

	// music
	private MediaPlayer  mpTest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// create Activity
		setContentView(R.layout.activity_config_signalisation);
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(R.string.title_signalisation);

		Intent intent = getIntent();
		// getExtras() is used without a check, so the caller must always supply the extras bundle.
		String value = intent.getExtras().getString("Settings_value");

		// Decode json
		JSONObject jsonobject;

		// A missing key stops the remaining reads. The int modes then stay 0 (NO_WARNING) and
		// sWarningFile stays null.
		try {
			jsonobject = new JSONObject(value);
			nWarningMode = jsonobject.getInt("warning_mode");
			nVibratorMode = jsonobject.getInt("vibrator_mode");
			sWarningFile = jsonobject.getString("warning_custom_file"); 
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Wigdets items
		rgWarning = (RadioGroup) findViewById(R.id.rg_warning);
		rbNone = (RadioButton) findViewById(R.id.rb_warning_none);
		rbDefault = (RadioButton) findViewById(R.id.rb_warning_default);
		rbCustom = (RadioButton) findViewById(R.id.rb_custom_warning);
		imgEdit = (ImageButton) findViewById(R.id.img_warning_edit);
		txtPath = (TextView) findViewById(R.id.txt_warning_path_file);


		// Any mode other than NO_WARNING, including CUSTOM_WARNING, checks the default button, and
		// every branch disables and clears the path widgets. The listener is attached afterwards,
		// so these setChecked calls fire no callback.
		switch (nWarningMode) {
		case (NO_WARNING):
			txtPath.setEnabled(false);
			imgEdit.setEnabled(false);
			rbNone.setChecked(true);
			txtPath.setText("");
			break;
		case (WARNING_DEFAULT):
			txtPath.setEnabled(false);
			imgEdit.setEnabled(false);
			rbDefault.setChecked(true);
			txtPath.setText("");
			break;
		default:
			txtPath.setEnabled(false);
			imgEdit.setEnabled(false);
			rbDefault.setChecked(true);
			txtPath.setText("");
			break;
		}
		rgWarning.setOnCheckedChangeListener(CheckedChanchedListener);

		// Radio group vibrator
		rgvibrator = (RadioGroup) findViewById(R.id.rg_vibrator);
		rbVibratorNone = (RadioButton) findViewById(R.id.rb_vibrator_warning_none);
		rbVibratorDefault = (RadioButton) findViewById(R.id.rb_vibrator_default);
		// Any vibrator mode other than 0 checks the default button.
		switch (nVibratorMode) {
		case (NO_WARNING):
			rbVibratorNone.setChecked(true);
			break;
		case (WARNING_DEFAULT):
			rbVibratorDefault.setChecked(true);
			break;
		default:
			rbVibratorDefault.setChecked(true);
			break;
		}
		rgvibrator.setOnCheckedChangeListener(CheckedChanchedListener);

		// Test
		mTest = (Button) findViewById(R.id.btn_test);
		mTest.setOnClickListener(setValueOnClicklistener);

		// Test vibrator
		mTestVibrator = (Button) findViewById(R.id.btn_test_vibrator);
		mTestVibrator.setOnClickListener(setValueOnClicklistener);

		// Any failure here, from a missing storage directory to a MediaPlayer error, is swallowed
		// so the screen still opens. The copy runs on every launch and overwrites the file, and
		// the player releases itself once playback completes.
		try {
			String path = Environment.getExternalStorageDirectory().toString()
					+ "/DAGDetection/bib_default.wav";
			// Copie le son par défaut depuis res/raw, dans un dossier créé au besoin
			new File(path).getParentFile().mkdirs();
			downloadFileFromRawFolder("bib_default", path);

			MediaPlayer player = new MediaPlayer();
			player.setOnCompletionListener(mp -> mp.release());
			player.setDataSource(path);
			player.prepare();
			player.start();
		} catch (Exception e) {
		}

		// Record & cancel button
		mRecord = (Button) findViewById(R.id.btn_warning_ok);
		mRecord.setOnClickListener(setValueOnClicklistener);
		mCancel = (Button) findViewById(R.id.btn_warning_cancel);
		mCancel.setOnClickListener(setValueOnClicklistener);

	}

	// Setting value buttons
	private OnClickListener setValueOnClicklistener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent;
			JSONObject jsonObject;
			String path = "";

			switch (v.getId()) {

			// Plays the file copied in onCreate; if that copy failed, setDataSource or prepare
			// throws and the test silently does nothing.
			case (R.id.btn_test):
				try {
					path = Environment.getExternalStorageDirectory()
							.toString() + "/DAGDetection/bib_default.wav";

					MediaPlayer player = new MediaPlayer();
					player.setOnCompletionListener(mp -> mp.release());
					player.setDataSource(path);
					player.prepare();
					player.start();
				} catch (Exception e) {
				}
				break;

			case (R.id.btn_test_vibrator):
				// Vibrates for 300 ms through the system Vibrator service rather than through
				// ModuleManager.
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(300L);
				break;

			case (R.id.btn_warning_ok):
				intent = new Intent();
				jsonObject = new JSONObject();
				try {
					// The modes come from the radio buttons' checked state, not from nWarningMode
					// or nVibratorMode; any state other than the "none" button yields "1".
					if (rbNone.isChecked()) {
						jsonObject.put("warning_mode", String.valueOf(NO_WARNING));
					} else {
						if (rbDefault.isChecked()) {
							jsonObject.put("warning_mode", String.valueOf(WARNING_DEFAULT));
						} else {
							jsonObject.put("warning_mode", String.valueOf(WARNING_DEFAULT));
						}
					}
					// warning_level is always the fixed default "5".
					jsonObject.put("warning_level", WARNING_LEVEL_DEFAULT);

					if (rbVibratorNone.isChecked()) {
						jsonObject.put("vibrator_mode", String.valueOf(NO_WARNING));
					} else {
						if (rbVibratorDefault.isChecked()) {
							jsonObject.put("vibrator_mode", String.valueOf(WARNING_DEFAULT));
						} else {
							jsonObject.put("vibrator_mode", String.valueOf(WARNING_DEFAULT));
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.putExtra("Settings_value", jsonObject.toString());
				setResult(WARNING_RESULT_NEW_VALUE, intent);
				finish();
				break;

			case (R.id.btn_warning_cancel):
				setResult(WARNING_RESULT_CANCEL);
				finish();
				break;

			default:
				break;
			}

		}
	};

	// Back icon action bar
	@Override
	public boolean onNavigateUp() {
		// The up arrow returns WARNING_RESULT_BACKWARD with no data intent.
		setResult(WARNING_RESULT_BACKWARD);
		finish();
		return true;
	}

	// Manage sound type and vibrator mode
	private OnCheckedChangeListener CheckedChanchedListener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Serves both radio groups. Warning ids also enable or disable and fill the path
			// widgets, and the custom choice shows sWarningFile; vibrator ids only set
			// nVibratorMode.
			switch (checkedId) {

			case (R.id.rb_warning_none):
				nWarningMode = NO_WARNING;
				txtPath.setEnabled(false);
				imgEdit.setEnabled(false);
				txtPath.setText("");
				break;

			case (R.id.rb_warning_default):
				nWarningMode = WARNING_DEFAULT;
				txtPath.setEnabled(false);
				imgEdit.setEnabled(false);
				txtPath.setText("");
				break;

			case (R.id.rb_vibrator_warning_none):
				nVibratorMode = NO_WARNING;
				break;

			case (R.id.rb_vibrator_default):
				nVibratorMode = WARNING_DEFAULT;
				break;

			case (R.id.rb_custom_warning):
				nWarningMode = CUSTOM_WARNING;
				txtPath.setEnabled(true);
				imgEdit.setEnabled(true);
				txtPath.setText(sWarningFile);
				break;

			default:
				break;
			}
		}
	};

	// Copies a raw resource to the given file
	private void downloadFileFromRawFolder(String rawResourceName,
			String saveAsFilename) {

		// getIdentifier resolves the resource by name. If it returns 0, openRawResource throws
		// Resources.NotFoundException, which is not an IOException, so it reaches the caller's
		// catch.
		InputStream is = this.getResources().openRawResource(
				getResources().getIdentifier(rawResourceName, "raw",
						getPackageName()));
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(saveAsFilename);
			// Copies in 2 MB chunks until read returns -1 at the end of the stream; the finally
			// block closes both streams even if a write fails.
			byte[] buffer = new byte[1024 * 1024 * 2]; // 2 MB
			int read;
			try {
				while ((read = is.read(buffer)) > 0) {
					fos.write(buffer, 0, read);
				}
			} finally {
				is.close();
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
