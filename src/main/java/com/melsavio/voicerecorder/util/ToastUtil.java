/*
 * One shared instance that shows short toasts; it holds no state, so it serves every caller.
 */
package com.melsavio.voicerecorder.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
	private static final ToastUtil sInstance = new ToastUtil();

	public static ToastUtil getInstance() {
		return sInstance;
	}

	public void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
