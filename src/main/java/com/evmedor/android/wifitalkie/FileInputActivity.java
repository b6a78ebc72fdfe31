/*
 * Shows the incoming-transfer prompt: it rings, vibrates, wakes the screen and shows over the lock
 * screen, with the sender and the item names. The user accepts or rejects with a drag tab or
 * hardware keys. Accepting opens FileExplorerActivity, which takes the same transfer from AppState
 * to choose a save location. Rejecting completes the transfer with false. The ringtone, vibration
 * and wake lock started in onCreate are released in onDestroy.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmedor.android.wifitalkie.callscreen.DragingTab;
import com.evmedor.android.wifitalkie.callscreen.TabTriggerListener;
import com.evmedor.android.wifitalkie.preferences.Preferences;
import com.evmedor.android.wifitalkie.transfers.ReceiveTransfer;
import com.evmedor.android.wifitalkie.core.AppState;
import com.evmedor.android.wifitalkie.core.ThemeHelper;
import com.evmedor.android.wifitalkie_lite.R;

import java.io.IOException;

public class FileInputActivity extends Activity {	
	public Handler uiHandler = null;
	private DragingTab dragingTab = null;
	private ReceiveTransfer transfer;
	private PowerManager.WakeLock wakeLock;
	private MediaPlayer ringtonePlayer = null;
	private Vibrator vibrator = null;
	boolean landscape;
	/**
	 * Set only by openExplorer, so the pause caused by handing over to the explorer is not
	 * reported to the transfer.
	 */
	private boolean switchingToExplorer = false;
	private String savedDeviceName; //значения настроек при создании
	private String savedTheme;
	
	TabTriggerListener dragListener = new FileInputTriggerListener(this); //обработчик выдвигаемой панели
	
	final void openExplorer() {
		// Must be set before startActivity and finish, because they trigger onPause, which reads
		// it.
		switchingToExplorer = true;
		Intent intent = new Intent(FileInputActivity.this, FileExplorerActivity.class);
        startActivity(intent);
        finish();
	}
	
	final void cancelTransfer() {
		// false with an empty path rejects the transfer, as in the explorer's stop path.
		transfer.complete(false, "");
		finish();
	}
	
	/**
	 * Добавить сообщение в очередь на обработку uiHandler'ом
	 */
	public final void notifyUi() {
		// arg1 = 1 is the only message kind; uiHandler is nulled in onDestroy so late calls are
		// dropped.
		if (uiHandler != null) {
			Message message = new Message();
			message.arg1 = 1;
			uiHandler.sendMessage(message);
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_input_activity);
		// определяем ориентацию
		landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// загружаем и применяем сохраненные настройки
		savedTheme = Preferences.getTheme();
		ThemeHelper.applyTheme(this, savedTheme, landscape);
		savedDeviceName = Preferences.getDeviceName();
        
		// принимаем файлы
		transfer = AppState.getIncomingTransfer();
		if (transfer == null) {
			// No pending transfer means there is nothing to answer, so the screen closes without
			// setting up sound or locks.
			finish();
		} else {
			transfer.attach(this);
			// хандлер внутреннего потока
			uiHandler = new FileInputHandler(this);
	        
	        // панель будет вертикальной если включена альбомная ориентация 
	        dragingTab = ((DragingTab) findViewById(R.id.dragingTab)); 
	        dragingTab.setTriggerListener(dragListener);
			// In landscape the drag tab is switched to vertical to fit the layout.
			if (landscape == true) {
	        	dragingTab.setVertical();
	        }
	        
			// отображаем имена файлов
			if (transfer.getItemCount() == 1) {
				LinearLayout namesLayout = (LinearLayout) findViewById(R.id.folderAndFileNames);
				ThemeHelper.showFileName( transfer.getFileName(), transfer.getFileSize(), true, namesLayout, this);
				
			} else {
				ThemeHelper.showItemNames(((LinearLayout) findViewById(R.id.folderAndFileNames)), transfer, this);
			}
			
			// текст "вам пытаются передать файлы"
			((TextView) findViewById(R.id.fileFrom)).setText(getText(R.string.fileTransferring_FileFrom).toString().replace("DEVICE_NAME", transfer.getSender().getName()));
			
			// воспроизведение рингтона
			String ringtonePath = Preferences.getRingtonePath();
			// An empty path means no ringtone, so no player is created.
			if (ringtonePath.length() > 0) {
				ringtonePlayer = new MediaPlayer();
				try {
					ringtonePlayer.setDataSource(ringtonePath);
					ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
					// Looping keeps it ringing until onDestroy stops it.
					ringtonePlayer.setLooping(true);
					ringtonePlayer.prepare();
				} catch (IllegalStateException e) {
					// On a setup failure the player is released and nulled, so it is not started
					// and onDestroy skips it.
					ringtonePlayer.release();
					ringtonePlayer = null;
				} catch (IOException e) {
					ringtonePlayer.release();
					ringtonePlayer = null;
				}
				if (ringtonePlayer != null) {
					ringtonePlayer.start();
				}
			}
			
			// включение вибрации
			if (Preferences.isVibrationEnabled() == true) {
				// Pattern: no delay, vibrate 200 ms, pause 500 ms; repeat index 0 loops it until
				// vibrator.cancel in onDestroy.
				long[] vibratePattern = {0, 200, 500};
				vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				if (vibrator != null) {
					vibrator.vibrate(vibratePattern, 0);
				}
			};
			
			// настройка блокировки
	    	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	        // A full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when the prompt
	        // appears; it stays held until onDestroy.
	        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Wake up!");
	        wakeLock.acquire();
	        
			//настройка флагов окна
			final Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// With these flags the prompt appears over the keyguard and keeps the screen on while
			// waiting.
			window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
    }
    
    @Override
    protected void onDestroy() {
    	uiHandler = null;
    	if (ringtonePlayer != null) {
    		ringtonePlayer.stop();
    		ringtonePlayer.release();
    	}
    	if (vibrator != null) {
    		vibrator.cancel();
    	}
    	if (wakeLock != null) {
    		wakeLock.release();
    	}
    	super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch (keyCode) {
			// Home is consumed and does nothing.
			case KeyEvent.KEYCODE_HOME:
				return true;	
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_ENDCALL:
				cancelTransfer();
				return true;
			// The call key accepts, like the drag tab's accept path.
			case KeyEvent.KEYCODE_CALL:
				openExplorer();
				return true;
			default:
				return super.onKeyDown(keyCode, event);
    	}
    }
	
    @Override
    protected void onPause() {
    	super.onPause();
		boolean finished = transfer.isFinished();
		
		boolean currentLand = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (finished == true) {
			finish();
		} else if (switchingToExplorer == false) { //если переключение ориентации, то не приостанавливаем звонок
			if (landscape == currentLand) {
				transfer.onInputPaused();
			}
		}
    }
    
	@Override
	protected void onResume() {
		transfer.onInputResumed();
		super.onResume();		
		if (AppState.running == false) {
			finish();
		} else if (savedDeviceName != Preferences.getDeviceName()
				|| savedTheme != Preferences.getTheme()) {
			Intent intent = new Intent(this, FileInputActivity.class);
			startActivity(intent);
			finish();
		}
	}
}
