/*
 * Builds a dialog without a title bar from the common_dlg layout and fills in title and content at
 * construction. Callers then label the middle and right buttons and attach click listeners to
 * them. The edit field is made visible only by setEditText, and getEditText reads whatever was
 * typed. Nothing here dismisses the dialog, so the listeners must do it.
 */
package com.melsavio.voicerecorder;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

/** A dialog with a title, a text, an edit field shown on demand and two buttons. */
public class CommonDlg extends Dialog {
	private EditText mEditText;
	private TextView mMiddleButton;
	private TextView mRightButton;

	public CommonDlg(Context context, String title, String content) {
		super(context);
		// Must come before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.common_dlg);
		((TextView) findViewById(R.id.dlg_title)).setText(title);
		((TextView) findViewById(R.id.dlg_content)).setText(content);
		mEditText = (EditText) findViewById(R.id.dlg_edit);
		mMiddleButton = (TextView) findViewById(R.id.dlg_middle);
		mRightButton = (TextView) findViewById(R.id.dlg_right);
	}

	public void setEditText(String text) {
		mEditText.setVisibility(View.VISIBLE);
		mEditText.setText(text);
	}

	public String getEditText() {
		return mEditText.getText().toString();
	}

	public void setMiddleButton(String text) {
		mMiddleButton.setText(text);
	}

	public void setMiddleBtnClickListener(View.OnClickListener listener) {
		mMiddleButton.setOnClickListener(listener);
	}

	public void setRightButton(String text) {
		mRightButton.setText(text);
	}

	public void setRightBtnClickListener(View.OnClickListener listener) {
		mRightButton.setOnClickListener(listener);
	}
}
