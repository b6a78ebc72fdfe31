/*
 * Lists the discovered devices and offers actions on each one through clicks, long clicks and a
 * context menu. These include calling, ending calls, private chat, sending files and aborting
 * transfers. The activity is the DeviceListSource for its DeviceAdapter, serving the devices
 * snapshot taken from AppState. A static handler lets other code ask for a new snapshot, a redraw
 * and a rebuilt options menu. The single options item starts a network scan, or stops one by
 * broadcasting a command, and its icon and title follow AppState.scanning.
 */
package com.evmedor.android.wifitalkie;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evmedor.android.wifitalkie.adapters.DeviceAdapter;
import com.evmedor.android.wifitalkie.core.AppState;
import com.evmedor.android.wifitalkie.core.Device;
import com.evmedor.android.wifitalkie.core.DeviceListSource;
import com.evmedor.android.wifitalkie.services.ServiceControl;
import com.evmedor.android.wifitalkie.transfers.ReceiveTransfer;
import com.evmedor.android.wifitalkie.transfers.SendTransfer;
import com.evmedor.android.wifitalkie_lite.R;

public class DevicesActivity extends Activity implements DeviceListSource {
	
	private static DevicesActivity instance = null;
	public static Handler handler = null;
	
	/**
	 * Any message takes a new device snapshot and redraws the list. invalidateOptionsMenu makes
	 * onCreateOptionsMenu run again, so the scan item shows the current scanning state.
	 */
	private class DevicesHandler extends Handler {
		public void handleMessage(Message m) {
			devices = AppState.getDevices();
			adapter.notifyDataSetChanged();
			invalidateOptionsMenu();
		}
	}
	
	DeviceAdapter adapter;
	Device selectedDevice = null;
	
	/**
	 * The context menu indexes these arrays directly. Whenever selectedDevice is set, both must be
	 * non-null, and an empty array adds no abort items.
	 */
	SendTransfer[] sendTransfers = null;
	ReceiveTransfer[] receiveTransfers = null;
	
	/**
	 * A null snapshot counts as an empty list.
	 */
	@Override
	public final int getCount() {
		return this.devices == null ? 0 : this.devices.length;
	}
	
	@Override
	public final Object getItem(int index) {
		return this.devices == null ? null : this.devices[index];
	}
	
