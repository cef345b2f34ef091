/*
 * Main screen of a voice recorder: a list of saved recordings read from the VRProvider database, a
 * record button that switches between idle and recording, and a popup menu with delete-all and
 * about entries. onCreate builds the views and creates one CZRecorder with this activity as its
 * listener. The record button goes through mRecordBtnOnClick to startRecording or stopRecording.
 * Recorder callbacks run updateTimerView, which reposts itself while recording or playing, and
 * recordFinished saves the new file and reloads the list. List rows call back through SaveAs,
 * rename, delete and shared, and MyHandler carries deferred work such as toasts, delayed reloads
 * and scrolling.
 */
package com.melsavio.voicerecorder;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melsavio.voicerecorder.activity.AboutActivity;
import com.melsavio.voicerecorder.db.VRProvider;
import com.melsavio.voicerecorder.util.ToastUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

@SuppressLint("InflateParams")
public class MainActivity extends ListActivity implements CZRecorder.OnStateChangedListener, RecordListItemView.IRecordController, View.OnClickListener, View.OnHoverListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Button state, INIT or RECORDING. It is set by mRecordBtnOnClick and stopRecording, and read
     * by the click and hover handlers.
     */
    int mState = INIT;

    //录音按钮的两种状态
    static final int INIT = 0;
    static final int RECORDING = 1;

    //CZRecorder.state() 的取值：1 录音中，2 播放中
    private static final int RECORDER_RECORDING = 1;
    private static final int RECORDER_PLAYING = 2;

    /**
     * Created in onCreate; the adapter hands this same instance to every row through setRecord, so
     * recording and row playback share one recorder.
     */
    CZRecorder mRecorder;
    private RecordListAdapter mRecordListAdapter;

    /**
     * Its background is swapped among btn_record, btn_stop and the hover drawable to show the
     * current state.
     */
    CircleWaveContainer mRecordBtn;

    String mRequestedType = "audio/*";
    long mMaxFileSize = -1;
    private TextView mLen;

    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Loaded from resources in onCreate and filled with two arguments, minutes and then seconds.
     */
    String mTimerFormat;
    private View emptyView;
    /**
     * Last finished recording; getView animates the row whose start time matches it and then
     * clears it, so the animation runs once.
     */
    private RecordData mNewRecord;

    // Handler
    Handler mHandler = new MyHandler(this);

    /**
     * One dialog field shared by rename, delete and deleteAll; the button listeners read the field
     * when clicked, so they act on whichever dialog is stored at that moment.
     */
    private CommonDlg dlg;
    private PopupWindow popupWindow;
    private ImageView menuright;

    /**
     * Posted by updateTimerView itself, which makes a refresh loop while the recorder is busy.
     */
    Runnable mUpdateTimer = new Runnable() {
        public void run() {
            updateTimerView();
        }
    };
    /**
     * Row that is currently expanded, together with its list position; a position of -1 means no
     * row has been touched yet.
     */
    private RecordListItemView mCurrentItem;
    private int mCurrentPos = -1;

    /**
     * Shows live progress while the recorder is busy, otherwise the finished sample length. It
     * reposts itself every 300 ms until the state leaves recording or playing, then hides the
     * label.
     */
    private void updateTimerView() {
        int state = mRecorder.state();

        boolean ongoing = state == RECORDER_RECORDING || state == RECORDER_PLAYING;

        long time = ongoing ? mRecorder.progress() : mRecorder.sampleLength();
        // Seconds are split into minutes and seconds, for example 125 becomes 2 and 5.
        String timeStr = String.format(mTimerFormat, time / 60, time % 60);
        mLen.setText(timeStr);

        // During playback the expanded row also advances its own progress display.
        if (state == RECORDER_PLAYING && mCurrentItem != null) {
            mCurrentItem.updateProgress();
        }

        // onDestroy removes this pending runnable so the loop cannot outlive the activity.
        if (ongoing) mHandler.postDelayed(mUpdateTimer, 300);
        else {
            mLen.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Must come before setContentView, because the framework rejects window feature requests
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题栏
        setContentView(R.layout.main_layout);
        VRProvider provider = new VRProvider();
        provider.searchM4aAll(getApplicationContext());
        // The message is handled on the main thread only after onCreate returns, so refresh and
        // mSwipeLayout are used after initView has set them up.
        mHandler.sendEmptyMessage(2);
        initView();
        mState = INIT;

        // The listener is registered before any recording can start, so every state change reaches
        // onStateChanged.
        mRecorder = new CZRecorder();
        mRecorder.setOnStateChangedListener(this);
        mTimerFormat = getResources().getString(R.string.timer_format);

        refresh();
    }

    /**
     * Wires the menu icon, popup, list, adapter, swipe-to-refresh, record button and timer label.
     * mList is loaded here because the adapter and createNewFileName both depend on it.
     */
    private void initView() {
        menuright = (ImageView) findViewById(R.id.iv_menu_right);
        menuright.setOnClickListener(this);
        // Builds the popup now, so popupWindow is non-null before any menu click reaches onClick.
        getPopupWindowInstance();
        getListView().setFastScrollEnabled(true); //fast scroll
        getListView().setDivider(null);
        getListView().setItemsCanFocus(true);

        // Reattaches the Enter-key listener to whichever row gets selected.
        getListView().setOnItemSelectedListener(onItemSelectedListener());
        mList = VRProvider.getAllValuesFromDB(this);
        mRecordListAdapter = new RecordListAdapter(this, R.layout.record_container, mList);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        setListAdapter(mRecordListAdapter);
        mRecordBtn = (CircleWaveContainer) findViewById(R.id.start_record);
        mRecordBtn.changeBG(R.drawable.btn_record);
        mRecordBtn.setOnClickListener(this);
        mRecordBtn.setOnHoverListener(this);
        mLen = (TextView) findViewById(R.id.record_len);
        // The timer stays hidden until startRecording shows it.
        mLen.setVisibility(View.INVISIBLE);

        // Kept for refresh, which attaches it as the list's empty view only when the database
        // returns no records.
        emptyView = findViewById(R.id.empty);
    }

    /**
     * Only rows currently attached to the ListView are reached; rows created later by getView are
     * not changed here.
     */
    private void disableOrEnableList(boolean enable) {
        ListView list = getListView();
        int count = list.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = list.getChildAt(i);
            if (v instanceof RecordListItemView) {
                ((RecordListItemView) v).setEnabledState(enable);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Collapses the expanded row when the configuration changes.
        if (mCurrentItem != null) {
            mCurrentItem.shrink();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //刷新
    private void refresh() {
        // Empties the adapter and reloads from the database; mList is replaced so
        // createNewFileName sees the latest names.
        mRecordListAdapter.clear();
        mList = VRProvider.getAllValuesFromDB(this);
        if (mList != null && mList.size() > 0) {
            mRecordListAdapter.addAll(mList);
        } else
            getListView().setEmptyView(emptyView);

    }

    @Override
    protected void onStop() {
        VRProvider.clear(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops any recording, releases the shared player and drops all pending handler messages
        // and timer posts before the activity goes away.
        stopRecording();
        if (VRProvider.player != null)
            VRProvider.releasePlayer();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    private List<RecordData> mList;

    /**
     * 动态生成文件名
     *
     * @return 新文件名
     */
    public String createNewFileName() {
        // Finds the largest number N among display names of the form prefix plus N, after
        // stripping .m4a, and returns prefix plus N+1. For example, with prefix1.m4a, prefix3.m4a
        // and other.m4a it returns prefix4; with an empty list it returns prefix1.
        String init = getString(R.string.tmp_file_name_pre_fix);
        String tmp;
        int biggestIndex = 0;
        for (RecordData data : mList) {
            int i = 0;
            tmp = data.mDisplayName;
            // The extension is removed so that only the numeric suffix remains after the prefix.
            if (tmp.endsWith(".m4a")) {
                int index = tmp.lastIndexOf(".m4a");
                tmp = tmp.substring(0, index);
            }
            if (!TextUtils.isEmpty(tmp) && tmp.startsWith(init)) {
                String s = tmp.substring(init.length());
                try {
                    // A suffix that is not a number, including an empty one, throws; i then stays
                    // 0, so it cannot raise the maximum.
                    i = Integer.valueOf(s);
                } catch (Exception ignored) {
                }
                biggestIndex = Math.max(biggestIndex, i);
            }
        }
        return init + (biggestIndex + 1);
    }

    private void startRecording() {
        // Whatever the earlier setting, the list ends with stack-from-bottom turned off.
        if (!getListView().isStackFromBottom()) {
            getListView().setStackFromBottom(true);
        }
        getListView().setStackFromBottom(false);
        mLen.setVisibility(View.VISIBLE);
        // Records to an MPEG-4 container named by createNewFileName with the .m4a extension.
        mRecorder.startRecording(MediaRecorder.OutputFormat.MPEG_4, createNewFileName() + ".m4a", this);
    }

    /**
     * Also called from onDestroy. It re-enables the list, stops the recorder, asks the media
     * scanner to index the storage path so other apps see the file, and returns the button to
     * idle.
     */
    private void stopRecording() {
        mLen.setVisibility(View.INVISIBLE);
        disableOrEnableList(true);
        getListView().setEnabled(true);
        mRecorder.stop();
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{CZRecorder.storagePath}, null,
                null);
        mRecordBtn.changeBG(R.drawable.btn_record);
        mState = INIT;
        mRecordBtn.stop();
    }

    /**
     * Slides a view in from x = 300 to 0 while fading alpha from 0 to 1, over 800 ms with a
     * bounce.
     */
    public void startAnimation(View view) {
        ObjectAnimator animator_tran = ObjectAnimator.ofFloat(view, "x", 300, 0);
        ObjectAnimator animator_alpha = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        AnimatorSet animator = new AnimatorSet();
        animator.playTogether(animator_tran, animator_alpha);
        animator.setInterpolator(new BounceInterpolator());
        animator.setDuration(800);
        animator.start();
    }

    //录音完毕
    @Override
    public void recordFinished() {
        // Only a non-empty sample is stored. The record uses the full path, the last path segment
        // as its name, the recorder's start time and its length.
        if (mRecorder.sampleLength() > 0) {
            File f = mRecorder.sampleFile();
            if (f != null) {
                String path = f.getAbsolutePath();
                long start = mRecorder.mSampleStart;
                // For example, a path ending in /rec3.m4a gives rec3.m4a as the last element.
                String[] split = path.split(File.separator);
                if (split != null && split.length > 0) {
                    mNewRecord = new RecordData(path, split[split.length - 1], start, mRecorder.sampleLength());
                    // mNewRecord stays set so that refresh, through getView, animates this new
                    // row.
                    VRProvider.saveToDB(this, mNewRecord);
                }
            }
            refresh();
        }
    }

    @Override
    public void onStateChanged(int state) {
        // Keeps the screen on only while recording or playing.
        if (state == RECORDER_RECORDING || state == RECORDER_PLAYING) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Restarts the timer loop on every state change; when the recorder is idle it just hides
        // the label.
        updateUi();
    }

    private void updateUi() {
        updateTimerView();
    }

    @Override
    public void onError(int error) {
    }

    @Override
    public void SaveAs(RecordData data) {
        Intent i = new Intent(this, FileBrowser.class);
        i.putExtra("file_name", data.mPath);
        i.putExtra("start_time", data.mStartTime);
        i.putExtra("total_len", data.mLen);
        i.putExtra("name", data.mDisplayName);
        startActivityForResult(i, 2002);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result with a non-null intent is handled. The file named by file_name is copied to
        // the returned full path, and only if the copy succeeds is a record added, using the
        // current time as its start.
        if (data != null) {
            String path = data.getStringExtra("result_file_full_name");
            String name = data.getStringExtra("result_file_name");
            String mDefaultFilename = data.getStringExtra("file_name");
            long len = data.getLongExtra("total_len", -1);
            boolean res = false;
            try {
                res = FileUtils.copyFile(new File(mDefaultFilename), new File(path));
            } catch (Exception ignored) {

            }
            if (res) {
                RecordData rdata = new RecordData(path, name, System.currentTimeMillis(), len);
                VRProvider.saveToDB(this, rdata);
                refresh();
            }
        }
    }

    @Override
    public void rename(final RecordData data) {
        // Prefills the dialog with the current file name.
        dlg = new CommonDlg(this, getString(R.string.filename_title), "");
        dlg.setEditText(data.mFileName);
        dlg.setMiddleButton(getString(R.string.cancel));
        dlg.setCanceledOnTouchOutside(true);
        dlg.setMiddleBtnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        dlg.setRightButton(getString(R.string.button_rename));
        dlg.setRightBtnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The format suffix is added to the typed text. If the text is empty the dialog
                // stays open, because dismiss is only reached inside the check.
                String newName = dlg.getEditText() + ConstantsData.mfileFormat;
                if (!TextUtils.isEmpty(dlg.getEditText())) {
                    String path = data.mPath;
                    File src = new File(path);
                    if (src.exists()) {
                        String parent = src.getParent();
                        File dst = new File(parent, newName);
                        // On success the old row is removed by its old path and a new row is
                        // inserted with the new path and name, keeping the start time and length.
                        // If the source file is missing, the dialog just closes and the list
                        // reloads.
                        boolean res = FileUtils.safeRenameTo(src, dst);
                        if (res) {
                            VRProvider.deleteFromDB(MainActivity.this, data.mPath);
                            RecordData newR = new RecordData(dst.getAbsolutePath(), newName, data.mStartTime, data.mLen);
                            VRProvider.saveToDB(MainActivity.this, newR);
                        }
                    }
                    dlg.dismiss();
                    refresh();
                }
            }
        });
        dlg.show();
    }

    @Override
    public void delete(final RecordData data) {
        // Dismisses any dialog that is still open before the shared field is replaced.
        if (dlg != null) dlg.dismiss();
        dlg = new CommonDlg(this, getString(R.string.delete), getString(R.string.delete_content));
        dlg.setMiddleButton(getString(R.string.cancel));
        dlg.setCanceledOnTouchOutside(true);
        dlg.setMiddleBtnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        dlg.setRightButton(getString(R.string.button_delete));
        dlg.setRightBtnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Deletes the file, then its database row, then reloads the list.
                dlg.dismiss();
                FileUtils.deleteFile(data.mPath);
                VRProvider.deleteFromDB(MainActivity.this, data.mPath);
                refresh();
            }
        });
        dlg.show();

    }

    @Override
    public void shared(RecordData data) {
        // Shares the file through ACTION_SEND as an audio stream, letting the user choose the
        // target app.
        Uri audioUri = Uri.fromFile(new File(data.mPath));
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, audioUri);
        shareIntent.setType("audio/*");  //音频
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
    }

    /**
     * Builds the popup on the first call; if it already exists, it is only dismissed.
     */
    private void getPopupWindowInstance() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            return;
        } else {
            initPopupWindow();
        }
    }

    private void initPopupWindow() {
        LinearLayout popupView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.menu_pop,
                null);
        TextView removeall = (TextView) popupView.findViewById(R.id.menu_removeall);
        TextView about = (TextView) popupView.findViewById(R.id.menu_about);
        removeall.setOnClickListener(this);
        about.setOnClickListener(this);
        // The size comes from dimension resources and is cast to whole pixels.
        int popupwindow_width = (int) getResources().getDimension(R.dimen.popupwindow_width);
        int popupwindow_height = (int) getResources().getDimension(R.dimen.popupwindow_height);
        popupWindow = new PopupWindow(popupView, popupwindow_width, popupwindow_height,
                true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_popup_bg));
    }

    /**
     * Shows a confirmation dialog for deleting every record; confirming runs the listener from
     * getDlgOnClickListener. The popup is closed before the dialog appears.
     */
    private void deleteAll(List<RecordData> needRemovedFromDB) {
        if (dlg != null) dlg.dismiss();
        dlg = new CommonDlg(this, getString(R.string.delete),getString(R.string.delete_content_all));
        dlg.setMiddleButton(getString(R.string.cancel));
        dlg.setMiddleBtnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        dlg.setRightButton(getString(R.string.button_delete));
        View.OnClickListener rightListener = getDlgOnClickListener(needRemovedFromDB);
        dlg.setRightBtnClickListener(rightListener);
        popupWindow.dismiss();
        dlg.show();
    }

    /**
     * For each record, deletes its file, clears the provider and reloads the list. Once the empty
     * view is showing, it queues message 1, the success toast.
     */
    private View.OnClickListener getDlgOnClickListener(final List<RecordData> needRemovedFromDB) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
                for (RecordData recordData : needRemovedFromDB) {
                    FileUtils.deleteFile(recordData.mPath);
                    VRProvider.clear(getApplicationContext());
                    refresh();
                    if (emptyView.getVisibility() == View.VISIBLE) {
                        mHandler.sendEmptyMessage(1);
                    }
                }
            }
        };
    }

    @Override
    public void onClick(View view) {
        // Dispatches clicks from the record button, the menu icon and the two popup entries.
        switch (view.getId()) {
            case R.id.start_record:
                mRecordBtnOnClick();
                break;
            case R.id.iv_menu_right:
                // Toggles the popup; the offsets are negated so it opens shifted left and up from
                // the menu icon.
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    int popupWindow2Left = (int) getResources().getDimension(R.dimen.popupwindow_2_left);
                    int popupWindow2Top = (int) getResources().getDimension(R.dimen.popupwindow_2_top);
                    popupWindow.showAsDropDown(view, -popupWindow2Left, -popupWindow2Top);
                }

                break;
            case R.id.menu_removeall:
                // Reads a fresh list from the database; when it is empty, message 0 shows the
                // not-exist toast instead of a dialog.
                List<RecordData> needRemovedFromDB = VRProvider.getAllValuesFromDB(getApplicationContext());
                if (needRemovedFromDB.size() == 0) {
                    mHandler.sendEmptyMessage(0);
                    popupWindow.dismiss();
                    break;
                }
                deleteAll(needRemovedFromDB);

                break;
            case R.id.menu_about:
                popupWindow.dismiss();
                Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }

    }

    /**
     * 停止后台的音乐播放
     */
    private void stopAudioPlayback() {
        // Requests lasting audio focus on the music stream with no listener, so other players that
        // respect audio focus pause.
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }


    /**
     * 底部按钮响应
     */
    private void mRecordBtnOnClick() {
        // Music that is already playing is silenced first so it does not get into the recording.
        AudioManager mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        boolean isActive = mAudioManager.isMusicActive();
        if (isActive) {
            Log.d("audio/*", "后台有音乐在播放");
            stopAudioPlayback();
        }
        if (mState == INIT) {
            // Before recording, this collapses the expanded row, locks the list, shows the stop
            // icon, sets RECORDING, starts the wave effect and disables the menu.
            if (mCurrentItem != null) mCurrentItem.shrink();
            disableOrEnableList(false);
            getListView().setEnabled(false);
            mRecordBtn.changeBG(R.drawable.btn_stop);
            mState = RECORDING;
            startRecording();
            mRecordBtn.start();
            menuright.setEnabled(false);
        } else if (mState == RECORDING) {
            disableOrEnableList(true);
            getListView().setEnabled(true);
            mRecordBtn.changeBG(R.drawable.btn_record);
            mState = INIT;
            // stopRecording repeats the list, background and state reset, so the outcome is the
            // same whichever path reaches it.
            stopRecording();
            mRecordBtn.stop();
            menuright.setEnabled(true);
        }
    }

    @Override
    public boolean onHover(View v, MotionEvent event) {
        // Hover changes are ignored while recording so the stop icon stays; returning false never
        // consumes the event.
        if (mState == RECORDING)
            return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_HOVER_ENTER:
                mRecordBtn.changeBG(R.drawable.recordbutton_hover);
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
                mRecordBtn.changeBG(R.drawable.btn_record);
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onRefresh() {
        VRProvider provider = new VRProvider();
        provider.searchM4aAll(getApplicationContext());
        mHandler.sendEmptyMessageDelayed(2, 1000);
    }

    /**
     * Binds RecordData items to RecordListItemView rows inflated from record_item, reusing
     * recycled views through a tag holder.
     */
    class RecordListAdapter extends ArrayAdapter<RecordData> {

        private LayoutInflater mInflater;

        public RecordListAdapter(Context context, int resource, List<RecordData> objects) {
            super(context, resource, objects);
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Shared across calls and reassigned on every getView.
         */
        private ViewHolder holder;

        @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            RecordData data = getItem(position);
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.record_item, null);
                holder = new ViewHolder();
                holder.item = (RecordListItemView) convertView;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Animates only the row whose start time matches the newly finished recording, then
            // clears the marker.
            if (mNewRecord != null && data.mStartTime == mNewRecord.getmStartTime()) {
                startAnimation(convertView);
                mNewRecord = null;
            }
            holder.item.setData(data);
            // Every bind resets the recorder, the controller and both listeners, so a recycled
            // view always uses the position it now shows.
            holder.item.setRecord(mRecorder);
            holder.item.setController(MainActivity.this);
            holder.item.setOnTouchListener(onTouchListener(position));
            holder.item.setOnKeyListener(onKeyListener(position));
            return convertView;
        }

        private class ViewHolder {
            public RecordListItemView item;
        }

    }

    /**
     * On ACTION_UP while not recording, tapping the current row toggles it, and a scroll is
     * scheduled if it is the last or last visible row. Tapping another row expands it, schedules a
     * scroll and collapses the previous one. Every event is consumed.
     */
    public View.OnTouchListener onTouchListener(final int position) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                RecordListItemView itemView = (RecordListItemView) v;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // Rows do not react while a recording is in progress.
                        if (mRecorder != null && mRecorder.state() == RECORDER_RECORDING) {
                            return false;
                        }
                        if (position == mCurrentPos) {
                            itemView.expandOrShrink();
                            if (position == getListView().getCount() - 1 || position == getListView().getLastVisiblePosition()) {
                                mHandler.sendEmptyMessageDelayed(MSG_ENSURE_VISIBLE, 200);
                            }
                        } else {
                            itemView.expand();
                            mHandler.sendEmptyMessageDelayed(MSG_ENSURE_VISIBLE, 200);
                            if (mCurrentItem != null) mCurrentItem.shrink();
                        }
                        mCurrentItem = itemView;
                        mCurrentPos = position;
                        break;
                }
                return true;
            }
        };
    }

    /**
     * Same selection logic for Enter key presses, but the scroll for the current row is scheduled
     * only when it is the last item. It returns false so the key event keeps propagating.
     */
    private View.OnKeyListener onKeyListener(final int position) {
        return new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    RecordListItemView itemView = (RecordListItemView) v;
                    if (mRecorder.state() == RECORDER_RECORDING) {
                        return false;
                    }
                    if (position == mCurrentPos) {
                        itemView.expandOrShrink();
                        if (position == getListView().getCount() - 1) {
                            mHandler.sendEmptyMessageDelayed(MSG_ENSURE_VISIBLE, 200);
                        }
                    } else {
                        itemView.expand();
                        mHandler.sendEmptyMessageDelayed(MSG_ENSURE_VISIBLE, 200);
                        if (mCurrentItem != null) mCurrentItem.shrink();
                    }
                    mCurrentItem = itemView;
                    mCurrentPos = position;
                }
                return false;
            }
        };
    }

    /**
     * The selected row gets a key listener for its own position.
     */
    private AdapterView.OnItemSelectedListener onItemSelectedListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                RecordListItemView itemView = (RecordListItemView) view;
                itemView.setOnKeyListener(onKeyListener(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
    }

    /**
     * Handles the deferred work for the activity. Message 0 shows the not-exist toast, 1 shows the
     * deleted toast, 2 reloads the list and stops the spinner, and MSG_ENSURE_VISIBLE scrolls the
     * expanded row into view.
     */
    private class MyHandler extends Handler {

        private final WeakReference<MainActivity> mActivity;

        public MyHandler(MainActivity activity) {
            mActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    ToastUtil.getInstance().showToast(getApplicationContext(),
                            getResources().getString(R.string.not_exist));
                    break;
                case 1:
                    ToastUtil.getInstance().showToast(getApplicationContext(),
                            getResources().getString(R.string.deleted_success));
                    break;
                case 2:
                    refresh();
                    mSwipeLayout.setRefreshing(false);
                    break;
                case MSG_ENSURE_VISIBLE:
                    ensureVisible();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Kept distinct from the handler codes 0 to 2.
     */
    public static final int MSG_ENSURE_VISIBLE = 3;

    /**
     * Measures how far the last visible row extends below the list's bottom edge and scrolls by
     * that amount over 200 ms if it is at least 70 px. For example, top 900, height 300 and list
     * height 1100 give 100, so the list scrolls by 100.
     */
    private void ensureVisible() {
        ListView listView = getListView();
        int first = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
        int last = listView.getLastVisiblePosition() - listView.getHeaderViewsCount();

        // Children are indexed from the first visible row, so last minus first is the index of the
        // last visible child.
        int childCount = last - first;
        View child = listView.getChildAt(childCount);
        int moreHeight = child.getTop() + child.getMeasuredHeight() - listView.getMeasuredHeight();
        if (moreHeight >= 70) {
            listView.smoothScrollBy(moreHeight, 200);
        }
    }
}
