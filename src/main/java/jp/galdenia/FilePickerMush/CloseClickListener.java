/*
 * Finishes the given FilePickerMush activity whenever the view this listener is attached to is
 * clicked.
 */
package jp.galdenia.FilePickerMush;

import android.view.View;

final class CloseClickListener implements View.OnClickListener{
	CloseClickListener(FilePickerMush _activity) {
		this.activity = _activity;
	}
	private FilePickerMush activity;

	@Override
	public final void onClick(View v) {
		this.activity.finish();
	}
}
