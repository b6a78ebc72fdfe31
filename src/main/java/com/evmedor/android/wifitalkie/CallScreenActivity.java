/*
 * Shows an incoming call full screen, even over the lock screen, and lets the user answer or
 * decline with a sliding tab or the hardware keys. While it is open it plays a looping ringtone,
 * repeats a vibration pattern and holds a wake lock, and onDestroy releases all three. It
 * registers itself with the shared CallManager, which must exist or the screen closes at once. The
 * same CallManager is told when the screen pauses or resumes, and a finished call closes the
 * screen. A message through notifyHandler also closes it.
 */
package com.evmedor.android.wifitalkie;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmedor.android.wifitalkie.callscreen.CallScreenListener;
import com.evmedor.android.wifitalkie.callscreen.SlidingTab;
import com.evmedor.android.wifitalkie.calls.CallManager;
import com.evmedor.android.wifitalkie.core.AppState;
import com.evmedor.android.wifitalkie.core.ThemeHelper;
import com.evmedor.android.wifitalkie.preferences.Preferences;
import com.evmedor.android.wifitalkie_lite.R;

import java.io.IOException;

public class CallScreenActivity extends Activity {

	/**
	 * Posts a message with arg1 = 1 to the handler built on the UI thread, so a caller on another
	 * thread can close the screen safely. After onDestroy the handler is null and the call does
	 * nothing.
	 */
	public final void notifyHandler()
	{
		if (this.handler != null)
		{
			Message msg = new Message();
			msg.arg1 = 1;
			this.handler.sendMessage(msg);
		}
	}
	
	boolean landscape;
	
	private String savedLanguage;
	private String savedTheme;
	
	/**
	 * The only code it handles is 1, which finishes the activity. It ignores any other arg1.
	 */
	private class CallScreenHandler extends Handler
	{
		public void handleMessage(Message m)
		{
			switch (m.arg1)
			{
				case 1:
					finish();
					break;
			}
		}
	}
	
	private CallManager callManager;
	private Handler handler = null;
	
	/**
	 * Passes the user's answer or decline to the CallManager before closing, so the call state
	 * changes even though the screen goes away.
	 */
	final void finishCall(boolean answer)
	{
		if (answer)
			callManager.answer(true);
		else
			callManager.answer(false);
		finish();
	}
	
	private CallScreenListener tabListener = new TabListener(this);
	
	private SlidingTab slidingTab = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView( R.layout.call_screen_activity );
		landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		savedTheme = Preferences.getTheme();
		ThemeHelper.applyTheme(this, savedTheme, landscape);
		savedLanguage = Preferences.getLanguage();
		callManager = AppState.getCallManager();
		// With no active CallManager there is no call to show. The early return skips every later
		// step, including the ringtone, the vibration and the wake lock.
		if (callManager == null)
		{
			finish();
			return;
		}
		callManager.setCallScreen(this);
		this.handler = new CallScreenHandler();
		((TextView)findViewById(R.id.deviceIp)).setText(this.callManager.getDevice().getIp());
		((TextView)findViewById(R.id.deviceName)).setText(this.callManager.getDevice().getName());
		slidingTab =((SlidingTab)findViewById(R.id.slidingTab));
		slidingTab.setOnTriggerListener(tabListener);
		// for landscape: show sliding tab vertical
		if(landscape){
			((LinearLayout)findViewById(R.id.mainLayout)).setOrientation(LinearLayout.HORIZONTAL);
			slidingTab.setVertical();
			// In landscape the tab fills the full height at its natural width and has no margins.
			// The spacer view is hidden so the tab sits beside the main content.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			lp.setMargins(0, 0, 0, 0);
			slidingTab.setLayoutParams(lp);
			((LinearLayout)findViewById(R.id.slidingTabEmptyField)).setVisibility(View.GONE);
			
		}
		slidingTab.showAnswerState();
		slidingTab.showAnswerHint();
		slidingTab.showDeclineState();
		slidingTab.showDeclineHint();
		
