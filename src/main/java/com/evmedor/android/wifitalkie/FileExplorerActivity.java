/*
 * Lets the user browse folders either to pick items to send to a device or to choose where an
 * incoming transfer is saved. onCreate picks the mode from AppState: an incoming transfer means
 * receive mode, a send target means send mode, and with neither the activity finishes at once. The
 * static FileListAdapter holds the current path and the checked items. For each checked item whose
 * size is still unknown, startSendTasks starts a SizeTask, and updateSendSummary totals the
 * adapter items into the send panel. The path and checked items are saved across recreation, and
 * the activity restarts itself when the theme or device name preference changes.
 */
package com.evmedor.android.wifitalkie;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evmedor.android.wifitalkie.explorer.FileExplorerListener;
import com.evmedor.android.wifitalkie.explorer.FileListAdapter;
import com.evmedor.android.wifitalkie.files.FileItem;
import com.evmedor.android.wifitalkie.transfers.ReceiveTransfer;
import com.evmedor.android.wifitalkie.files.RenameDialog;
import com.evmedor.android.wifitalkie.files.SizeTask;
import com.evmedor.android.wifitalkie.preferences.Preferences;
import com.evmedor.android.wifitalkie.transfers.SendTransfer;
import com.evmedor.android.wifitalkie.core.AppState;
import com.evmedor.android.wifitalkie.core.Device;
import com.evmedor.android.wifitalkie.core.ThemeHelper;
import com.evmedor.android.wifitalkie_lite.R;

import java.util.ArrayList;
import java.util.List;

/*
 * Файловый проводник для передачи файлов.
 */
public class FileExplorerActivity extends Activity implements FileExplorerListener {
	
	private static Handler sharedHandler = null;

	/**
	 * Set in onCreate and cleared in onDestroy, so notifyUi calls that arrive after destruction
	 * are dropped.
	 */
	public Handler uiHandler = null;
	/**
	 * Static, so it outlives one activity instance; onCreate replaces it and rebinds its listener
	 * each time.
	 */
	static FileListAdapter fileAdapter = null;
	private ListView fileListView = null;
	Device connectedDevice = null;
	boolean receiving;
	/**
	 * Holds the SizeTask workers started by startSendTasks, so cancelTasks can stop them when the
	 * listing changes or the activity is destroyed.
	 */
	List sendTasks = new ArrayList();
	/**
	 * Both values are written only by updateSendSummary, from the latest pass over the adapter
	 * items.
	 */
	long largestFileSize = 0;
	long totalSize = 0; //суммарный размер выбранных объектов
	SendTransfer fileSender = null;
	ReceiveTransfer fileReceiver = null;
	FileItem selectedFile; //выбранный элемент списка
	/**
	 * Compared with the orientation in onPause to tell a rotation from a real pause.
	 */
	boolean landscape; //ориентация при создании
	ReceiveTransfer transfer;
	TextView pathViewer;
	EditText newFileName;
	
	/**
	 * Compared in onResume with the current preferences to decide whether to recreate the
	 * activity.
	 */
	private String savedDeviceName; //значения настроек при создании
	private String savedTheme;
 	
	private View.OnClickListener sendClickListener = new ExplorerSendClickListener(this);
	
	private View.OnClickListener applyNameListener = new ExplorerFileNameApplyListener(this);
	
	private View.OnClickListener saveItemsListener = new ExplorerSaveItemsListener(this);
	
	
	private AdapterView.OnItemClickListener itemClickListener = new ExplorerItemClickListener(this);
	
	/**
	 * Принять передачу с сохранением в указанный путь
	 */
	static void acceptTransfer(FileExplorerActivity activity, String path) {
		// Completes the incoming transfer as accepted with the chosen save path before closing the
		// explorer.
		activity.transfer.complete(true, path);
		activity.finish();
	}
	
	/**
	 * With send true the transfer is stopped at once. With false a Yes/No dialog is shown first,
	 * worded for sending or receiving.
	 */
	private void confirmCancel(boolean send) {
		if (send == true) {
			if (receiving == true) {
				stopReceiving();
			} else {
				stopSending();
			}
		} else {
			AlertDialog.Builder  builderSingle = new AlertDialog.Builder (FileExplorerActivity.this);
	        if (receiving == false) {
	        	builderSingle.setTitle(getText(R.string.fileExplorer_CancelFileSending));
	        	builderSingle.setMessage(getText(R.string.fileExplorer_CancelFileSendingDetails));
	        } else {
	        	builderSingle.setTitle(getText(R.string.fileExplorer_CancelFileReceiving));
	        	builderSingle.setMessage(getText(R.string.fileExplorer_CancelFileReceivingDetails));
	        }
	        builderSingle.setPositiveButton(getText(R.string.common_Yes), new ExplorerCancelConfirmListener(this));
	        builderSingle.setNegativeButton(getText(R.string.common_No), null);
	        builderSingle.show();
		}
	}
	
