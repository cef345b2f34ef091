/*
 * Renders one recording as a list row with a collapsible detail panel holding play, share,
 * save-as, rename and delete controls. setData binds a RecordData and rebuilds the view
 * references, after which the row moves among four states through updateState: 0 collapsed, 1
 * expanded, 2 playing with the panel shown, and 3 disabled while the shared CZRecorder records.
 * Play clicks drive that recorder and register the row as its playback callback, while the other
 * actions stop playback and hand the data to an IRecordController. The panel opens and closes by
 * animating its height with SlideAnimation.
 */
package com.melsavio.voicerecorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;

@SuppressLint("SimpleDateFormat")
public class RecordListItemView extends LinearLayout implements CZRecorder.playbackCallback, View.OnClickListener{

	private TextView mName;
	private TextView mTime;
	private View mDetail;

	private ProgressBar mPlayProgress;
	private ImageView mPlay;

	private TextView mLen;
	private TextView mShare;
	private TextView mSaveAs;
	private TextView mRename;
	private TextView mDelete;

	private RecordData mData;
	CZRecorder mRecorder;
	String mTimerFormat;
	private Context context;
	/** 正常收缩过程的状态 */
	private int mState;
	/**
	 * Always set to this row, so every child lookup and background change goes through it.
	 */
	private View mView;
	private IRecordController mController;