		String ringtonePlayerPath = Preferences.getRingtonePath();
		// An empty ringtone path means the call rings silently, and no player is created.
		if (ringtonePlayerPath.length() > 0)
		{
			this.ringtonePlayer = new MediaPlayer();
			try
			{
				this.ringtonePlayer.setDataSource(ringtonePlayerPath);
				this.ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
				this.ringtonePlayer.setLooping(true);
				this.ringtonePlayer.prepare();
			}
			catch (IllegalStateException e)
			{
				// If the source cannot be set or prepared, the player is released and set to null.
				// That makes the start below and the cleanup in onDestroy skip it.
				this.ringtonePlayer.release();
				this.ringtonePlayer = null;
			}
			catch (IOException e)
			{
				this.ringtonePlayer.release();
				this.ringtonePlayer = null;
			}
			if (this.ringtonePlayer != null)
				this.ringtonePlayer.start();
		}
		
		if (Preferences.isVibrationEnabled() == true)
		{
			// The pattern waits 0 ms, vibrates 200 ms, then pauses 500 ms. Repeat index 0 loops it
			// from the start until onDestroy cancels it.
			long[] pattern = {0, 200, 500};
			this.vibrator = ((Vibrator)getSystemService(Context.VIBRATOR_SERVICE));
			if (vibrator != null)
				this.vibrator.vibrate(pattern, 0);
		}
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when the call arrives.
		// The window flags below keep it on and show the activity above the keyguard.
		this.wakeLock  = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Wake up!");
		this.wakeLock.acquire();
		Window window = getWindow(); 
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}
	
	private MediaPlayer ringtonePlayer = null;
	private Vibrator vibrator = null;
	
	@Override
	protected void onDestroy()
	{
		// Clearing the handler first makes any later notifyHandler call do nothing.
		this.handler = null;
		
		if (this.ringtonePlayer != null)
		{
			this.ringtonePlayer.stop();
			this.ringtonePlayer.release();
		}
		
		if (this.vibrator != null)
			this.vibrator.cancel();
		
		if (this.wakeLock != null)
			this.wakeLock.release();
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		boolean result = false;
		// The call key answers. The end-call and back keys both decline, so leaving the screen
		// with back never leaves the call ringing. Any other key goes to the default handling.
		switch (keyCode)
	    {
	    // to call operation
	    case KeyEvent.KEYCODE_CALL:
	    	finishCall(true);
	    	break;
	    // to end operation
	    case KeyEvent.KEYCODE_ENDCALL:
	    // to back operation
	    case KeyEvent.KEYCODE_BACK:
	    	finishCall(false);
	    	break;
	    // other operations
        default:
        	result = super.onKeyDown(keyCode, event);
	    }
		return result;
	}
	private PowerManager.WakeLock wakeLock;
	
	@Override
	protected void onPause()
	{
		super.onPause();
		if (this.callManager.isFinished() == true)
			finish();
		else{
			boolean currentLandscape;
			currentLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			// The pause is reported only when the orientation still matches the one seen in
			// onCreate. For example, if the screen was created in portrait (landscape false) and
			// is now landscape, the pause comes from rotation and CallManager is not told.
			if(landscape == currentLandscape){
				this.callManager.onScreenPaused();
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		// The resume is reported before the finished and running checks, so CallManager hears of
		// it even when the screen is about to close.
		callManager.onScreenResumed();
			
		super.onResume();
		
		if (AppState.running == false || this.callManager.isFinished() == true)
		{
			finish();
			return;
		}
		if(savedLanguage!=Preferences.getLanguage() || savedTheme!=Preferences.getTheme()){
			startActivity(new Intent(this, CallScreenActivity.class));
			finish();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    MainActivity.showToast("ROTATE",false);
	    onRetainNonConfigurationInstance();
	}
}
