package com.selsafen.ui2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.voicebold.dialer.app.R;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreen extends Activity {
	Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestFeature must be called before setContentView, or it throws.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();

		setContentView(R.layout.activity_startlogo);

		// start 'StartActivity' after two seconds
		final TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {

                Intent i=new Intent(SplashScreen.this, StartActivity.class);
				startActivity(i);
				finish();
			}
		};
		// schedule the timer, after the specified delay
		timer = new Timer();
		timer.schedule(timerTask, 2000);


	}

	@Override
	protected void onDestroy() {
		// A splash screen that is gone starts nothing.
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Do nothing, do not allow user to go back.
	}

}