	/**
	 * Прервать задачи по определению параметров файлам
	 */
	final void cancelTasks() {		
		// The list is raw, so it is cast; only SizeTask objects are ever added to it in this
		// class.
		for (SizeTask task : (List<SizeTask>) this.sendTasks) {
			task.cancel();
		}
	}
	
	/**
	 * Прервать отправку
	 */
	final void stopSending() {
    	// Clearing the send target means a recreated explorer finds neither a send target nor, if
    	// none is pending, an incoming transfer, and so finishes.
    	AppState.setSendTarget(null);
    	this.finish();
	}
	
	/**
	 * Прервать прием
	 */
	final void stopReceiving() {
    	// Completes with false and an empty path, which rejects the transfer.
    	transfer.complete(false, ""); //завершить  передачу
    	this.finish();
	}
	
	/**
	 * Обновить поля характеристик отправки
	 * Получить данные из файл адаптера
	 */
	final void updateSendSummary() {
		// Items with a negative size (-1 not yet measured, -2 being measured) are left out of the
		// totals. Example: three items of 100, 200 and -2 bytes give totalSize 300 and a label of
		// the formatted 300 with "..." appended, and the send button is not re-enabled.
		long maxSize = 0;
		int fileCount = 0;
		int folderCount = 0;
		long totalSize = 0;
		boolean unknownSizeItems = false;
		for (FileItem item : fileAdapter.getItems()) {
			if (item.getSize() < 0) { //если размер объекта неопределен
				unknownSizeItems = true;
			} else {
				totalSize += item.getSize();
				folderCount += item.getFolderCount();
				fileCount += item.getFileCount();
				if (item.getLargestFileSize() > maxSize) {
					maxSize = item.getLargestFileSize();
				}
			}
		}
		String sizeLabelText = ThemeHelper.formatSize(totalSize);
		if (unknownSizeItems == true) {
			sizeLabelText = sizeLabelText + "...";
		} else {
			((Button) findViewById(R.id.sendItemsButton)).setEnabled(true);			
		}
		((TextView) findViewById(R.id.sendItemsSize)).setText(sizeLabelText);
		((TextView) findViewById(R.id.sendItemsFoldersCount)).setText("" + folderCount);
		((TextView) findViewById(R.id.sendItemsFilesCount)).setText("" + fileCount);
		String maxSizeText = ThemeHelper.formatSize(maxSize);
		// Fills the FILE_SIZE placeholder in the localized template with the formatted largest
		// size.
		maxSizeText = getText(R.string.fileExplorer_LargestFileSize).toString().replace("FILE_SIZE", maxSizeText);
		((TextView) findViewById(R.id.sendItemsMaxSize)).setText(maxSizeText);
		this.largestFileSize = maxSize;
		this.totalSize = totalSize;
	}
	
	@Override
	public final void startSendTasks() { //запустить задачи по определению размеров файлов для всех выделенных элементов
		ArrayList<FileItem> items = fileAdapter.getItems();
		for (FileItem item : items) {
			// Size -1 marks an item never measured. It is set to -2 before the task starts, so a
			// later call does not start a second task for the same item.
			if (item.isChecked() == true && item.getSize() == -1) {
				((Button) findViewById(R.id.sendItemsButton)).setEnabled(false);
				item.setSize(-2);
				SizeTask sizeTask = new SizeTask(item);
				this.sendTasks.add(sizeTask);
				// The listener is attached before start so the task's result is not missed.
				sizeTask.setListener(new ExplorerSizeTaskListener(this));
				sizeTask.start();
			}
		}
		// Runs even when no task was started, so the summary and button state always reflect the
		// current checks.
		updateSendSummary();
	}
	
	/**
	 * Добавить сообщение в очередь на обработку uiHandler'ом
	 */
	public final void notifyUi() {
		if (uiHandler != null) {
			// arg1 = 1 is the only message kind sent from here; the handler runs it on the UI
			// thread, so worker threads can call this.
			Message message = new Message();
			message.arg1 = 1;
			uiHandler.sendMessage(message);
		}
	}
	
