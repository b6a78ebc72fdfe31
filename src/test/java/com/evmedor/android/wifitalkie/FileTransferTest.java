/*
 * Robolectric tests of file transfers with the peer that AppFixture plays over loopback. They
 * cover sending files and folders picked in the explorer, and accepting an offer into a chosen
 * folder or under a typed name. They also cover declining an offer, aborts from either side, and
 * the explorer's create, rename and delete commands. The peer speaks the transfer stream directly:
 * records of a UTF path, a long length (-1 for a folder) and that many bytes, ended by an empty
 * path. External storage holds the files the app sends, and the tests check received files there.
 */
package com.evmedor.android.wifitalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.evmedor.android.wifitalkie.network.Transmitter;
import com.evmedor.android.wifitalkie_lite.R;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Files and folders both ways; the test plays the other device (see AppFixture). */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest extends AppFixture {
	/**
	 * This is Robolectric's external storage folder, both where the explorer starts and where
	 * received items land.
	 */
	final File ext = Environment.getExternalStorageDirectory();

	/** Starts the app, lets it hear the peer, and returns the device list. */
	DevicesActivity online() throws Exception {
		start();
		send(Transmitter.PRESENCE, "Peer", false);
		DevicesActivity devices = (DevicesActivity) main.getLocalActivityManager().getActivity("Devices");
		ListView list = devices.findViewById(R.id.ip_list);
		// Three rows appear once the peer's PRESENCE has been handled, as in CallTest.
		waitFor(() -> list.getAdapter().getCount() == 3);
		return devices;
	}

	/** The peer's device in the list: long press, then the context menu's item. */
	void deviceMenu(DevicesActivity devices, int item) {
		ListView list = devices.findViewById(R.id.ip_list);
		// Long-pressing position 1 chooses the peer's row for the context menu. In these tests
		// item 3 opens the explorer for sending and item 200 aborts receiving.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		devices.onContextItemSelected(new RoboMenuItem(item));
		idle();
	}

	static void write(File file, String text) throws Exception {
		// Parent folders are created first, so nested paths such as album/sub/b.txt can be
		// written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}

	/** "path=text" of every item under the folder ("path=/" for a folder), sorted. */
	static TreeMap<String, String> tree(File folder, String prefix, TreeMap<String, String> map) throws Exception {
		// A folder's children are added before the folder itself, and the TreeMap sorts the keys,
		// so the order of listFiles does not matter; an inbox holding pics/p.bin yields {pics=/,
		// pics/p.bin=pppp}.
		for (File file : folder.listFiles()) {
			String path = prefix + file.getName();
			if (file.isDirectory())
				tree(file, path + "/", map).put(path, "/");
			else
				map.put(path, new String(Files.readAllBytes(file.toPath())));
		}
		return map;
	}

	int row(String name) {
		// fileAdapter is static, so it is the adapter of the explorer shown last. List positions
		// run one ahead of adapter indexes.
		for (int i = 0; i < FileExplorerActivity.fileAdapter.getCount(); i++)
			if (FileExplorerActivity.fileAdapter.getItem(i).getName().equals(name))
				return i + 1; // after the header
		throw new AssertionError("no row " + name);
	}

	/** The explorer to send to the peer, its items checked (folders by their check box, files by a click). */
	FileExplorerActivity explorerWith(DevicesActivity devices, String... names) {
		deviceMenu(devices, 3);
		FileExplorerActivity explorer = next(FileExplorerActivity.class);
		ListView list = explorer.findViewById(R.id.fileexplorer_listView);
		for (String name : names) {
			int row = row(name);
			// The row view is built fresh from the adapter, so clicking its check box acts on that
			// item without the list having laid out any rows.
			if (FileExplorerActivity.fileAdapter.getItem(row - 1).isDirectory())
				FileExplorerActivity.fileAdapter.getView(row - 1, null, list).findViewById(R.id.fileItemCheck).performClick();
			else
				list.performItemClick(null, row, row);
		}
		return explorer;
	}

	/**
	 * A complete gesture: down, two moves, then up.
	 */
	static final int[] FINGER = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};

	/** Drags the offer screen's anchor onto a target (child 1 = left, 0 = right), as a finger does. */
	static void drag(FileInputActivity input, int target, int... actions) {
		View decor = input.getWindow().getDecorView();
		// Measuring and laying out at 480x800 gives the views real positions, which the touch
		// coordinates below are computed from.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		ViewGroup tab = input.findViewById(R.id.dragingTab);
		// Child 2 is the anchor. The finger stays in the anchor's column: it goes down at the
		// anchor's centre and moves to the target's vertical centre.
		View anchor = tab.getChildAt(2), goal = tab.getChildAt(target);
		float x = anchor.getLeft() + anchor.getWidth() / 2f, y = goal.getTop() + goal.getHeight() / 2f;
		for (int action : actions)
			tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, action == MotionEvent.ACTION_DOWN ? anchor.getTop() + anchor.getHeight() / 2f : y, 0));
		// Idling for a second lets the drag's posted work and the screen's reaction run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The peer offers one or more items; returns the offer screen. */
	FileInputActivity offer(int id, Object... items) throws Exception {
		// The offer's fields are the id, the item count, then name and size pairs; for example,
		// "pics", 4L, "x.txt", 3L gives a count of 2.
		Object[] fields = new Object[items.length + 2];
		fields[0] = id;
		fields[1] = items.length / 2;
		System.arraycopy(items, 0, fields, 2, items.length);
		send(Transmitter.FILE_OFFER, fields);
		// The list gives the lambda somewhere to keep the screen. Because the screen starts from
		// another thread, the test polls until it appears.
		List<FileInputActivity> input = new ArrayList<>(); // started from the listener's thread
		waitFor(() -> {
			try {
				input.add(next(FileInputActivity.class));
			} catch (AssertionError notYet) {
			}
			return !input.isEmpty();
		});
		return input.get(0);
	}

	/** The app's FILE_ACCEPT for the transfer, and the peer's connection to the port it names. */
	Socket connect(int id) throws Exception {
		// After its kind, FILE_ACCEPT carries the transfer id and then the port of the app's
		// server socket.
		DataInputStream accept = receive(Transmitter.FILE_ACCEPT);
		assertEquals(id, accept.readInt());
		return new Socket("127.0.0.1", accept.readInt());
	}

	/** The peer accepts the app's offer of that id; returns the app's connection. */
	Socket accept(int id) throws Exception {
		// The app connects to the peer's address, so the server is bound there. Closing it leaves
		// the accepted socket open.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(PEER))) {
			server.setSoTimeout(10000);
			send(Transmitter.FILE_ACCEPT, id, server.getLocalPort());
			return server.accept();
		}
	}

	static void confirm(String text) {
		// A non-null text is typed into the dialog's EditText; the positive button then confirms
		// it.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		if (text != null)
			((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void sendsFolderAndFile() throws Exception {
		write(new File(ext, "album/a.txt"), "aaa");
		write(new File(ext, "album/sub/b.txt"), "bb");
		write(new File(ext, "note.txt"), "hello");
		FileExplorerActivity explorer = explorerWith(online(), "album", "note.txt");
		TextView files = explorer.findViewById(R.id.sendItemsFilesCount);
		View sendButton = explorer.findViewById(R.id.sendItemsButton);
		// The counts appear only when the send button is enabled, so the test waits for them: 3
		// files (a.txt, b.txt, note.txt), 2 folders (album, sub), and 3 + 2 + 5 = 10 bytes.
		waitFor(() -> sendButton.isEnabled() && files.getText().toString().equals("3"));
		assertEquals("2", ((TextView) explorer.findViewById(R.id.sendItemsFoldersCount)).getText().toString());
		assertEquals("10 B", ((TextView) explorer.findViewById(R.id.sendItemsSize)).getText().toString());
		sendButton.performClick();
		DataInputStream offer = receive(Transmitter.FILE_OFFER);
		int id = offer.readInt();
		assertEquals(2, offer.readInt());
		// A folder is offered with the total size of its contents, so album is 3 + 2 = 5.
		assertEquals("album 5 note.txt 5", offer.readUTF() + " " + offer.readLong() + " " + offer.readUTF() + " " + offer.readLong());
		// The device counts as calling while the offer waits.
		assertTrue(peerDevice().isCalling());
		TreeMap<String, String> got = new TreeMap<>();
		try (Socket socket = accept(id)) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			for (String path = in.readUTF(); !path.isEmpty(); path = in.readUTF()) {
				// Clamping to 0 makes a folder's -1 length read no bytes, so the folder is
				// recorded as "/".
				byte[] bytes = new byte[(int) Math.max(0, in.readLong())];
				in.readFully(bytes);
				got.put(path, bytes.length == 0 ? "/" : new String(bytes));
			}
		}
		// Paths are relative and use "/" as separator, and each folder's record comes before its
		// contents.
		assertEquals("{album=/, album/a.txt=aaa, album/sub=/, album/sub/b.txt=bb, note.txt=hello}", got.toString());
		// After the empty path, SendTransfer's end() removes the transfer and the device returns
		// to idle.
		waitFor(() -> peerDevice().isIdle() && peerDevice().getSendTransfers().length == 0);
	}

	@Test
	public void receivesFolderAndFileIntoChosenFolder() throws Exception {
		online();
		FileInputActivity input = offer(5, "pics", 4L, "x.txt", 3L);
		assertTrue(((TextView) input.findViewById(R.id.fileFrom)).getText().toString().contains("Peer"));
		// Dropping on the left target accepts the offer and opens the explorer to choose a
		// destination.
		drag(input, 1, FINGER);
		FileExplorerActivity explorer = next(FileExplorerActivity.class);
		File into = new File(ext, "inbox");
		into.mkdirs();
		explorer.findViewById(R.id.fileexplorer_bt_home).performClick();
		ListView list = explorer.findViewById(R.id.fileexplorer_listView);
		// The inbox row is picked as the destination, which the final tree check confirms.
		list.performItemClick(null, row("inbox"), 0);
		explorer.findViewById(R.id.saveItemsButton).performClick();
		try (Socket socket = connect(5)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// The peer writes records just as SendTransfer does: the folder first, then its file,
			// then the top-level file.
			out.writeUTF("pics");
			out.writeLong(-1);
			out.writeUTF("pics/p.bin");
			out.writeLong(4);
			out.write("pppp".getBytes());
			out.writeUTF("x.txt");
			out.writeLong(3);
			out.write("xyz".getBytes());
			out.writeUTF("");
			out.flush();
			// The receive list empties in ReceiveTransfer.receive's finally block, which runs
			// after the empty path has been read.
			waitFor(() -> peerDevice().getReceiveTransfers().length == 0);
		}
		assertEquals("{pics=/, pics/p.bin=pppp, x.txt=xyz}", tree(into, "", new TreeMap<>()).toString());
		assertTrue(peerDevice().isIdle());
	}

	@Test
	public void declinesOnTheRightTarget() throws Exception {
		online();
		FileInputActivity input = offer(6, "x.txt", 3L);
		// a gesture that the system cancels ends the drag: later touches don't move the anchor
		drag(input, 1, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
		assertFalse(input.isFinishing());
		drag(input, 0, FINGER);
		// Dropping on the right target declines the offer, and FILE_DECLINE carries the offer's
		// id.
		assertEquals(6, receive(Transmitter.FILE_DECLINE).readInt());
		assertTrue(input.isFinishing());
		assertTrue(peerDevice().isIdle());
	}

	/** The peer starts a 50 MB file into "part.bin" (the name typed over the offered one) and stops after 1 MB. */
	Socket startBigReceive(int id) throws Exception {
		online();
		// 50L << 20 is 52,428,800 bytes, but only 1 << 20 (1,048,576) are ever sent, so the file
		// stays unfinished.
		FileInputActivity input = offer(id, "big.bin", 50L << 20);
		// The call key accepts the offer just as the left target does, opening the explorer.
		input.onKeyDown(KeyEvent.KEYCODE_CALL, null);
		FileExplorerActivity explorer = next(FileExplorerActivity.class);
		((EditText) explorer.findViewById(R.id.newFileName)).setText("part.bin");
		explorer.findViewById(R.id.newFileNameApply).performClick();
		Socket socket = connect(id);
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.writeUTF("big.bin");
		out.writeLong(50L << 20);
		out.write(new byte[1 << 20]);
		out.flush();
		// The wait ends once the first megabyte is on disk, so the abort hits the file partway
		// through.
		waitFor(() -> new File(ext, "part.bin").length() == 1 << 20);
		return socket;
	}

	@Test
	public void appAbortsReceivingFromDeviceMenu() throws Exception {
		try (Socket socket = startBigReceive(7)) {
			// Item 200 aborts the transfer. The app sends FILE_ABORT and closes its socket, which
			// the peer reads as -1, and the partial file is deleted.
			deviceMenu((DevicesActivity) main.getLocalActivityManager().getActivity("Devices"), 200);
			assertEquals(7, receive(Transmitter.FILE_ABORT).readInt());
			waitFor(() -> peerDevice().getReceiveTransfers().length == 0);
			assertEquals(-1, socket.getInputStream().read());
		}
		assertFalse(new File(ext, "part.bin").exists());
	}

	@Test
	public void peerCutsReceivingOff() throws Exception {
		// Closing the peer's socket makes the app's copy fail with an IOException. Since the app
		// itself did not abort, it deletes part.bin and sends FILE_ABORT.
		startBigReceive(8).close();
		assertEquals(8, receive(Transmitter.FILE_ABORT).readInt());
		waitFor(() -> peerDevice().getReceiveTransfers().length == 0);
		assertFalse(new File(ext, "part.bin").exists());
		assertTrue(peerDevice().isIdle());
	}

	@Test
	public void peerAbortsSending() throws Exception {
		// Setting the length makes a 50 MB file without writing its bytes, so the sending is still
		// running when the abort arrives.
		try (RandomAccessFile big = new RandomAccessFile(new File(ext, "big.bin"), "rw")) {
			big.setLength(50L << 20);
		}
		FileExplorerActivity explorer = explorerWith(online(), "big.bin");
		View sendButton = explorer.findViewById(R.id.sendItemsButton);
		waitFor(() -> sendButton.isEnabled());
		sendButton.performClick();
		int id = receive(Transmitter.FILE_OFFER).readInt();
		try (Socket socket = accept(id)) {
			// The peer reads nothing from the socket, so the 50 MB cannot all be delivered before
			// the abort.
			waitFor(() -> peerDevice().getSendTransfers().length == 1);
			send(Transmitter.FILE_ABORT, id);
			waitFor(() -> peerDevice().getSendTransfers().length == 0 && peerDevice().isIdle());
			assertTrue(peerDevice().isOnline()); // ended by the abort, not by the peer going silent
		}
	}

	@Test
	public void explorerMakesRenamesAndDeletesThenCancels() throws Exception {
		write(new File(ext, "old/inner/f.txt"), "f");
		online();
		offer(9, "x.txt", 3L).onKeyDown(KeyEvent.KEYCODE_CALL, null);
		FileExplorerActivity explorer = next(FileExplorerActivity.class);
		ListView list = explorer.findViewById(R.id.fileexplorer_listView);
		// The new-folder dialog takes its name from the confirm call.
		explorer.findViewById(R.id.newDirCreate).performClick();
		confirm("made");
		assertTrue(new File(ext, "made").isDirectory());
		list.getOnItemLongClickListener().onItemLongClick(list, null, row("made"), 0);
		// In the explorer's context menu, item 0 renames and item 1 deletes, together with the
		// folder's contents.
		explorer.onContextItemSelected(new RoboMenuItem(0));
		confirm("kept");
		assertTrue(new File(ext, "kept").isDirectory());
		list.getOnItemLongClickListener().onItemLongClick(list, null, row("old"), 0);
		explorer.onContextItemSelected(new RoboMenuItem(1));
		confirm(null);
		assertFalse(new File(ext, "old").exists());
		// Only kept is left, which shows the adapter was refreshed after the delete.
		assertEquals(1, FileExplorerActivity.fileAdapter.getCount());
		// Closing the explorer and confirming declines the waiting offer, so the peer receives
		// FILE_DECLINE for id 9.
		shadowOf(explorer).clickMenuItem(R.id.file_explorer_menu_close_item);
		confirm(null);
		assertEquals(9, receive(Transmitter.FILE_DECLINE).readInt());
		assertTrue(explorer.isFinishing());
	}
}
