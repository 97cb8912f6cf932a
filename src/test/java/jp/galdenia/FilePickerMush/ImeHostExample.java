// The host's stand-in, not a test: under Robolectric it plays the IME, the file picker and the share target (README: Start).
package jp.galdenia.FilePickerMush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImeHostExample {
	@Test
	public void run() {
		// System properties choose the scenario: without uri the picker cancels, and without clip
		// the share target backs out. The path and type properties fill the provider row.
		String uri = System.getProperty("uri"), clip = System.getProperty("clip");
		// Besides the intercept action, the intent carries the REPLACE category and an empty
		// replace_key extra.
		FilePickerMush activity = Robolectric.buildActivity(FilePickerMush.class,
			new Intent("com.adamrocker.android.simeji.ACTION_INTERCEPT")
				.addCategory("com.adamrocker.android.simeji.REPLACE").putExtra("replace_key", "")).setup().get();
		ShadowActivity host = shadowOf(activity);
		RoboCursor row = new RoboCursor();
		row.setColumnNames(Arrays.asList("_data", "mime_type"));
		row.setResults(new Object[][] { { System.getProperty("path"), System.getProperty("type") } });
		// The cursor is registered only when a uri is given, and any unset path or type property
		// leaves its column null.
		if (uri != null) shadowOf(activity.getContentResolver()).setCursor(Uri.parse(uri), row);
		Intent picker = show(host);
		System.out.println("file picker: " + (uri == null ? "cancels" : "picks " + uri));
		// The picker's answer is delivered to the chooser intent that show() popped.
		host.receiveResult(picker, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
			uri == null ? null : new Intent().setData(Uri.parse(uri)));
		System.out.println("tvText: " + ((TextView) activity.findViewById(R.id.tvText)).getText());
		// A cancelled picker or a missing share target finishes the activity, so the share step
		// runs only while the activity is still open.
		if (!activity.isFinishing()) {
			Intent share = show(host);
			// The clipboard is set after the share chooser is up, so the activity can see the text
			// as newly copied.
			if (clip != null) activity.getSystemService(ClipboardManager.class).setText(clip);
			System.out.println("share target: " + (clip == null ? "backs out" : "copies " + clip));
			host.receiveResult(share, clip == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, null);
		}
		// Prints the toast only if the activity showed one.
		if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		Intent result = host.getResultIntent();
		System.out.println("IME gets: " + (host.getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED")
			+ ", replace_key=" + (result == null ? null : result.getStringExtra("replace_key")));
	}

	/** Prints the intent inside the chooser started last; returns the chooser. */
	private static Intent show(ShadowActivity host) {
		// Pops the pending start, so each show() call sees the next chooser the activity opened.
		Intent chooser = host.getNextStartedActivityForResult().intent, in = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		System.out.println("chooser: " + in.getAction() + ", type=" + in.getType() + ", data=" + in.getData()
			+ ", stream=" + in.getParcelableExtra(Intent.EXTRA_STREAM));
		return chooser;
	}
}
