package com.evmedor.android.wifitalkie.transfers;

import com.evmedor.android.wifitalkie.calls.CallManager;
import com.evmedor.android.wifitalkie.core.Device;
import com.evmedor.android.wifitalkie.network.Transmitter;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.ExecutorService;

/**
 * Files and folders offered to one device: the offer waits there until it is accepted (then they
 * go over one TCP connection as records of relative path, length (-1 for a folder) and bytes,
 * ended by an empty path), declined or aborted.
 */
public class SendTransfer {
	private final Device device;
	private final File[] files;
	private final Transmitter transmitter;
	private final ExecutorService executor;
	private final int id = new Random().nextInt();
	private volatile boolean finished = false;
	private volatile Socket socket = null;

	public SendTransfer(Device device, File[] files, Transmitter transmitter, ExecutorService executor) {
		this.device = device;
		this.files = files;
		this.transmitter = transmitter;
		this.executor = executor;
	}

	public int getId() {
		return id;
	}

	public String getFileName() {
		StringBuilder names = new StringBuilder();
		for (File file : files)
			names.append(names.length() > 0 ? ", " : "").append(file.getName());
		return names.toString();
	}

	/** Sends the offer: id, count, each item's name and size. */
	public void offer() {
		Object[] fields = new Object[2 + 2 * files.length];
		fields[0] = id;
		fields[1] = files.length;
		for (int i = 0; i < files.length; i++) {
			fields[2 + 2 * i] = files[i].getName();
			fields[3 + 2 * i] = size(files[i]);
		}
		device.setOffer(this);
		transmitter.send(device, Transmitter.FILE_OFFER, fields);
	}

	private static long size(File file) {
		if (!file.isDirectory())
			return file.length();
		long size = 0;
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				size += size(child);
		return size;
	}

	/** The device accepted: the files go to its port. */
	public void onAccepted(final int port) {
		device.setOffer(null);
		device.sendTransferList().add(this);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					socket = new Socket(device.getAddress(), port);
					DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
					byte[] buffer = new byte[65536];
					for (File file : files)
						write(out, file, file.getName(), buffer);
					out.writeUTF("");
					out.flush();
					finished = true;
				} catch (IOException e) {
					abort(true);
				} finally {
					CallManager.close(socket);
					end();
				}
			}
		});
	}

	private void write(DataOutputStream out, File file, String path, byte[] buffer) throws IOException {
		out.writeUTF(path);
		if (file.isDirectory()) {
			out.writeLong(-1);
			File[] children = file.listFiles();
			if (children != null)
				for (File child : children)
					write(out, child, path + "/" + child.getName(), buffer);
			return;
		}
		long length = file.length();
		out.writeLong(length);
		InputStream in = new FileInputStream(file);
		try {
			copy(in, out, length, buffer);
		} finally {
			in.close();
		}
	}

	/** Copies length bytes; a stream that ends before them is an error. */
	static void copy(InputStream in, OutputStream out, long length, byte[] buffer) throws IOException {
		while (length > 0) {
			int count = in.read(buffer, 0, (int) Math.min(buffer.length, length));
			if (count < 0)
				throw new EOFException();
			out.write(buffer, 0, count);
			length -= count;
		}
	}

	public void abort() {
		abort(true);
	}

	/** Ends the offer or the sending; tell = the other side hears of it. */
	public void abort(boolean tell) {
		synchronized (this) {
			if (finished)
				return;
			finished = true;
		}
		if (tell)
			transmitter.send(device, Transmitter.FILE_ABORT, id);
		CallManager.close(socket);
		end();
	}

	private void end() {
		if (device.getOffer() == this)
			device.setOffer(null);
		device.sendTransferList().remove(this);
		device.changed();
	}
}
