/*
 * Lets the user pick a file, offers it to a share target, and returns text to its caller. onCreate
 * saves the current clipboard text and opens a GET_CONTENT chooser. onActivityResult works out the
 * picked URI's path and MIME type, shows the path, and opens a SEND chooser. After sharing, it
 * returns either the shown text or clipboard text that changed since the start. Every exit in
 * these flows goes through finishWithResult.
 */
package jp.galdenia.FilePickerMush;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public class FilePickerMush extends Activity {

	/**
	 * Let onActivityResult tell the pick step from the share step.
	 */
	private static final int REQ_FILEPICKER = 2, REQ_SHARE = 3;

	private static final String TAG = "FilePickerMush";

	private static Pattern jpegPattern = Pattern.compile("\\.jp(eg?|g)$", Pattern.CASE_INSENSITIVE);
	private static Pattern pngPattern = Pattern.compile("\\.png$", Pattern.CASE_INSENSITIVE);
	private static Pattern gifPattern = Pattern.compile("\\.gif$", Pattern.CASE_INSENSITIVE);

	private TextView textView;
	private ClipboardManager clipboardManager;
	/**
	 * Null if the clipboard had no text; compared after sharing to detect newly copied text.
	 */
	private String clipboardTextAtStart;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		textView = findViewById(R.id.tvText);
		clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

		{
			clipboardTextAtStart =
				clipboardManager.hasText()
				? clipboardManager.getText().toString()
				: null;
		}

		// Default result, so a finish not routed through finishWithResult, such as the close
		// button, reports a cancel.
		setResult(RESULT_CANCELED);

		findViewById(R.id.btnClose).setOnClickListener(new CloseClickListener(this));

		// ファイル選択Intentを開始
		try {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("*/*"); 
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			Intent dst = Intent.createChooser(intent, "file picker");
			startActivityForResult(dst, REQ_FILEPICKER);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, getText(R.string.no_picker), Toast.LENGTH_SHORT).show();
			Log.d(TAG, "open_file_picker :finish");
			this.finishWithResult(null);
		}
	}

	/**
	 * Non-empty content is returned under the "replace_key" extra with RESULT_OK; null or an empty
	 * string gives RESULT_CANCELED, and the activity closes in both cases.
	 */
	private void finishWithResult(final String content) {
		if( content != null && content.length() != 0 ) {
			final Intent data = new Intent();
			data.putExtra("replace_key", content);
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	@Override
	protected void onActivityResult(
		final int requestCode, final int resultCode, final Intent result) {
		Log.d(TAG,"onActivityResult req="+requestCode+", result="+result);

		if (requestCode == REQ_FILEPICKER) {
			if (resultCode != RESULT_OK || result == null) {
				Log.d(TAG, "REQ_FILEPICKER result=" + result);
				this.finishWithResult(null);
			} else {
				try {
					// 選択されたURIを共有するSEND intentを作る
					{
						Intent sender = new Intent(Intent.ACTION_SEND);
						sender.addCategory(Intent.CATEGORY_DEFAULT);

						String mimeType = null;
						Uri uri = result.getData();
						String path = null;
						// The Intent's own type wins; the provider's mime_type column, then the
						// URL extension, only fill it while it is still null.
						mimeType = result.getType();

						if (uri != null) {
							{ // is it local content URI?
								if (uri.getScheme().equals("content")) {
									Cursor cursor =
											getContentResolver().query(uri, null, null, null, null);
									if( cursor != null ) try {
										if (cursor.moveToNext()) {
											// The provider's _data column, when it exists,
											// supplies a path to display.
											int column = cursor.getColumnIndex("_data");
											if (column >= 0) path = cursor.getString(column);
											Log.d(TAG, "content path=" + path);
											// content scheme の mime_type をセットする
											column = cursor.getColumnIndex("mime_type");
											if( mimeType == null && column >= 0 ) {
												mimeType = cursor.getString(column);
											}
										}
									} finally {
										cursor.close();
									}
								}
							}

							{ // is it local file URI?
								if (uri.getScheme().equals("file")) {
									if (path == null) path = uri.getPath();
								}
							}

							// デフォルトのMIMEタイプをセットする
							if (mimeType == null) {
								String ext =
										MimeTypeMap.getFileExtensionFromUrl(uri.toString());
								if ( ext != null) {
									mimeType =
											MimeTypeMap
												.getSingleton()
												.getMimeTypeFromExtension(ext);
									Log.d(TAG, "getMimeTypeFromExtension ext=" + ext + ",type=" + mimeType);
								}
								if(mimeType==null) mimeType="*/*";
							}

							// ファイルの選択をtextViewに表示する
							if( path != null)
								textView.setText(path);

							sender.setDataAndType(uri, mimeType );
							sender.putExtra(Intent.EXTRA_STREAM, uri);
							Intent dst = Intent.createChooser(sender, "app to share");
							startActivityForResult(dst, REQ_SHARE);
							// Keeps the activity open until the share chooser reports back under
							// REQ_SHARE.
							return; // 他のアプリを起動して応答を待ってる。
						}
					}
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(this, getText(R.string.no_share), Toast.LENGTH_SHORT).show();
				}
				// Reached when the URI is null or no share target exists; both end in a cancel.
				Log.d(TAG, "file_selected :finish");
				this.finishWithResult(null);
			}
		} else if (requestCode == REQ_SHARE) {
			// A share not reported as OK returns the text shown in textView, which is the picked
			// path when one was found.
			if (resultCode != RESULT_OK)
				this.finishWithResult(textView.getText().toString());
			else {
				String	newText =
					clipboardManager.hasText()
					? clipboardManager.getText().toString()
					: null;

				// Only changed clipboard text counts: a snapshot "a" with clipboard "a" gives a
				// cancel, while clipboard "b" returns "b".
				if (newText != null
					&& !newText.equals(clipboardTextAtStart)) {
					this.finishWithResult(newText);
				} else {
					this.finishWithResult(null);
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, result);
		}
	}
}
