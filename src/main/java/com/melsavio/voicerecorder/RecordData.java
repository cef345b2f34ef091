/*
 * Holds one recording's path, display name, start time and length, and derives a base file name by
 * cutting the format suffix off the display name.
 */
package com.melsavio.voicerecorder;

import android.util.Log;

public class RecordData {

	public String mPath;
	public String mDisplayName;
	public long mLen;
	public long mStartTime;

	public String mFileName;
	public long getmStartTime() {
		return mStartTime;
	}
	public RecordData(String path, String displayName, long starttime, long len) {
		mPath = path;
		mDisplayName = displayName;
		mStartTime = starttime;
		mLen = len;
		int index = mDisplayName.lastIndexOf(ConstantsData.mfileFormat);
		if(ConstantsData.DEBUG)Log.e("RecordData", "RecordData::"+index+"  displayName:"+displayName);
		// A missing suffix (-1) or one at position 0 keeps the whole name as the base and appends
		// the suffix to the display name.
		if(index <= 0){
			mFileName = displayName;
			mDisplayName += ConstantsData.mfileFormat;
		}else{
			mFileName = displayName.substring(0, index);
		}
	}

	@Override
	public String toString() {
		return "RecordData [mDisplayName=" + mDisplayName + ", mPath="
				+ mPath + ", mLen=" + mLen + ", mStartTime=" + mStartTime
				+ "]";
	}

}
