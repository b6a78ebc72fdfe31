package com.evmedor.android.wifitalkie.transfers;

import android.content.Context;
import android.content.Intent;

import com.evmedor.android.wifitalkie.FileExplorerActivity;
import com.evmedor.android.wifitalkie.FileInputActivity;
import com.evmedor.android.wifitalkie.calls.CallManager;
import com.evmedor.android.wifitalkie.core.AppState;
import com.evmedor.android.wifitalkie.core.Device;
import com.evmedor.android.wifitalkie.network.Transmitter;
import com.evmedor.android.wifitalkie.services.RadioService;
import com.evmedor.android.wifitalkie.services.ServiceControl;
import com.evmedor.android.wifitalkie_lite.R;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;

/**
 * An incoming transfer from the offer to its end: the offer rings with FileInputActivity until
 * it is accepted into a folder (the explorer) or declined; then the files arrive over one TCP
 * connection (see SendTransfer). A file cut off by an abort is deleted.
 */
public class ReceiveTransfer {
	private final Device sender;
	private final int id;
	private final String[] names;
	private final long[] sizes;
	private final Transmitter transmitter;
	private final ExecutorService executor;
	private final int notificationId = RadioService.nextNotificationId();
	/** The offer no longer waits for this side. */
	private volatile boolean finished = false;
	private volatile boolean aborted = false;
	private volatile FileInputActivity inputScreen = null;
	private volatile FileExplorerActivity explorerScreen = null;
	private volatile ServerSocket server = null;
	private volatile Socket socket = null;

	public ReceiveTransfer(Device sender, int id, String[] names, long[] sizes, Transmitter transmitter, ExecutorService executor) {
		this.sender = sender;
		this.id = id;
		this.names = names;
		this.sizes = sizes;
		this.transmitter = transmitter;
		this.executor = executor;
	}

	/** Rings with the offer screen, or declines while another request waits here. */
	public void offer(Context context) {
		if (AppState.getIncomingTransfer() != null || !sender.isIdle()) {
			transmitter.send(sender, Transmitter.FILE_DECLINE, id);
			return;
		}
		AppState.setIncomingTransfer(this);
		sender.setState(Device.FILE_OFFER_IN);
		context.startActivity(new Intent(context, FileInputActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public int getId() { return id; }
	public Device getSender() { return sender; }
	public int getItemCount() { return names.length; }
	public String getItemName(int index) { return names[index]; }
	public long getItemSize(int index) { return sizes[index]; }
	public String getFileName() { return names[0]; }
	public long getFileSize() { return sizes[0]; }
	public boolean isFinished() { return finished; }

	public void attach(FileInputActivity screen) { inputScreen = screen; }
	public void attach(FileExplorerActivity screen) { explorerScreen = screen; }

	/**
	 * Declines, or accepts into path: the single item's own path when one is offered, else the
	 * folder of all items.
	 */
	public void complete(boolean accept, final String path) {
		synchronized (this) {
			if (finished)
				return;
			settle();
		}
		if (!accept) {
			transmitter.send(sender, Transmitter.FILE_DECLINE, id);
			return;
		}
		sender.receiveTransferList().add(this);
		sender.changed();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				receive(new File(path));
			}
		});
	}

	private void settle() {
		finished = true;
		if (AppState.getIncomingTransfer() == this)
			AppState.setIncomingTransfer(null);
		ServiceControl.cancelNotification(notificationId);
		sender.setState(Device.IDLE);
	}

	private void receive(File target) {
		boolean single = names.length == 1;
		File root = single ? target.getParentFile() : target;
		File current = null;
		try {
			server = new ServerSocket(0);
			server.setSoTimeout(15000);
			transmitter.send(sender, Transmitter.FILE_ACCEPT, id, server.getLocalPort());
			socket = server.accept();
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			byte[] buffer = new byte[65536];
			for (String path = in.readUTF(); path.length() > 0; path = in.readUTF()) {
				if (single)
					path = target.getName() + path.substring(names[0].length());
				long length = in.readLong();
				if (length < 0) {
					new File(root, path).mkdirs();
					continue;
				}
				current = new File(root, path);
				current.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(current);
				try {
					SendTransfer.copy(in, out, length, buffer);
				} finally {
					out.close();
				}
				current = null;
			}
		} catch (IOException e) {
			if (current != null)
				current.delete();
			if (!aborted)
				transmitter.send(sender, Transmitter.FILE_ABORT, id);
		} finally {
			CallManager.close(server);
			CallManager.close(socket);
			sender.receiveTransferList().remove(this);
			sender.changed();
		}
	}

	/** This side ends it: a waiting offer is declined, a running transfer cut off. */
	public void abort() {
		if (!finished) {
			complete(false, "");
			return;
		}
		aborted = true;
		transmitter.send(sender, Transmitter.FILE_ABORT, id);
		CallManager.close(server);
		CallManager.close(socket);
	}

	/** The sender ended it, or left. */
	public void onAborted() {
		aborted = true;
		synchronized (this) {
			if (!finished)
				settle();
		}
		CallManager.close(server);
		CallManager.close(socket);
		notifyUi();
	}

	private void notifyUi() {
		FileInputActivity input = inputScreen;
		if (input != null)
			input.notifyUi();
		FileExplorerActivity explorer = explorerScreen;
		if (explorer != null)
			explorer.notifyUi();
	}

	/** While the offer screen or the explorer is hidden, a notification leads back to it. */
	public void onInputPaused() { showNotification(FileInputActivity.class); }
	public void onInputResumed() { ServiceControl.cancelNotification(notificationId); }
	public void onExplorerPaused() { showNotification(FileExplorerActivity.class); }
	public void onExplorerResumed() { ServiceControl.cancelNotification(notificationId); }

	private void showNotification(Class<?> screen) {
		Context context = RadioService.appContext;
		if (!finished && context != null)
			ServiceControl.showNotification(notificationId, context.getString(R.string.notification_IncomingFiles).replace("DEVICE_NAME", sender.getName()), screen);
	}
}
