package com.galravo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.galravo.jewelsquest.R;

/**
 * The exit dialog of the menu: leave the game, stay, or rate it on the store.
 */
public class InternalPrDialog {
	private Activity _activity;
	private AlertDialog _confirmDialog;

	public InternalPrDialog(Activity activity) {
		_activity = activity;
	}

	//builds the dialog; call on the UI thread
	public void initConfirmDialog() {
		_confirmDialog = new AlertDialog.Builder(_activity)
				.setTitle(_activity.getString(R.string.exit_title))
				.setMessage(_activity.getString(R.string.exit_message))
				.setPositiveButton(_activity.getString(R.string.exit_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						_activity.finish();
					}
				})
				// Stay and Back only dismiss the dialog.
				.setNegativeButton(_activity.getString(R.string.exit_no), null)
				.setNeutralButton(_activity.getString(R.string.exit_rate), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Helper.gotoApp(_activity);
					}
				})
				.create();
	}

	public void ShowDialogConfirmExit() {
		_confirmDialog.show();
	}
}
