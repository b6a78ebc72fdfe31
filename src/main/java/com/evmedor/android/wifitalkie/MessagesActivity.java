/*
 * Shows the chat history with one device, picked by the "deviceId" extra, and keeps the header
 * icon in step with the device's state. The activity is itself the data source for the
 * ChatAdapter. refreshMessages takes a fresh message array from the device, and getCount and
 * getItem serve that array to the adapter. While resumed, the activity registers itself in the
 * static handler, currentDevice and activeInstance fields so that notifyDeviceChanged can reach
 * it, and onPause clears them again.
 */
package com.evmedor.android.wifitalkie;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evmedor.android.wifitalkie.adapters.ChatAdapter;
import com.evmedor.android.wifitalkie.core.AppState;
import com.evmedor.android.wifitalkie.core.ChatEntry;
import com.evmedor.android.wifitalkie.core.Device;
import com.evmedor.android.wifitalkie.core.DeviceListSource;
import com.evmedor.android.wifitalkie.core.MessageQueue;
import com.evmedor.android.wifitalkie.core.ThemeHelper;
import com.evmedor.android.wifitalkie.preferences.Preferences;
import com.evmedor.android.wifitalkie_lite.R;

public class MessagesActivity extends Activity implements DeviceListSource {
	/**
	 * Device of the registered instance, or null when no instance is registered;
	 * notifyDeviceChanged compares against it by reference.
	 */
	public static Device currentDevice = null;
	public static Handler handler = null;
	/**
	 * Lets onPause tell whether this instance still owns the registration, so pausing an older
	 * instance leaves a newer one's registration alone.
	 */
	private static MessagesActivity activeInstance = null;
	
	private ImageView headerImage;
	private Bitmap onlineBitmap;
	private Bitmap offlineBitmap;
	private Bitmap callRequestBitmap;
	private Bitmap callingBitmap;
	
	/**
	 * Theme and language as read in onCreate; onResume compares them with the current preferences
	 * to decide on a restart.
	 */
	private String savedLanguage;
	private String savedTheme;
	
	ChatAdapter adapter = null;
	Device device = null;
	final MessageQueue pendingMessages = new MessageQueue();
	final MessageQueue messageQueue = new MessageQueue();
	
	/**
	 * Snapshot taken by refreshMessages; until the first refresh it is null and getCount reports
	 * 0.
	 */
	private ChatEntry messages[] = null;
	/**
	 * Message the context menu acts on; while it is null no menu item is added and nothing is
	 * copied.
	 */
	ChatEntry selectedMessage = null;
			
	private OnClickListener sendClickListener = new SendClickListener(this);
	private OnItemLongClickListener longClickListener = new CopyLongClickListener(this);
	private OnClickListener headerClickListener = new HeaderClickListener(this);
	
	/**
	 * Posts a message with arg1 = 2 only when a handler is registered and the changed device is
	 * the same object as currentDevice; otherwise the call does nothing.
	 */
	public static void notifyDeviceChanged(Device device) {
		if (MessagesActivity.handler != null && MessagesActivity.currentDevice == device) {
			Message message = new Message();
			message.arg1 = 2;
			MessagesActivity.handler.sendMessage(message);
		}
	}
	
	/**
	 * The checks run in priority order: connection state 0 shows offline even when a call flag is
	 * set, and a call request in either direction beats an active call. If no case matches, the
	 * previous image stays.
	 */
	final void updateHeaderImage() {
		if (device.getConnectionState() == 0) {
			headerImage.setImageBitmap(offlineBitmap);
		}
		else if (device.isIncomingCallRequest() || device.isOutgoingCallRequest()) {
			headerImage.setImageBitmap(callRequestBitmap);
		}
		else if (device.isCalling()) {
			headerImage.setImageBitmap(callingBitmap);
		}
		else if (device.isOnline()) {
			headerImage.setImageBitmap(onlineBitmap);
		}		
	}
	
	/**
	 * Replaces the whole snapshot instead of appending to it, so the adapter must be told to
	 * reload.
	 */
	final void refreshMessages() {
		messages = device.getMessages();
		adapter.notifyDataSetChanged();
	}

	@Override
	public final int getCount() { return (messages == null) ? 0 : messages.length; }
	/**
	 * There is no bounds check, so position must be less than getCount(); with no snapshot, every
	 * position yields null.
	 */
	@Override
	public final Object getItem(int position) { return (messages == null) ? (null) : (messages[position]); }
	
	@Override
    public void finish() {
		super.finish();
		// Set right after finish() so the zoom pair replaces the default exit animation.
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
		return;
    }
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		if (selectedMessage != null) {
		    switch (menuItem.getItemId()) {
		    // Id 1 is the only item that onCreateContextMenu adds, the copy command.
		    case 1:
		    	@SuppressWarnings("deprecation")
				ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(selectedMessage.getMessageText());
		        break;
		    }
		}
		