	@Override
    public void onBackPressed() {
        // At the root "/", Back asks whether to cancel the whole transfer instead of leaving the
        // activity directly.
        if(fileAdapter.getCurrentPath().equals("/")){
        	this.confirmCancel(false);
        } else {
        	// Pending size tasks are cancelled before the listing changes to the parent folder.
        	cancelTasks();
        	fileAdapter.goUp();
        	pathViewer.setText(fileAdapter.getCurrentPath());
        }
        return;
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Ids 0 and 1 match the items added in onCreateContextMenu. Both branches act on
		// selectedFile, which must be set before the menu opens.
		switch (item.getItemId()) {
			case 0: // Переименовываем
				final FileItem fileToRename = this.selectedFile;
				final RenameDialog renameDialog = new RenameDialog(this, fileAdapter.getCurrentPath(), fileToRename);
				renameDialog.setListener(new ExplorerRenameListener(this));
				renameDialog.show();
				
				break;
			
			case 1: // Удаляем
				AlertDialog.Builder  builderSingle = new AlertDialog.Builder (this);
				builderSingle.setTitle(getText(R.string.fileExplorer_DeleteConfirmationDialogTitle));
				
				if (selectedFile.isFile() == true) {
					builderSingle.setMessage(getText(R.string.fileExplorer_DeleteConfirmationDialogFileText));
				} else {
					builderSingle.setMessage(getText(R.string.fileExplorer_DeleteConfirmationDialogFolderText));
				}
		        
		        builderSingle.setPositiveButton(getText(R.string.common_Yes), new ExplorerDeleteConfirmListener(this));
		        builderSingle.setNegativeButton(getText(R.string.common_No), null);	        
		        builderSingle.show();
				
			    break;
				
			default:
				break;
		}
		// Returning false leaves the framework's normal context-menu handling in place.
		return false;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fileexplorer_activity);
		// определяем ориентацию
		landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// загружаем и применяем сохраненные настройки
		savedTheme = Preferences.getTheme();
		ThemeHelper.applyTheme(this, savedTheme, landscape);
		savedDeviceName = Preferences.getDeviceName();

		
		// принимаем передачу
		if (AppState.getIncomingTransfer() != null) {
			// Attaching lets the transfer reach this activity while it is shown.
			receiving = true;
			transfer = AppState.getIncomingTransfer();
			transfer.attach(this);
		// отправляем
		} else if (AppState.getSendTarget() != null) {
			receiving = false;
			connectedDevice = AppState.getSendTarget();
		// в остальных случаях просто выходим
		} else {
			finish();
			return;
		}
		
		// обработчик сообщений в потоке UI
		uiHandler = new ExplorerHandler(this);

        fileListView = (ListView) findViewById(R.id.fileexplorer_listView);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Header and footer share one layout, giving padding above and below the list. A list
        // header shifts adapter positions by one.
        View headerView = inflater.inflate(R.layout.devices_list_header, null, false);
        View footerView = inflater.inflate(R.layout.devices_list_header, null, false);
        fileListView.addHeaderView(headerView);
        fileListView.addFooterView(footerView);
 
        fileListView.setFocusable(true);
        fileListView.setOnItemClickListener(itemClickListener);
        fileListView.setOnItemLongClickListener(new ExplorerItemLongClickListener(this));
        registerForContextMenu(fileListView);
        
        fileAdapter = new FileListAdapter(this, fileListView, receiving);
        // The adapter is static, so without this call it would still report to a destroyed
        // instance.
        fileAdapter.setListener(this); //так как поле статическое то нужно всегда сменить привязку адаптера к активити
        if (savedInstanceState != null) {
        	//устанавливаем предыдущее положение в списке
        	String fileAdapterDir = savedInstanceState.getString("explorerLocation");
        	// The path is restored before the checked items, because the checked positions refer
        	// to that folder's listing.
        	fileAdapter.setCurrentPath(fileAdapterDir);
        	//восстанавливаем состояние выделении
        	ArrayList<Integer>checkedItems = savedInstanceState.getIntegerArrayList("checkedItems");
        	fileAdapter.setCheckedItems(checkedItems);
        	checkedItems.size();
        	// Restored checked items lose their running tasks on recreation, so sizes are measured
        	// again.
        	this.startSendTasks();
        } else {
        	this.startSendTasks();
        	fileAdapter.loadStartDirectory();
        }
		fileListView.setAdapter(fileAdapter);
    	
