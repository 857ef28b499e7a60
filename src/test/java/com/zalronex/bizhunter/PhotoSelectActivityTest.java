/*
 * Tests taking a photo by camera or album, uploading it and waiting for recognition, against the
 * local chance server and MediaStandIn registered as the media provider. Each test starts a fresh
 * screen. Camera tests write a JPEG at the path the capture intent names and hand back the result;
 * album tests pick through MediaStandIn. upload clicks the upload button and returns the pending
 * id shown in the dialog. opensWhenRecognised then runs the looper until the screen hands the
 * chance to ModifyChanceActivity.
 */
package com.zalronex.bizhunter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoSelectActivityTest {
	/**
	 * Every album pick returns this Uri. Its authority is the one MediaStandIn is registered
	 * under.
	 */
	private static final Uri PICKED = Uri.parse("content://media.standin/images/1");

	private ActivityController<PhotoSelectActivity> screen;
	private PhotoSelectActivity activity;

	/** The device's media store, as far as the album pick asks it: the DATA column (none when data is null) and the image stream. */
	public static class MediaStandIn extends ContentProvider {
		/**
		 * Robolectric creates the provider instance, so pickFromAlbum sets these static fields
		 * before each pick to reach it.
		 */
		static String data;
		static File stream;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// With data null the cursor has no columns at all, so the DATA column cannot be found
			// and no file path is given.
			MatrixCursor cursor = new MatrixCursor(data == null ? new String[0] : new String[] { MediaStore.Images.Media.DATA });
			// One row either way, and empty when there are no columns.
			cursor.addRow(data == null ? new Object[0] : new Object[] { data });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			// Serves the chosen file read-only for whatever Uri is asked.
			return ParcelFileDescriptor.open(stream, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@BeforeClass
	public static void server() throws Exception {
		StandIn.start();
	}

	@Before
	public void open() {
		// Registered before the screen is built, so the pick's content Uri resolves to this
		// provider.
		Robolectric.setupContentProvider(MediaStandIn.class, "media.standin");
		screen = Robolectric.buildActivity(PhotoSelectActivity.class).setup();
		activity = screen.get();
	}

	/**
	 * Writes a width x height JPEG with a filled rectangle of half the size, set a quarter in. For
	 * 1000x750 that rectangle starts at 250,187 and is 500x375. Parent folders are made first.
	 */
	static File jpeg(File file, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().fillRect(width / 4, height / 4, width / 2, height / 2);
		ImageIO.write(image, "jpg", file);
		return file;
	}

	private Bitmap preview() {
		// The preview bitmap is read back from the ImageView so its size can be checked.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imagecaptured)).getDrawable()).getBitmap();
	}

	private void pickFromAlbum(String data, File stream) {
		MediaStandIn.data = data;
		MediaStandIn.stream = stream;
		activity.findViewById(R.id.captureimage_album_button).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The result is delivered straight to the screen as the gallery's answer, carrying PICKED.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(PICKED));
	}

	/** Uploads the chosen photo; returns the pending id that the dialog shows. */
	private String upload() throws Exception {
		activity.findViewById(R.id.image_upload_button).performClick();
		StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Once the dialog is up, the progress text shows the waiting message.
		assertEquals("请稍后，等待伺服器回覆中...",
				((TextView) activity.findViewById(R.id.upload_file_progress_text)).getText().toString());
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message, message.startsWith("尚未确认的单号 "));
		// The pending id is whatever follows the fixed prefix.
		return message.substring("尚未确认的单号 ".length());
	}

	/** Polls until the chance is recognised; checks what ModifyChanceActivity is opened with. */
	private JSONObject opensWhenRecognised(String id, File uploaded) throws Exception {
		// Checked at once, before the server's 4-second recognition delay (RECOGNIZE_SECONDS) has
		// run out.
		assertNotNull("the stand-in holds the upload as new", StandIn.record("new", id));
		// Each round moves the looper clock on by 250 ms, so the screen's polling keeps running
		// while real time lets the server recognise the chance.
		StandIn.waitFor(Duration.ofMillis(250), () -> activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ModifyChanceActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(id, next.getStringExtra("id"));
		// url_path must serve exactly the bytes of the file that was uploaded.
		assertArrayEquals(Files.readAllBytes(uploaded.toPath()), StandIn.fetch(next.getStringExtra("url_path")));
		return StandIn.record("recognized", id);
	}

	@Test
	public void cameraPhotoIsPreviewedUploadedWithLocationAndOpened() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.2304);
		fix.setLongitude(121.4737);
		// The fix is in place before the capture, so the upload can carry it as lat and lng.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

		activity.findViewById(R.id.captureimage_button).performClick();
		Intent capture = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Written at the EXTRA_OUTPUT path, as the camera app would write it.
		jpeg(new File(output.getPath()), 1000, 750);
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		// A 1000x750 capture previews at 612 by 612.
		assertEquals(612, preview().getWidth());
		assertEquals(612, preview().getHeight());

		String id = upload();
		// The nippon folder in external storage must hold exactly one file. The served image is
		// compared with that file, not with the capture.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "nippon").listFiles();
		assertEquals(1, saved.length);
		JSONObject chance = opensWhenRecognised(id, saved[0]);
		assertEquals(31.2304, chance.getDouble("lat"), 1e-9);
		assertEquals(121.4737, chance.getDouble("lng"), 1e-9);
	}

	@Test
	public void albumPhotoIsPreviewedSampledUploadedAndOpened() throws Exception {
		File photo = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.jpg"), 1300, 1300);
		pickFromAlbum(photo.getPath(), photo);
		// A 1300x1300 album photo previews at 650 wide, half its width.
		assertEquals(650, preview().getWidth());

		String id = upload();
		// another upload lands after this one, so this chance is not the last one listed
		StandIn.upload(jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "other.jpg"), 64, 48));
		JSONObject chance = opensWhenRecognised(id, photo);
		assertTrue("no location, no coordinates", chance.isNull("lat") && chance.isNull("lng"));
	}

	@Test
	public void albumPhotoWithoutAFilePathIsUploadedFromItsStream() throws Exception {
		File photo = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.jpg"), 100, 100);
		// With no DATA path, the image can only come from the provider's openFile stream.
		pickFromAlbum(null, photo);
		String url = StandIn.record("new", upload()).getJSONObject("image").getString("url");
		assertArrayEquals(Files.readAllBytes(photo.toPath()), StandIn.fetch("http://sjb.example" + url));
	}

	@Test
	public void leavingDuringTheUploadDropsItsResult() throws Exception {
		File photo = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.jpg"), 100, 100);
		pickFromAlbum(photo.getPath(), photo);
		activity.findViewById(R.id.image_upload_button).performClick();
		// The screen is left straight after the upload click, while the upload is still running.
		assertEquals(Collections.emptyList(), StandIn.thrownAfterLeaving(screen));
	}

	@Test
	public void albumFileThatIsGoneFailsTheUploadAndFinishes() throws Exception {
		File photo = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.jpg"), 100, 100);
		// The DATA path names a file that does not exist. The upload fails, and the screen shows a
		// failure toast and finishes.
		pickFromAlbum(photo.getPath() + ".gone", photo);
		activity.findViewById(R.id.image_upload_button).performClick();
		StandIn.waitFor(() -> activity.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("图片上传失败！"));
	}

	@Test
	public void chanceNotRecognisedInThirtySecondsSaysTryLater() throws Exception {
		File photo = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.jpg"), 100, 100);
		pickFromAlbum(photo.getPath(), photo);
		upload();
		// 31 s of looper time passes at once, beyond the 30 s wait, while almost no real time
		// passes, so the server has not yet recognised the chance.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("辨识中", shadowOf(dialog).getTitle().toString());
		assertEquals("待会再试！", shadowOf(dialog).getMessage().toString());
		// Pressing the positive button is what finishes the screen.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIn.waitFor(() -> activity.isFinishing());
	}

	@Test
	public void capturedPhotoOutlivesTheScreensRecreationAndOneThatDoesNotDecodeFinishes() throws Exception {
		activity.findViewById(R.id.captureimage_button).performClick();
		Intent capture = shadowOf(activity).getNextStartedActivity();
		Bundle state = new Bundle();
		// Full teardown with saved state, as when the system destroys the screen while the camera
		// is open.
		screen.pause().stop().saveInstanceState(state).destroy();
		// The new screen is set up from the saved state, so it still knows where the capture was
		// to be written.
		activity = Robolectric.buildActivity(PhotoSelectActivity.class).setup(state).get();
		// The file appears only now, after recreation, at the Uri the first screen asked for.
		jpeg(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 100, 100);
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		assertEquals(612, preview().getWidth());

		activity = Robolectric.buildActivity(PhotoSelectActivity.class).setup().get();
		activity.findViewById(R.id.captureimage_button).performClick();
		// This capture returns OK but no file was written at the output path.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertTrue("no picture was written", activity.isFinishing());
	}

	@Test
	public void cancelledCaptureFinishes() {
		activity.findViewById(R.id.captureimage_button).performClick();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
	}
}