        // Returning false lets normal menu processing go on even after copying.
        return false;
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.messages_activity);
        boolean horizontalOrientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        this.savedTheme = Preferences.getTheme();  
		ThemeHelper.applyTheme(this, savedTheme, horizontalOrientation);       
        
        this.savedLanguage = Preferences.getLanguage();
        
        // <get selected Device and setup views>
        Bundle extras = getIntent().getExtras();
        int targetDeviceId = extras.getInt("deviceId");
        this.device = AppState.findDevice(targetDeviceId);
        // An unknown id closes the activity, and the view setup below is skipped, so there is no
        // adapter, header image or bitmaps.
        if (this.device == null) {
        	MainActivity.showDebugInfo("Wrong deviceId:" + targetDeviceId, false);
        	finish();
        }
        else {
            this.adapter = new ChatAdapter(this, this);
            ListView listView = (ListView) findViewById(R.id.messages_list);
            LayoutInflater inflater = LayoutInflater.from(this);
            // Header and footer share one layout and are added before setAdapter, which older
            // ListView versions require.
            final View headerView = inflater.inflate(R.layout.devices_list_header, null, false);
            View footerView = inflater.inflate(R.layout.devices_list_header, null, false);
            listView.addHeaderView(headerView);
            listView.addFooterView(footerView);
            
            listView.setAdapter(this.adapter);
            
    		listView.setOnItemLongClickListener(longClickListener);
    		registerForContextMenu(listView);
  
            // Always scrolling to the end and stacking from the bottom keeps the newest messages
            // in view as the list grows.
            listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            listView.setStackFromBottom(true);
            
            final Button sendMessageButton = (Button) this.findViewById(R.id.sendMessageButton);
            sendMessageButton.setOnClickListener(sendClickListener);
            
            TextView headerTitle = (TextView) this.findViewById(R.id.messagesActivityHeaderTitle);
            headerTitle.setText(this.device.getName());
            TextView headerDescription = (TextView) this.findViewById(R.id.messagesActivityHeaderDescription);
            headerDescription.setText(this.device.getDescription());
            
            headerImage = (ImageView) this.findViewById(R.id.messagesActivityHeaderImage);
            headerImage.setOnClickListener(this.headerClickListener);
            // The four header bitmaps are decoded once here and reused by every updateHeaderImage
            // call.
            onlineBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_contact_picture_online);
            offlineBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_contact_picture_offline);									
    		callRequestBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_contact_picture_call_request);
    		callingBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_contact_picture_calling);
        } 
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (selectedMessage != null) {
			menu.setHeaderTitle((selectedMessage.getDevice()).getName());
			menu.add(0, 1, 0, getText(R.string.messages_CopyMessageToClipboard));
		}	
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// -1 marks a missing extra. A different id starts a separate instance for that device, and
		// the same id leaves this screen as it is.
		int newDeviceId = intent.getIntExtra("deviceId", -1);
		if (newDeviceId != -1 && newDeviceId != this.device.getId()) {
			Intent messagesIntent = new Intent(this, MessagesActivity.class);
	        messagesIntent.putExtra("deviceId", newDeviceId);
			startActivity(messagesIntent);
		}
	    super.onNewIntent(intent);
	}

	@Override
    protected void onPause() {
		super.onPause();
    	// Registration is cleared only by the instance that owns it, or in any case once the app
    	// has stopped running.
    	if (activeInstance == this || AppState.running == false) {
    		handler = null;
    	    activeInstance = null;
    	    currentDevice = null;
    	}
    }
	
    @Override
    protected void onResume() {
    	// super.onResume is still called before finishing, as the framework requires.
    	if (AppState.running == false) {
    		super.onResume();
    		finish();
    	}
    	else {
    		String checkLanguage = Preferences.getLanguage();
    		String checkTheme = Preferences.getTheme();
    		// A value that differs from the one saved in onCreate starts a fresh instance for the
    		// same device and finishes this one; the rest of onResume still runs here.
    		if (savedLanguage != checkLanguage || savedTheme != checkTheme ) {
    			// <restart activity>
        		Intent intent = new Intent(this, MessagesActivity.class);
        		intent.putExtra("deviceId", this.device.getId());
        		startActivity(intent);
        		finish();
    		}    		
    		super.onResume(); 
    		
            refreshMessages();
            updateHeaderImage();
            
            if (device != null) {
        		// Outstanding requests are handed to the service as a broadcast with command 11
        		// and this device's id.
        		if (device.getPendingRequests() != null && device.getPendingRequests().size() > 0) {
        			Intent intent = new Intent();
        			intent.setAction("com.evmedor.android.wifitalkie.services.COMMANDS");
        			intent.putExtra("command", 11);
        			intent.putExtra("deviceId", device.getId());
        			sendBroadcast(intent);        			
        		}
            }
    		device.setUnread(false);
            
    		// <register this activity as the active one>
    		MessagesActivity.handler = new ActivityHandler(this);
    		MessagesActivity.currentDevice = this.device;
    		MessagesActivity.activeInstance = this;
    	}
    }

}
