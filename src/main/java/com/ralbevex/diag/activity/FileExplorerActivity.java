/*
 * Lets the user browse files under the configured backup directory and pick one, handing the
 * choice back through the shared ActivityState buffer. onCreate joins AppConfig.autodiagBackupDir
 * with an optional "FileDirectory" extra into rootPath, lists that directory with showFiles, and
 * wires the list, up, cancel and screenshot controls. currentDir and currentFiles are kept
 * together: each navigation replaces both and then calls showFiles, so a list position indexes
 * currentFiles directly. Confirming a file or pressing cancel writes a reply into
 * ActivityState.buffer and then raises ActivityState.enabled.
 */
package com.ralbevex.diag.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbevex.base.BaseActivity;
import com.ralbevex.config.AppConfig;
import com.ralbevex.diag.entity.DeviceInfo;
import com.ralbevex.diag.entity.ReceiverRegistrar;
import com.ralbevex.diag.util.ExitDialogs;
import com.ralbevex.diag.util.FileUtil;
import com.ralbevex.diag.util.ScreenshotHelper;
import com.jalbenor.buddy2.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileExplorerActivity extends BaseActivity {

	private final String tag = FileExplorerActivity.class.getSimpleName();
	private boolean debugEnabled = AppConfig.logTimestamps;
	private ListView fileList;
	private Button cancelButton, screenshotButton, upButton;
	private TextView pathText;
	/**
	 * Directory now shown; currentFiles holds its listing in the same order as the adapter rows,
	 * which the click handler relies on.
	 */
	File currentDir;
	File[] currentFiles;
	/**
	 * Filled with the chosen file's name, path, modification time and MD5 once a selection is
	 * confirmed.
	 */
	DeviceInfo fileInfo = new DeviceInfo();
	AlertDialog dialog;
	/**
	 * Starts as the extra's relative path, then in onCreate becomes the full root that the up
	 * button will not climb above.
	 */
	private String rootPath = null;
	private Bundle extras;
	private ReceiverRegistrar lifecycleHelper = new ReceiverRegistrar();
	private ScreenshotHelper screenshotHelper = new ScreenshotHelper();

	/**
	 * Reads the optional "FileDirectory" extra; with no extras rootPath stays null and onCreate
	 * falls back to the backup directory itself.
	 */
	private void readIntentArgs() {
		final Intent intent = getIntent();
		extras = intent.getExtras();

		if (extras == null) {
			return;
		}

		rootPath = (String) extras.getSerializable("FileDirectory");
		if (rootPath == null) {

		}

	}

	/**
	 * Builds one row map per file, keyed by the names the adapter binds to the name, icon and
	 * modified-time views. It then shows currentDir's canonical path, and a failure resolving that
	 * path is only printed while the list stays shown.
	 */
	private void showFiles(File[] files) {

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		String modifyTextString = getString(R.string.lastmodified);
		String currentpathtext = getString(R.string.currentpath);

		for (int i = 0; i < files.length; i++) {
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("icon",
					files[i].isDirectory() ? R.drawable.fileexplorer_folder
							: R.drawable.fileexplorer_file);
			listItem.put("filename", files[i].getName());
			long date = files[i].lastModified();
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			listItem.put("modify", modifyTextString + format.format(new Date(date)));
			list.add(listItem);
		}

		SimpleAdapter adapter = new SimpleAdapter(this, list,
				R.layout.fileexplorerlist_item, new String[] { "filename",
						"icon", "modify" }, new int[] { R.id.file_name,
						R.id.icon, R.id.file_modify });
		fileList.setAdapter(adapter);

		try {
			pathText.setText(currentpathtext + currentDir.getCanonicalPath());
		} catch (Exception Ex) {
			Ex.printStackTrace();
		}
	}

	/**
	 * Asks the user to confirm a file; only the OK button records it, and the dialog cannot be
	 * dismissed by back or by an outside touch.
	 */
	public void confirmFile(final File file) {
		String strMsg = getString(R.string.title_selectfile);

		String fileNameString = file.getName();
		fileNameString += " "
				+ this.getString(R.string.msg_selectfile);

		String titleString = strMsg;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleString);
		builder.setMessage(fileNameString);
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.bt_ok_Text),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						fileInfo.setCode(file.getName());
						fileInfo.setName(file.getPath());
						long date = file.lastModified();
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						fileInfo.setVersion(format.format(new Date(date)));
						fileInfo.setSerial(FileUtil.md5Hex(file));
						// Reply layout: two big-endian length bytes, then the name in the platform
						// default charset, e.g. "a.txt" gives 00 05 followed by its five bytes.
						byte[] byData = file.getName().getBytes();
						int nLength = byData.length;
						ActivityState.buffer[0] = (byte) ((nLength >> 8) & 0xFF);
						ActivityState.buffer[1] = (byte) (nLength & 0xFF);
						for (int i = 0; i < nLength; i++) {
							ActivityState.buffer[2 + i] = byData[i];
						}
						// Raised only after the buffer is written, so the flag marks a complete
						// reply.
						ActivityState.enabled = true;
					}
				});
		builder.setNegativeButton(getString(R.string.bt_cancel_Text),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
		dialog = builder.show();
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		readIntentArgs();
		setContentView(R.layout.fileexplorer);

		fileList = (ListView) findViewById(R.id.files);
		pathText = (TextView) this.findViewById(R.id.tvpath);
		cancelButton = (Button) this.findViewById(R.id.bt_cancel);
		screenshotButton = (Button) this.findViewById(R.id.bt_screenshot);
		upButton = (Button) this.findViewById(R.id.bt_up_directory);
		// With no extra, rootPath is just the backup directory; otherwise the extra is appended
		// directly, with no separator added.
		rootPath = AppConfig.autodiagBackupDir + (rootPath == null ? "" : rootPath);
		File file = new File(rootPath);
		// If the root does not exist nothing is listed and currentDir stays null.
		if (file.exists() == true) {
			currentDir = file;
			currentFiles = currentDir.listFiles();
			showFiles(currentFiles);

		}
		fileList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// 单击列表项触发的事件
		fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {

				// 判断是文件还是文件夹
				if (currentFiles[pos].isFile()) {
					confirmFile(currentFiles[pos]);
				} else {

					// Empty folders, or unreadable ones where listFiles returns null, are not
					// entered; a notice is shown and currentDir is left unchanged.
					File[] tempFiles = currentFiles[pos].listFiles();

					if (tempFiles == null || tempFiles.length == 0) {
						String fileStr = "当前路径不可访问或者该路径下没有文件";
						ExitDialogs.ignore(FileExplorerActivity.this,
								fileStr);
					} else {
						// 文件存在
						// 进入所选目录
						currentDir = currentFiles[pos];
						// 获取当前目录下的所有文件
						currentFiles = tempFiles;
						showFiles(currentFiles);
					}
				}
			}
		});

		// 按下取消按钮触发的事件
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel replies with FF FF in the length bytes instead of a name.
				ActivityState.buffer[0] = (byte) 0xFF;
				ActivityState.buffer[1] = (byte) 0xFF;
				ActivityState.enabled = true;
			}
		});

		screenshotButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				screenshotHelper.capture(FileExplorerActivity.this);
				String notTextString = getString(R.string.notice_capture_text);
				Toast.makeText(FileExplorerActivity.this, notTextString,
						Toast.LENGTH_SHORT).show();
			}
		});

		upButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Climbs only while the canonical current path differs from rootPath; any
				// exception, such as an I/O error resolving the path, is swallowed and the view
				// stays where it was.
				try {
					// 如果不是顶层目录
					if (!currentDir.getCanonicalPath().equals(rootPath)) {
						// 获取上层目录
						currentDir = currentDir.getParentFile();
						currentFiles = currentDir.listFiles();
						showFiles(currentFiles);
					}
				} catch (Exception ex) {
				}

			}
		});

		lifecycleHelper.register(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		lifecycleHelper.unregister();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the result dialog rather than closing the screen; the menu key is consumed
		// and does nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ExitDialogs.openResultDialog(this, null);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} else
			return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Records this screen as the current one each time it becomes visible.
		ActivityState
				.setCurrentActivity(ActivityState.ActivityId.FileExplorerActivity);
	}
}