	public RecordListItemView(Context context) {
		super(context);
		this.context = context;
		this.mView=this;
	}
	public RecordListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.mView=this;
	}
	@SuppressLint("NewApi")
	public RecordListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr, 0);
		this.context = context;
		this.mView=this;
	}

	@SuppressLint("NewApi")
	public RecordListItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.context = context;
		this.mView=this;
	}

	/**
	 * Runs on every setData call, so a reused row looks up its children and attaches listeners
	 * again, and any playback on the shared recorder is stopped before the row is reset to state 0
	 * or 3.
	 */
	private void init() {

		mTimerFormat = getResources().getString(R.string.timer_format);

		mName = (TextView) mView.findViewById(R.id.record_name);
		mTime = (TextView) mView.findViewById(R.id.record_time);

		mDetail = mView.findViewById(R.id.record_detail);
		mDetail.setVisibility(View.GONE);

		mPlay = (ImageView) mView.findViewById(R.id.start_play);
		mPlay.setOnClickListener(this);
		mPlayProgress = (ProgressBar) mView.findViewById(R.id.play_progress);

		mLen = (TextView) mView.findViewById(R.id.record_len);
		mShare = (TextView) mView.findViewById(R.id.record_share);
		mSaveAs = (TextView) mView.findViewById(R.id.record_save_as);
		mRename = (TextView) mView.findViewById(R.id.record_rename);
		mDelete = (TextView) mView.findViewById(R.id.record_delete);
		mShare.setOnClickListener(this);
		mSaveAs.setOnClickListener(this);
		mRename.setOnClickListener(this);
		mDelete.setOnClickListener(this);

		initViewBackground();
		if (null != mRecorder) {
			initViewPlayProgress();
		}
		mPlay.setOnHoverListener(onHoverListener());

		if ((null != mRecorder)	&& (CZRecorder.RECORDING_STATE == mRecorder.state())) {
			updateState(3);
		} else {
			updateState(0);
		}
	}

	/**
	 * Scales the recorder's position by the record length, for example position 30 with mLen 60
	 * gives 10 * 30 / 60 = 5; the mLen > 0 check avoids dividing by zero.
	 */
	public void updateProgress() {
		if (null != mRecorder && mData.mLen > 0) {
			long pos =  mRecorder.playbackProgress();
			mPlayProgress.setProgress(((int) (10 * pos / mData.mLen)));
		}
	}

	/**
	 * Only switches to the disabled state; it does not re-enable, and init reads mRecorder, so
	 * setting it before setData also lets init stop playback.
	 */
	public void setRecord(CZRecorder r) {
		mRecorder = r;
		if ((null != mRecorder) && (CZRecorder.RECORDING_STATE == mRecorder.state())) {
			updateState(3);
		}
	}

	public void setController(IRecordController controller) {
		mController = controller;
	}

	public void setEnabledState(boolean enabled) {
		if (enabled) {
			updateState(0);
		} else {
			updateState(3);
		}
	}

	/**
	 * The RecordData constructor always leaves the suffix in mDisplayName, so lastIndexOf does not
	 * return -1 here unless the public field was changed afterwards.
	 */
	public void setData(RecordData d) {
		mData = d;
		init();
		if (null != mName) {
			int index = mData.mDisplayName.lastIndexOf(ConstantsData.mfileFormat);
			String subname = mData.mDisplayName.substring(0, index);
			mName.setText(subname);
		}

		if (null != mTime) {
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss");
			// SimpleDateFormat formats a Number as epoch milliseconds, so mStartTime is read as a
			// millisecond timestamp.
			String startTime = formatter.format(mData.mStartTime);
			mTime.setText(startTime);
		}

		if (null != mLen) {
			// Splits the length into two values for the timer format, for example 125 gives 2 and
			// 5.
			String time = String.format(mTimerFormat, mData.mLen / 60,mData.mLen % 60);
			mLen.setText(time);
		}

		if ((null != mRecorder)	&& (CZRecorder.RECORDING_STATE == mRecorder.state())) {
			updateState(3);
		} else {
			updateState(0);
		}

	}

	/**
	 * Toggles between 0 and 1; from state 2 it stops any playing or paused playback and collapses,
	 * and in state 3 it does nothing.
	 */
	public void expandOrShrink() {
		if (mState == 0) {
			updateState(1);
		} else if (mState == 1) {
			updateState(0);
		} else if (mState == 2) {// 播放状态，则先回到中间显示状态，再恢复成常规显示
			if (mRecorder != null) {
				int mRecorderState = mRecorder.state();
				if (CZRecorder.PLAYING_STATE == mRecorderState
						|| CZRecorder.PLAYING_PAUSED_STATE == mRecorderState) {
					initViewPlayProgress();
				}
			}
			// 正在播放或者播放过
			updateState(0);
		}
	}

	/**
	 * Opens the panel only from the collapsed state, so a playing or disabled row is left as it
	 * is.
	 */
	public void expand() {
		if (mState == 0) {
			updateState(1);
		}
	}

	public void shrink() {
		if (mState == 1) {// 当前是高亮状态的情况下收缩
			updateState(0);
		} else if (mState == 2) {// 播放状态，则先回到中间显示状态，再恢复成常规显示
			if (mRecorder != null) {
				int mRecorderState = mRecorder.state();
				if (CZRecorder.PLAYING_STATE == mRecorderState
						|| CZRecorder.PLAYING_PAUSED_STATE == mRecorderState) {
					initViewPlayProgress();
				}
			}

			updateState(0);
		}
	}

	@Override
	public void onClick(View v) {
		// While the recorder is recording, every click on the item is ignored.
		if (null != mRecorder
				&& CZRecorder.RECORDING_STATE == mRecorder.state()) {
			return;
		}

		switch (v.getId()) {
		case R.id.start_play:

			if (null == mRecorder || null == mData) {
				return;
			}

			int state = mRecorder.state();

			// An idle recorder starts playback, a playing one pauses and a paused one resumes. The
			// item stays in state 2 in each case.
			if (CZRecorder.IDLE_STATE == state) {
				mPlay.setBackground(getResources().getDrawable(R.drawable.btn_pause));

				// Passing this registers the row for onPlaybackFinished, which unregisters it
				// again when playback ends.
				mRecorder.startPlayback(mData.mPath, this);
				updateState(2);
			} else if (CZRecorder.PLAYING_STATE == state) {
				mPlay.setBackground(getResources().getDrawable(R.drawable.btn_play));
				mRecorder.pausePlayback();
				updateState(2);
			} else if (CZRecorder.PLAYING_PAUSED_STATE == state) {
				mPlay.setBackground(getResources().getDrawable(R.drawable.btn_pause));
				mRecorder.resumePlayback();
				updateState(2);
			}
			break;

		case R.id.record_share:
			if (null != mController) {
				// Each detail action first stops playback and resets the play button, so the
				// controller never receives a record that is still playing.
				initViewPlayProgress();
				mController.shared(mData);
			}
			break;
		case R.id.record_save_as:
			if (null != mController) {
				initViewPlayProgress();
				mController.SaveAs(mData);
			}
			break;

		case R.id.record_rename:
			if (mController != null) {
				initViewPlayProgress();
				mController.rename(mData);
			}
			break;

		case R.id.record_delete:
			if (mController != null) {
				initViewPlayProgress();
				mController.delete(mData);
			}
			break;
		}
	}

	/**
	 * Measures the detail panel here so that updateState can read its measured height as the end
	 * or start size of the slide animation.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mDetail != null) {
			mDetail.measure(widthMeasureSpec - mView.getPaddingLeft()
					- mView.getPaddingRight(), heightMeasureSpec);
		}
	}

	/**
	 * Stores the new state before any animation runs, so later clicks see it at once even while
	 * the panel is still sliding.
	 */
	private void updateState(int newState) {
		mState = newState;
		switch (newState) {
		case 0:// 收缩状态
			if (mDetail != null && mDetail.getVisibility() != View.GONE) {
				// Slides the panel from its measured height to 0 and sets it to GONE only at the
				// end, so the collapse stays visible for the 200 ms.
				SlideAnimation animation = new SlideAnimation(mDetail, 2,
						mDetail.getMeasuredHeight(), 0);
				animation.setDuration(200);
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						initViewBackground();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mDetail.setVisibility(View.GONE);
					}
				});
				mDetail.startAnimation(animation);
			}

			if (null != mName) {
				mName.setTextColor(getContext().getResources().getColor(R.color.text_black));
			}
			break;
		case 1:// 扩张状态
			if (mDetail != null && mDetail.getVisibility() != View.VISIBLE) {
				// The panel is made visible before the animation starts because a GONE view is not
				// drawn, and the height then grows from 0 to the measured height.
				mDetail.setVisibility(View.VISIBLE);
				setItemBackgroundSelected();
				SlideAnimation animation = new SlideAnimation(mDetail, 2,
						0, mDetail.getMeasuredHeight());
				animation.setDuration(200);
				mDetail.startAnimation(animation);
			}

			break;
		case 2:// 播放状态，显示出全部和播放按钮
			// A playing row shows the panel at once, without an animation, and keeps it open.
			if (mDetail != null && mDetail.getVisibility() != View.VISIBLE) {
				setItemBackgroundSelected();
				mDetail.setVisibility(View.VISIBLE);
			}
			break;

		case 3:// 禁用状态：收起详情并将名称置灰
			if (mDetail != null && mDetail.getVisibility() != View.GONE) {
				SlideAnimation animation = new SlideAnimation(mDetail, 2,
						mDetail.getMeasuredHeight(), 0);
				animation.setDuration(200);
				// Unlike state 0, the background is reset before the animation starts, and the
				// name turns grey to show the disabled state.
				initViewBackground();
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mDetail.setVisibility(View.GONE);
					}
				});
				mDetail.startAnimation(animation);
			}
			if (null != mName) {
				mName.setTextColor(getContext().getResources().getColor(R.color.text_grey));
			}
			break;
		}

	}

	/**
	 * Receives the four detail actions, each with the row's RecordData after playback has been
	 * stopped.
	 */
	public interface IRecordController {
		// 分享
		public void shared(RecordData data);

		// 另存为
		public void SaveAs(RecordData data);

		// 重命名
		public void rename(RecordData data);

		// 删除
		public void delete(RecordData data);
	}

	/**
	 * Resizes the target view's width (type 1) or height (type 2) linearly from mFromValue to
	 * mToValue as the animation runs.
	 */
	private class SlideAnimation extends Animation {

		private View mTargetView;
		private int mFromValue;
		private int mToValue;
		private int mSlideType;// 1:宽度 2:高度

		public SlideAnimation(View targetView, int slideType, int fromValue,
				int toValue) {
			mTargetView = targetView;
			mSlideType = slideType;
			mFromValue = fromValue;
			mToValue = toValue;
			// Applies the start size at once so the first frame does not jump; a view with no
			// layout params is left unchanged.
			ViewGroup.LayoutParams layoutParams = mTargetView.getLayoutParams();
			if (layoutParams == null) {
				return;
			}
			if (mSlideType == 1) {
				layoutParams.width = mFromValue;
			} else if (mSlideType == 2) {
				layoutParams.height = mFromValue;
			}
			mTargetView.setLayoutParams(layoutParams);
		}

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			ViewGroup.LayoutParams layoutParams = mTargetView.getLayoutParams();
			if (layoutParams == null) {
				return;
			}

			if (mSlideType == 1) {
				// Linear interpolation, for example from 0 to 120 at time 0.5 gives 60.
				layoutParams.width = (int) (mFromValue + (mToValue - mFromValue)
						* interpolatedTime);
			} else if (mSlideType == 2) {
				layoutParams.height = (int) (mFromValue + (mToValue - mFromValue)
						* interpolatedTime);
			}
			mTargetView.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void onPlaybackFinished() {
		if (null != mRecorder) {
			mRecorder.removeCallback(this);
		}
		mPlay.setBackground(getResources().getDrawable(R.drawable.btn_play));
		mPlayProgress.setProgress(0);
		updateState(1);
	}

	private void setItemBackgroundSelected() {
		mView.setBackgroundColor(getResources().getColor(R.color.item_bg));
	}

	private void initViewBackground() {
		mView.setBackground(getResources().getDrawable(R.drawable.list_item_bg));
	}

	/**
	 * Requires mRecorder to be set; it unregisters this row before stopping so no finished
	 * callback reaches it, then resets the button and progress.
	 */
	private void initViewPlayProgress() {
        mRecorder.removeCallback(this);
        mRecorder.stopPlayback();
        mPlay.setBackground(getResources().getDrawable(R.drawable.btn_play));
        mPlayProgress.setProgress(0);
    }

	private OnHoverListener onHoverListener() {
		return new OnHoverListener() {
			// 悬停事件不做处理
			public boolean onHover(View view, MotionEvent event) {
				// Returning false leaves hover events to the default handling.
				return false;
			}
		};
	}
}
