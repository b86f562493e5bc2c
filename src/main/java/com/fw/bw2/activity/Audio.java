/*
 * Records a voice clip from the microphone into a cache file and uploads it to the selected
 * device. The record button toggles between startRecording and stopRecording according to the
 * recording flag. Send first stops a running recording, then sendClip reads the file only when
 * recorded is set, Base64-encodes it and posts SendVoice. onResponse reports the reply as a toast.
 * The recorder exists only between a successful start and the next stop, and onDestroy stops it so
 * the microphone is released when the screen goes away.
 */
package com.fw.bw2.activity;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.bw2.R;
import com.fw.gps.util.PrefsStore;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.ServerRequest.ResponseListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

// 长语音: records a voice clip and sends it to the selected device.
public class Audio extends Activity implements ResponseListener {

	private Button recordButton;
	private TextView stateTextView;

	private MediaRecorder recorder;
	private boolean recording = false;
	/**
	 * Set once a recording has been stopped, so the clip file holds a whole clip.
	 */
	private boolean recorded = false;
	/**
	 * The clip, an AMR-NB file, in the app's cache directory. Each recording overwrites it.
	 */
	private File clipFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.audio);
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		clipFile = new File(getCacheDir(), "voice.amr");
		stateTextView = (TextView) findViewById(R.id.textView_audio_state);
		recordButton = (Button) findViewById(R.id.button_record);
		recordButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recording) {
					stopRecording();
				} else {
					startRecording();
				}
			}
		});
		findViewById(R.id.button_send_voice).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recording) {
					stopRecording();
				}
				sendClip();
			}
		});
	}

	private void startRecording() {
		// Cleared first so that a failed or interrupted new recording cannot send the previous
		// clip, which the new recorder is about to overwrite.
		recorded = false;
		recorder = new MediaRecorder();
		try {
			// MediaRecorder needs this order: source, then output format, then encoder and file,
			// then prepare and start; calls made out of order throw IllegalStateException, which
			// the RuntimeException catch handles.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(clipFile.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			// On failure the recorder is released and dropped and recording stays false, so the
			// next tap tries a fresh start rather than a stop.
			recorder.release();
			recorder = null;
			stateTextView.setText(R.string.record_failed);
			return;
		}
		recording = true;
		recordButton.setText(R.string.stop_record);
		stateTextView.setText(R.string.recording);
	}

	private void stopRecording() {
		recording = false;
		recordButton.setText(R.string.record);
		try {
			recorder.stop();
			recorded = true;
			stateTextView.setText(R.string.recorded);
		} catch (RuntimeException e) {
			// stop throws when nothing was recorded.
			e.printStackTrace();
			stateTextView.setText(R.string.record_failed);
		}
		// Released whether or not stop succeeded, so the microphone is freed in both cases.
		recorder.release();
		recorder = null;
	}

	private void sendClip() {
		byte[] clip = null;
		if (recorded) {
			try {
				FileInputStream in = new FileInputStream(clipFile);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Copies the file 8 KB at a time until read signals end of file.
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
				in.close();
				clip = out.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Covers three cases the same way: nothing recorded, a failed read and an empty file.
		if (clip == null || clip.length == 0) {
			Toast.makeText(this, R.string.no_clip, 3000).show();
			return;
		}
		ServerRequest req = new ServerRequest(Audio.this, 0, true, "SendVoice");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", PrefsStore.getInstance(Audio.this).getSelectedDevice());
		// NO_WRAP keeps the Base64 text on one line, with no line breaks inside the parameter
		// value.
		params.put("Voice", Base64.encodeToString(clip, Base64.NO_WRAP));
		req.setResponseListener(Audio.this);
		req.execute(params);
	}

	@Override
	public void onResponse(String url, int code, String response) {
		// A reply of "0" means the clip was sent; any other text counts as failure.
		if (response.equals("0")) {
			Toast.makeText(this, R.string.voice_sent, 3000).show();
		} else {
			Toast.makeText(this, R.string.voice_send_failed, 3000).show();
		}
	}

	@Override
	protected void onDestroy() {
		// Stopping here releases the recorder and the microphone if the user leaves while
		// recording.
		if (recording) {
			stopRecording();
		}
		super.onDestroy();
	}
}
