/*
 * Sets up an indeterminate progress dialog that can be cancelled; callers still show and dismiss
 * it themselves.
 */
package com.seltelor.dinfo;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinning progress dialog that shows the given message and can be cancelled with Back.
 */
public class ProgressDlg extends ProgressDialog {

	public ProgressDlg(Context context, String message) {
		super(context);
		setMessage(message);
		setIndeterminate(true);
		setCancelable(true);
	}
}