	Device[] devices = null;
	private AdapterView.OnItemLongClickListener longClickListener = new DeviceLongClickListener(this);
	private AdapterView.OnItemClickListener clickListener = new DeviceClickListener(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devices_activity);
		instance = this;
		handler = new DevicesHandler();
		// The handler takes a new snapshot on each change; onResume just redraws the list.
		this.devices = AppState.getDevices();
		adapter = new DeviceAdapter(this, this);
		ListView devicesList = (ListView)findViewById(R.id.ip_list);
		LayoutInflater inflater = LayoutInflater.from(this);
		View headerView = inflater.inflate(R.layout.devices_list_header, null, false);
		View footerView = inflater.inflate(R.layout.devices_list_header, null, false);
//      addFooterView & addHeaderView must be called before setAdapter
		devicesList.addHeaderView(headerView);
		devicesList.addFooterView(footerView);
		devicesList.setAdapter(adapter);
		devicesList.setFocusable(true);
		devicesList.setOnItemClickListener(clickListener);
		devicesList.setOnItemLongClickListener(longClickListener);
		registerForContextMenu(devicesList);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (this.selectedDevice != null) {
			menu.setHeaderTitle(this.selectedDevice.getName());
			// The first item depends on the call state. Idle gets id 0 (call). Calling, ringing
			// and in call all get id 1, which onContextItemSelected handles as ending the call.
			if (this.selectedDevice.isIdle() == true)
				menu.add(0, 0, 0, getText(R.string.deviceContextMenu_Call));
			else if (this.selectedDevice.isCalling() == true)
				menu.add(0, 1, 0, getText(R.string.deviceContextMenu_CancelCall));
			else if (this.selectedDevice.isRinging() == true)
				menu.add(0, 1, 0, getText(R.string.deviceContextMenu_DeclineCall));
			else
				menu.add(0, 1, 0, getText(R.string.deviceContextMenu_EndCall));
			menu.add(0, 2, 0, getText(R.string.deviceContextMenu_GoToPrivateChat));
			if (this.selectedDevice.isCalling())
				menu.add(0, 4, 0, getText(R.string.deviceContextMenu_AbortFileSending).toString().replace("%FILE_NAME%", this.selectedDevice.getSendingFileName()));
			else if (this.selectedDevice.canSendFile()) // send files is possible
				menu.add(0, 3, 0, getText(R.string.deviceContextMenu_SendFile));
			// Each transfer gets its own abort item. Sends use ids 100 + index and receives use
			// 200 + index. For example, two sends and one receive give ids 100, 101 and 200.
			int i;
			for (i = 0; i < this.sendTransfers.length; i++)
				menu.add(0, i + 100, 0, getText(R.string.deviceContextMenu_AbortFileSending).toString().replace("%FILE_NAME%", this.sendTransfers[i].getFileName()));
			for (i = 0; i < this.receiveTransfers.length; i++)
				menu.add(0, i + 200, 0, getText(R.string.deviceContextMenu_AbortFileReceiving).toString().replace("%FILE_NAME%", this.receiveTransfers[i].getFileName()));
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.device_activity_menu_scan_network_item:
				// When idle, scanning starts through ServiceControl. When already scanning, a
				// broadcast on the services command action carries command 19 to stop it.
				if (AppState.scanning == false) {
					if (AppState.scanning == false)
						ServiceControl.startScanning(this);
				}
				else if (AppState.scanning == true) {
					Intent stopDeviceScanning = new Intent();
					stopDeviceScanning.setAction("com.evmedor.android.wifitalkie.services.COMMANDS");
					stopDeviceScanning.putExtra("command", 19);
					sendBroadcast(stopDeviceScanning);
				}
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.devices_activity_menu, menu);
		MenuItem menuItem = menu.findItem(R.id.device_activity_menu_scan_network_item);
		// Run on creation and again after each invalidateOptionsMenu. The refresh icon offers a
		// scan and the stop icon offers to cancel one.
		if (AppState.scanning == false) {
			menuItem.setIcon(R.drawable.ic_menu_refresh);
			menuItem.setTitle(getText(R.string.devicesList_Scan_Network));
		}
		else {
			menuItem.setIcon(R.drawable.ic_menu_stop);
			menuItem.setTitle(getText(R.string.devicesList_Stop_Scanning));
		}
		return true;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 0:
				if (this.selectedDevice.isIdle() == true)
					ServiceControl.call(this, this.selectedDevice);
				break;
			case 1:
				if (this.selectedDevice.isIdle() == false)
					this.selectedDevice.endCall(this);
				break;
			case 2: {
				Message msg = new Message();
				msg.arg1 = 11;
				Bundle messageData = new Bundle();
				messageData.putInt("deviceId", this.selectedDevice.getId());
				msg.setData(messageData);
				MainActivity.uiHandler.sendMessage(msg);
				break;
			}
			case 3:
				if (this.selectedDevice.canSendFile())
					ServiceControl.sendFile(this, this.selectedDevice);
				break;
			case 4:
				this.selectedDevice.abortFileSending(true);
				break;
			default:
				// Ids past the fixed ones map back to the transfer arrays by subtracting the base.
				// For example, 101 aborts sendTransfers[1]. The upper bound check ignores an id
				// whose transfer is no longer in the array.
				if (item.getItemId() >= 100 && item.getItemId() < this.sendTransfers.length + 100)
					this.sendTransfers[item.getItemId() - 100].abort();
				else if (item.getItemId() >= 200 && item.getItemId() < this.receiveTransfers.length + 200)
					this.receiveTransfers[item.getItemId() - 200].abort();
				break;
		}
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the latest instance clears the shared handler, so destroying an older activity does
		// not cut off the current one.
		if (instance == this)
			handler = null;
	}
}
