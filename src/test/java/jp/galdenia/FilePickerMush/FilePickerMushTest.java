/*
 * Drives the FilePickerMush activity under Robolectric through its two chooser round trips.
 * start() launches it with the intercept intent, answer() feeds a result to the chooser it started
 * last, and chosen() reads the intent wrapped in the chooser still pending. The tests check
 * several behaviours: a picked URI is shown as a path and offered again through a send chooser,
 * and the IME gets back the path, new clipboard text or a cancel. They also cover missing handler
 * apps and MIME types taken from a provider row. The activity field is replaced by each start().
 */
package jp.galdenia.FilePickerMush;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FilePickerMushTest {
	/**
	 * Its path part, /sdcard/cat.png, is what the tests expect to be shown and returned, and its
	 * .png extension is where the expected share type image/png comes from.
	 */
	private static final String PNG = "file:///sdcard/cat.png";
	private FilePickerMush activity;

	/** Starts the activity as the IME does; returns the intent in the picker chooser. */
	private Intent start() {
		activity = Robolectric.buildActivity(FilePickerMush.class,
			new Intent("com.adamrocker.android.simeji.ACTION_INTERCEPT")).setup().get();
		return chosen();
	}

	/**
	 * Peeks rather than pops, so the chooser stays queued for a later answer(). The intent the
	 * chooser wraps in EXTRA_INTENT is the real target.
	 */
	private Intent chosen() {
		return shadowOf(activity).peekNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** Answers the chooser started last. */
	private void answer(int resultCode, Intent data) {
		// Pops the pending start, so the next chosen() sees the chooser the activity opens after
		// this result.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, data);
	}

	/** Picks the URI; returns the intent in the share chooser. */
	private Intent pick(String uri) {
		// Each call builds a fresh activity, so repeated picks in one test do not share chooser
		// state.
		start();
		answer(RESULT_OK, new Intent().setData(Uri.parse(uri)));
		return chosen();
	}

	private void clip(String text) {
		RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class).setText(text);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void assertResult(int resultCode, String replaced) {
		assertTrue(activity.isFinishing());
		assertEquals(resultCode, shadowOf(activity).getResultCode());
		Intent data = shadowOf(activity).getResultIntent();
		// A missing result intent compares as null, so the cancel checks need no separate branch.
		assertEquals(replaced, data == null ? null : data.getStringExtra("replace_key"));
	}

	private void checkActivities(boolean check) {
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(check);
	}

	@Test
	public void startOpensScreenAndFilePicker() {
		Intent picker = start();
		assertEquals("Close", text(R.id.btnClose));
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("*/*", picker.getType());
		assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
	}

	@Test
	public void pickedFileShowsPathAndStartsShare() {
		Intent share = pick(PNG);
		// The file: scheme is dropped and only the path is shown.
		assertEquals("/sdcard/cat.png", text(R.id.tvText));
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/png", share.getType());
		assertEquals(Uri.parse(PNG), share.getData());
		// The share intent carries the URI both as data and as EXTRA_STREAM.
		assertEquals(share.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void shareBackedOutReturnsShownPath() {
		pick(PNG);
		// Backing out of the share still gives RESULT_OK with the path that was shown.
		answer(RESULT_CANCELED, null);
		assertResult(RESULT_OK, "/sdcard/cat.png");
	}

	@Test
	public void shareReturnsNewClipboardTextOnly() {
		// The clipboard text from before the share is the baseline, and only a change made while
		// the share is open counts.
		clip("before");
		pick(PNG);
		clip("copied");
		answer(RESULT_OK, null);
		assertResult(RESULT_OK, "copied");

		// This new activity starts with "copied" already on the clipboard and nothing changes
		// during the share, so the IME gets a cancel.
		pick(PNG);
		answer(RESULT_OK, null);
		assertResult(RESULT_CANCELED, null);
	}

	@Test
	public void closeButtonCancels() {
		start();
		activity.findViewById(R.id.btnClose).performClick();
		assertResult(RESULT_CANCELED, null);
	}

	@Test
	public void missingAppsAndCancelledPickerCancel() {
		// With activity checking on, intents that no app resolves cannot start, so the bare
		// activity finds no picker and shows the no_picker toast.
		checkActivities(true);
		activity = Robolectric.buildActivity(FilePickerMush.class).setup().get();
		assertEquals(activity.getText(R.string.no_picker), ShadowToast.getTextOfLatestToast());
		assertResult(RESULT_CANCELED, null);

		// Checking is off while the picker chooser starts and back on before the answer, so the
		// send chooser that follows fails with the no_share toast.
		checkActivities(false);
		start();
		checkActivities(true);
		answer(RESULT_OK, new Intent().setData(Uri.parse(PNG)));
		assertEquals(activity.getText(R.string.no_share), ShadowToast.getTextOfLatestToast());
		assertResult(RESULT_CANCELED, null);

		checkActivities(false);
		start();
		// A cancelled picker cancels the whole activity.
		answer(RESULT_CANCELED, null);
		assertResult(RESULT_CANCELED, null);
	}

	@Test
	public void mimeTypeComesFromProviderElseAnyType() {
		RoboCursor row = new RoboCursor();
		row.setColumnNames(Arrays.asList("_data", "mime_type"));
		// The provider row supplies both the shown path (_data) and the share type (mime_type).
		row.setResults(new Object[][] { { "/sdcard/report", "application/pdf" } });
		Uri uri = Uri.parse("content://com.example.files/7");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, row);
		assertEquals("application/pdf", pick(uri.toString()).getType());
		assertEquals("/sdcard/report", text(R.id.tvText));

		row = new RoboCursor();
		row.setResults(new Object[][] { {} });
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, row);
		assertEquals("*/*", pick(uri.toString()).getType());

		assertEquals("*/*", pick("file:///sdcard/notes.unknownext").getType());
	}
}