		if (receiving == true) { //диалог приема
			ImageView createDirView = (ImageView) findViewById(R.id.newDirCreate);
			createDirView.setVisibility(View.VISIBLE);
			createDirView.setOnClickListener(new ExplorerNewDirListener(this));
			
			((LinearLayout) findViewById(R.id.sendItemsLayout)).setVisibility(View.GONE);
		
			// A single incoming item gets an editable file name. Several items are shown as a list
			// of names with one save button.
			if (transfer.getItemCount() == 1) {
				((LinearLayout) findViewById(R.id.saveOneFileLayout)).setVisibility(View.VISIBLE);
				Button saveOneFileApplyName = ((Button)findViewById(R.id.newFileNameApply));
				saveOneFileApplyName.setOnClickListener(applyNameListener);
				
			} else {
				LinearLayout saveItemsLayout = (LinearLayout) findViewById(R.id.saveItemsLayout);
				saveItemsLayout.setVisibility(View.VISIBLE);
				Button saveItemsBt = ((Button) findViewById(R.id.saveItemsButton));
				saveItemsBt.setOnClickListener(saveItemsListener);
	
				ThemeHelper.showItemNames(((LinearLayout) findViewById(R.id.folderAndFileNames)), transfer, this);			
			}
			
			newFileName = ((EditText) findViewById(R.id.newFileName));
			// Filled in both cases, though its layout is made visible only for a single item.
			newFileName.setText(transfer.getFileName());
			
		} else { //диалог передачи
			((Button) findViewById(R.id.sendItemsButton)).setOnClickListener(sendClickListener); //кнопка "отправить файлы"
			// The largest-file line is hidden when the preference disables it.
			if (Preferences.isLargestFileSizeShown() == false) {
				((TextView) findViewById(R.id.sendItemsMaxSize)).setVisibility(View.GONE);
			}
		}
		
		pathViewer = ((TextView) findViewById(R.id.fileexplorer_pathViewer));
		pathViewer.setText(fileAdapter.getCurrentPath());
		
		
		
		// кнопки корневой и домашней папки
		Button bt_root = (Button) findViewById(R.id.fileexplorer_bt_root);
		bt_root.setOnClickListener(new ExplorerRootButtonListener(this));
		Button bt_home = (Button) findViewById(R.id.fileexplorer_bt_home);
		bt_home.setOnClickListener(new ExplorerHomeButtonListener(this));
		
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item ids 0 and 1 are the ones onContextItemSelected switches on.
        menu.add(0, 0, 0, getText(R.string.fileExplorer_Rename));
        menu.add(0, 1, 0, getText(R.string.fileExplorer_Delete));     
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.file_explorer, menu);
        MenuItem closeItem = menu.findItem(R.id.file_explorer_menu_close_item);
        // The close item's title depends on the mode, since it cancels sending or receiving.
        if (receiving == false) {
        	closeItem.setTitle(getText(R.string.fileExplorer_CancelSendingMenuItem));
        } else {
        	closeItem.setTitle(getText(R.string.fileExplorer_CancelReceivingMenuItem));
        }
        return true;
	}
    
    @Override
	protected void onDestroy() {
		// остановить служебные потоки
		uiHandler = null;
		if (fileSender != null) {
			fileSender.abort();
		}
		if (fileReceiver != null) {
			fileReceiver.abort();
		}
		cancelTasks();
		super.onDestroy();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.file_explorer_menu_close_item: //при выборе в опциях
    		if (receiving == false) {
    			// In send mode the menu cancels without asking, while receiving goes through the
    			// confirmation dialog.
    			confirmCancel(true);
    		} else {
    			confirmCancel(false);
    		}
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
    @Override
    protected void onPause() {
    	super.onPause();
		// transfer is null in send mode, so only receive mode reaches the pause and finish logic.
		boolean finished = transfer != null && transfer.isFinished();
		
		boolean currentLand = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (finished == true) {
			finish();
		} else if (transfer != null) { //если переключение ориентации, то не приостанавливаем звонок
			// When the orientation has changed the pause is a rotation, so the transfer is not
			// told; the recreated activity calls onExplorerResumed.
			if (landscape == currentLand) {
				transfer.onExplorerPaused();
			}
		}
    }

	@Override
	protected void onResume() {
		super.onResume();
		if (transfer != null) {
			transfer.onExplorerResumed();
		}
		// AppState.running false means the app is shutting down, so the explorer closes.
		if (AppState.running == false) {
			finish();
		} else if (savedDeviceName != Preferences.getDeviceName()
				|| savedTheme != Preferences.getTheme()) {
			// Restarts the explorer so the changed theme or device name takes effect; AppState
			// still holds the transfer or target for the new instance.
			Intent intent = new Intent(this, FileExplorerActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		//сохранить текущий путь
		outState.putString("explorerLocation", fileAdapter.getCurrentPath());
		//сохранить отмеченные элементы
		outState.putIntegerArrayList("checkedItems", fileAdapter.getCheckedItems());
		super.onSaveInstanceState(outState);
	}
}
