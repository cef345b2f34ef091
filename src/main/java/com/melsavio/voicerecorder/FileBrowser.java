/*
 * A save-as dialog that lets the user browse storage folders and returns the chosen file path to
 * the calling activity as result extras. onCreate reads the optional "file_name" extra, wires up
 * the name field and the buttons, runs initStorages to find a removable card path, and then calls
 * showFileList. showFileList makes the path canonical, rebuilds the breadcrumb of FilePathBtn
 * views, lists the folder through getFileList, puts shortcut entries at the top and binds a new
 * FileListAdapter. Row clicks and breadcrumb clicks call showFileList again. mCurrentPath is the
 * state shared between navigation and the save handlers.
 */
package com.melsavio.voicerecorder;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class FileBrowser extends ListActivity {
	public static final String SD_CARD_PATH = Environment
			.getExternalStorageDirectory().getPath();
	public static final String MY_DOC = SD_CARD_PATH + "/Documents";
	private static final String MY_DOWN = SD_CARD_PATH + "/Download";
	/**
	 * Static, so it is shared by every instance; it stays null when initStorages finds no path
	 * outside SD_CARD_PATH.
	 */
	public static String mExternalSDCard;
	public static final String APP_TMP_FOLDER = Environment
			.getExternalStorageDirectory().getPath() + "/czettmp";

	private ArrayList<FileDes> mFilesList;
	private int mLastPos;
	private FileListAdapter mFileListAdapter;
	private Intent mIntent;

	private EditText mEditTextFilename;
	private LinearLayout mPathLayout;
	/**
	 * Starts empty; showFileList replaces it with a canonical absolute path, and the save handlers
	 * resolve the typed name against it.
	 */
	private String mCurrentPath = "";
	private View mPathView;
	private View emptyView;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.file_bowsers);

		getWindow().setBackgroundDrawableResource(R.drawable.common_popup_bg);

		getListView().setFastScrollEnabled(true);

		mPathLayout = (LinearLayout) findViewById(R.id.pathButtons);
		mEditTextFilename = (EditText) findViewById(R.id.editTextFilename);
		mEditTextFilename
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// The keyboard action resolves the typed name against mCurrentPath as
						// typed; unlike the Save button, it does not append
						// ConstantsData.mfileFormat.
						String fileName = mEditTextFilename.getText()
								.toString();
						if (TextUtils.isEmpty(fileName))
							return true;
						File f = new File(mCurrentPath, fileName);
						mIntent.putExtra("result_file_full_name",
								f.getPath());
						mIntent.putExtra("result_file_name", f.getName());
						setResult(RESULT_OK, mIntent);
						finish();
						return true;
					}
				});
		mPathView = findViewById(R.id.horizontalScrollView1);
		mPathView.setVisibility(View.VISIBLE);
		emptyView = findViewById(R.id.empty);
		mIntent = getIntent();
		String mDefaultFilename = mIntent.getStringExtra("file_name");
		// This first block points mCurrentPath at the default file's parent, but the block below
		// overwrites it whenever the same extra is non-empty.
		if (!TextUtils.isEmpty(mDefaultFilename)) {
			File f = new File(mDefaultFilename);
			mCurrentPath = f.getParent();
			mEditTextFilename.setText(f.getName());
		}
		View saveAsView = findViewById(R.id.save_file_name);
		View okLinearLayout = findViewById(R.id.okLinearLayout);
		okLinearLayout.setVisibility(View.VISIBLE);
		saveAsView.setVisibility(View.GONE);
		TextView btnOK = (TextView) findViewById(R.id.btnOK);
		View SaveTitle = findViewById(R.id.title_Save);
		if (!TextUtils.isEmpty(mDefaultFilename)) {
			File f = new File(mDefaultFilename);
			// The dialog opens at the internal storage root rather than at the default file's
			// folder; the trailing separator is removed later by getCanonicalPath.
			mCurrentPath = Environment.getExternalStorageDirectory().getPath()
					+ File.separator;
			String s = f.getName();
			mEditTextFilename.setText(s);
			mEditTextFilename.requestFocus();
			if (!TextUtils.isEmpty(s)) {
				// Selects the name up to its first dot so that typing replaces only the base name;
				// for example, "memo.rec" gives stop 4 and selects "memo", and "a.b.c" selects
				// only "a".
				int stop = s.length();
				if (s.contains("."))
					stop = s.indexOf(".");
				mEditTextFilename.setSelection(0, stop);
			}
		}
		saveAsView.setVisibility(View.VISIBLE);
		SaveTitle.setVisibility(View.VISIBLE);
		btnOK.setText(R.string.save);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String fileName = mEditTextFilename.getText().toString();
				if (TextUtils.isEmpty(fileName))
					return;
				// auto add file format
				if (!fileName.contains(ConstantsData.mfileFormat)) {
					fileName += ConstantsData.mfileFormat;
				}
				File f = new File(mCurrentPath, fileName);
				mIntent.putExtra("result_file_full_name", f.getPath());
				mIntent.putExtra("result_file_name", f.getName());
				setResult(RESULT_OK, mIntent);
				finish();
			}
		});
		TextView btncancel = (TextView) findViewById(R.id.btncancel);
		btncancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				// Cancel also reports RESULT_OK but with no data Intent, so the caller tells
				// cancel from save by the missing extras.
				setResult(RESULT_OK, null);
				finish();
			}
		});
		initStorages(this);
		showFileList(new File(mCurrentPath));
	}

	/**
	 * Each storage path that does not begin with the internal root overwrites mExternalSDCard, so
	 * if there are several, the last one in the returned list wins.
	 */
	private void initStorages(Context context) {
		ArrayList<String> mStorages = FileUtils
				.getInternalAndExternalStoragePath(context);
		for (String path : mStorages) {
			if (!path.startsWith(FileBrowser.SD_CARD_PATH)) {
				mExternalSDCard = path;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
	}

	/**
	 * if not exist,will create this folder
	 * 
	 * @param filePath folder to check
	 * @return true if the folder exists or was created
	 */
	public static boolean checkTopFileFolder(String filePath) {
		// mkdir creates only the last path component; false means the path exists as a plain file
		// or the folder could not be made.
		File f = new File(filePath);
		if (f.exists() && f.isDirectory()) {
			return true;
		} else if (!f.exists()) {
			// if not exist,will create this folder
			return f.mkdir();
		} else {
			return false;
		}
	}

	@SuppressLint("InflateParams")
	private void showFileList(File target) {
		getListView().setEmptyView(null);
		emptyView.setVisibility(View.GONE);
		// cut mCurrentPath
		String curPath;
		try {
			curPath = target.getCanonicalPath();
		} catch (IOException e) {
			// Fallback when canonicalisation fails: it only collapses "/./" segments and does not
			// resolve links or "..".
			curPath = target.getPath().replace("/./", "/");
		}
		mCurrentPath = curPath;
		// insert mCurrentPath to the view
		mPathLayout.removeAllViews();
		boolean isInternal = false;
		StringBuilder mStringBuilder = new StringBuilder();

		if (!TextUtils.isEmpty(mExternalSDCard)
				&& mCurrentPath.startsWith(mExternalSDCard)) {
			// add the SD card name
			FilePathBtn rootButton = new FilePathBtn(this);
			rootButton.setText(new File(mExternalSDCard).getName());
			rootButton.putString("path", mExternalSDCard);
			rootButton.setOnClickListener(new PathOnClickListener());
			mPathLayout.addView(rootButton);
			// cut path
			curPath = curPath.substring(mExternalSDCard.length());
			// add root path
			mStringBuilder.append(mExternalSDCard);
		} else {
			// Any path outside internal storage that is not on the external card, including the
			// canonical form of an empty start path, is redirected to the Documents folder.
			if (!mCurrentPath.startsWith(SD_CARD_PATH)) {
				try {
					curPath = new File(MY_DOC).getCanonicalPath();
				} catch (IOException e) {
					curPath = MY_DOC.replace("/./", "/");
				}
				mCurrentPath = curPath;
			}
			// add root path
			FilePathBtn rootButton = new FilePathBtn(this);
			rootButton.setText(R.string.internal_storage);
			rootButton.putString("path", SD_CARD_PATH);
			rootButton.setOnClickListener(new PathOnClickListener());
			mPathLayout.addView(rootButton);
			// cut path
			curPath = curPath.substring(SD_CARD_PATH.length());
			// add root path
			mStringBuilder.append(SD_CARD_PATH);
			isInternal = true;
		}
		// add the other path
		String[] paths = curPath.split(File.separator);
		for (String p : paths) {
			FilePathBtn mButton = new FilePathBtn(this);
			if (!TextUtils.isEmpty(p)) {
				mButton.setText(p);
				if (p.equals(File.separator))
					mStringBuilder.append(File.separator);
				else
					mStringBuilder.append(File.separator).append(p);
				mButton.putString("path", mStringBuilder.toString());
				mButton.setOnClickListener(new PathOnClickListener());
				// The root button is always added first, so an arrow view goes before every
				// segment button.
				if (mPathLayout.getChildCount() > 0) {
					View v = getLayoutInflater().inflate(
							R.layout.arraw_image, null);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER_VERTICAL;

					mPathLayout.addView(v, params);
				}
				mPathLayout.addView(mButton);
			}
		}
		// getFileList returns null when the folder cannot be listed; the breadcrumb has already
		// changed, but the previous adapter and rows stay in place.
		mFilesList = getFileList(mCurrentPath);
		if (mFilesList == null)
			return;
		// These calls also create Documents and Download when they are missing, on every
		// navigation, not only at the root.
		boolean needAddDoc = checkTopFileFolder(MY_DOC);
		boolean needAddDown = checkTopFileFolder(MY_DOWN);
		// Each shortcut is inserted at index 0, so later inserts end up above earlier ones; at the
		// internal root the order is external card, Download, Documents, then the folders.
		if (needAddDoc && mCurrentPath.equals(SD_CARD_PATH)) {
			File f = new File(MY_DOC);
			mFilesList.add(0, new FileDes(f, true));
		}
		if (needAddDown && mCurrentPath.equals(SD_CARD_PATH)) {
			File f = new File(MY_DOWN);
			mFilesList.add(0, new FileDes(f, true));
		}
		// shortcuts between internal storage and the external SD card
		if (isInternal && mCurrentPath.equals(SD_CARD_PATH)
				&& !TextUtils.isEmpty(mExternalSDCard)) {
			File f = new File(mExternalSDCard);
			mFilesList.add(0, new FileDes(f, true));
		}
		// isInternal is false only in the external-card branch, where mExternalSDCard is
		// non-empty, so endsWith never receives null here.
		if (!isInternal && mCurrentPath.endsWith(mExternalSDCard)) {
			File f = new File(SD_CARD_PATH);
			mFilesList.add(0, new FileDes(f, true));
		}

		try {
			mFileListAdapter = new FileListAdapter(FileBrowser.this,
					R.layout.file_list, mFilesList);
			setListAdapter(mFileListAdapter);
			if (mLastPos > 0) {
				if (mFilesList.size() > mLastPos) {
					setSelection(mLastPos);
				} else {
					mLastPos--;
					if (mLastPos < mFilesList.size()) {
						setSelection(mLastPos);
					}
				}
			}
		} catch (OutOfMemoryError e) {
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position,
			long id) {
		// Shortcut rows wrap directories, so they navigate like any folder; a plain file instead
		// puts its name without the last extension into the field, so "take.one.rec" becomes
		// "take.one".
		FileDes mFileDes = mFileListAdapter.getItem(position);
		File file = mFileDes.mFile;
		if (file.isDirectory()) {
			showFileList(file);
		} else {
			String string = file.getName().contains(".") ? file.getName()
					.substring(0, file.getName().lastIndexOf(".")) : file
					.getName();
			mEditTextFilename.setText(string);
		}
	}

	public static String byteCountToDisplaySize(long size) {
		return byteCountToDisplaySize((double) size);
	}

	/**
	 * Picks the largest unit whose value is strictly above 1 and formats it with two decimals;
	 * 1536 gives 1.5 KB, shown as "1.50 KB", while exactly 1024 is not above 1 KB and shows as
	 * "1024.00 B".
	 */
	public static String byteCountToDisplaySize(double size) {
		String displaySize;
		double ret = size / 1024.0 / 1024.0 / 1024.0;
		if (ret > 1) {
			displaySize = " G";
		} else {
			ret = size / 1024.0 / 1024.0;
			if (ret > 1) {
				displaySize = " M";
			} else {
				ret = size / 1024.0;
				if (ret > 1) {
					displaySize = " KB";
				} else {
					ret = size;
					displaySize = " B";
				}
			}
		}

		DecimalFormat df = new DecimalFormat("0.00");
		return df.format(ret) + displaySize;
	}

	/**
	 * A single-line breadcrumb label, ellipsized past 10 ems, that carries a small string map;
	 * here only the "path" key is stored and read.
	 */
	class FilePathBtn extends TextView {
		private HashMap<String, String> mStrHashMap = new HashMap<String, String>();

		public FilePathBtn(Context context) {
			super(context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			setSingleLine(true);
			setMaxEms(10);
			setEllipsize(TextUtils.TruncateAt.END);
			setLayoutParams(lp);
			setTextColor(context.getResources().getColor(R.color.text_black));
			float textsize = context.getResources().getDimension(
					R.dimen.path_btn_text_size);
			setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
			int padding = (int) (context.getResources()
					.getDimension(R.dimen.path_btn_padding_top));
			setPadding(padding, padding, padding, padding);
		}

		public void putString(String key, String value) {
			mStrHashMap.put(key, value);
		}

		public String getString(String key) {
			return mStrHashMap.get(key);
		}
	}

	/**
	 * The cast requires that this listener is attached only to FilePathBtn views, and each one
	 * must carry a "path" entry, or new File gets null.
	 */
	private class PathOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View paramView) {
			FilePathBtn mButton = (FilePathBtn) paramView;
			showFileList(new File(mButton.getString("path")));
		}
	}

	/**
	 * isShortcut marks the entries that showFileList adds itself, so the adapter can give them
	 * special icons and titles instead of their folder names.
	 */
	private class FileDes {
		File mFile;
		boolean isShortcut = false;

		public FileDes(File f) {
			mFile = f;
			isShortcut = false;
		}

		public FileDes(File f, boolean shortcut) {
			mFile = f;
			isShortcut = shortcut;
		}
	}

	/**
	 * Folders come first and files after them, each group sorted by name ignoring case; null
	 * signals that listFiles failed, for example because the path is not a readable directory.
	 */
	public ArrayList<FileDes> getFileList(String path) {
		ArrayList<File> fileList = new ArrayList<File>();
		ArrayList<File> folderList = new ArrayList<File>();
		File base = new File(path);
		File[] files = base.listFiles();
		if (files == null) {
			return null;
		}

		for (File file : files) {
			if (file.isDirectory()) {
				folderList.add(file);
			} else {
				fileList.add(file);
			}
		}
		Comparator<File> mComparator = new Comparator<File>() {
			@Override
			public int compare(File fl1, File fl2) {
				return fl1.getName().compareToIgnoreCase(fl2.getName());
			}
		};
		Collections.sort(fileList, mComparator);
		Collections.sort(folderList, mComparator);
		ArrayList<FileDes> list = new ArrayList<FileDes>();
		for (File f : folderList) {
			FileDes des = new FileDes(f);
			list.add(des);
		}
		for (File f : fileList) {
			FileDes des = new FileDes(f);
			list.add(des);
		}
		return list;
	}

	/**
	 * The icon bitmaps are decoded in the constructor, so they are decoded again on every
	 * navigation, since showFileList builds a new adapter each time.
	 */
	class FileListAdapter extends ArrayAdapter<FileDes> {
		private LayoutInflater mInflater;
		private Bitmap mIcon_folder;
		private Bitmap mIcon_file;
		private Bitmap mIcon_unknown;
		private Bitmap mIcon_my_doc;
		private Bitmap mIcon_my_down;
		private ViewHolder holder;

		private String[] type_text = { ".txt", ".TXT", ".log" };

		public FileListAdapter(Context context, int Resource,
				List<FileDes> objects) {
			super(context, Resource, objects);
			mInflater = LayoutInflater.from(context);
			Resources res = context.getResources();
			mIcon_folder = BitmapFactory.decodeResource(res, R.drawable.folder);
			mIcon_file = BitmapFactory.decodeResource(res, R.drawable.tt);
			mIcon_unknown = BitmapFactory.decodeResource(res, R.drawable.file);
			mIcon_my_doc = BitmapFactory
					.decodeResource(res, R.drawable.folder_doc);
			mIcon_my_down = BitmapFactory.decodeResource(res,
					R.drawable.folder_down);
		}

		@Override
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {

			FileDes mFileDes = getItem(position);
			File file = mFileDes.mFile;
			String title = file.getName();
			// Recycled rows keep their ViewHolder in the view tag; the holder field is only a
			// scratch reference reassigned on each call.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.file_list, null);
				holder = new ViewHolder();
				holder.f_title = (TextView) convertView
						.findViewById(R.id.f_title);
				holder.f_text = (TextView) convertView.findViewById(R.id.f_text);
				holder.f_icon = (ImageView) convertView.findViewById(R.id.f_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String f_type = getMimeType(file.getName());
			holder.f_title.setText(title);
			boolean isDir = file.isDirectory();
			if (isDir) {
				// Shortcut status and an exact path match are both needed: an ordinary listed
				// folder with the same path keeps the plain folder icon and its own name.
				if (mFileDes.isShortcut && MY_DOC.equals(file.getPath())) {
					holder.f_icon.setImageBitmap(mIcon_my_doc);
					holder.f_title.setText(R.string.my_doc);
				} else if (mFileDes.isShortcut
						&& MY_DOWN.equals(file.getPath())) {
					holder.f_icon.setImageBitmap(mIcon_my_down);
					holder.f_title.setText(R.string.my_download);
				} else if (mFileDes.isShortcut
						&& SD_CARD_PATH.equals(file.getPath())) {
					holder.f_icon.setImageBitmap(mIcon_my_doc);
					holder.f_title.setText(R.string.internal_storage);
				} else if (mFileDes.isShortcut
						&& mExternalSDCard.equals(file.getPath())) {
					holder.f_icon.setImageBitmap(mIcon_my_doc);
					File f = new File(mExternalSDCard);
					holder.f_title.setText(f.getName());
				} else {
					holder.f_icon.setImageBitmap(mIcon_folder);
				}

			} else if ("txt".equals(f_type)) {
				holder.f_icon.setImageBitmap(mIcon_file);
			} else {
				holder.f_icon.setImageBitmap(mIcon_unknown);
			}
			StringBuilder textStringBuilder = new StringBuilder();
			if (!"..".equals(title)) {
				// An empty file shows "0 B" directly rather than the formatter's "0.00 B".
				if (file.length() > 0) {
					textStringBuilder.append(byteCountToDisplaySize(file.length()));
				} else {
					textStringBuilder.append("0 B");
				}
			}
			// Folders never show a size; the size text built above is used only for files.
			holder.f_text.setText(isDir ? "" : textStringBuilder.toString());
			return convertView;
		}

		/**
		 * Case-sensitive suffix match against the listed extensions only, so ".Txt" or ".LOG" fall
		 * through to "unknown".
		 */
		private String getMimeType(String file) {
			for (String str : type_text) {
				if (file.endsWith(str)) {
					return "txt";
				}
			}
			return "unknown";
		}

		private class ViewHolder {
			public TextView f_title;
			public ImageView f_icon;
			public TextView f_text;
		}
	}

}
