/*
 * Opens ModifyChanceActivity on chances held by the local chance server and checks loading,
 * saving, confirming, network loss and the view-only mode. open builds the screen with the id,
 * url_path and caller extras, then waits until the finish date field is filled, which marks the
 * record as loaded. save clicks the update button and waits for the result dialog. Saving changes
 * the server's records, so each test works on its own chance id.
 */
package com.zalronex.bizhunter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Checks and confirms the stand-in's records 3 to 5 (stubs/chances.json). */
@RunWith(RobolectricTestRunner.class)
public class ModifyChanceActivityTest {
	/**
	 * Every editable field; the view-only test expects each of them to be disabled.
	 */
	private static final int[] FIELDS = { R.id.amc_edt_desc, R.id.amc_edt_area, R.id.amc_edt_city,
			R.id.amc_edt_address, R.id.amc_edt_total_size, R.id.amc_edt_jiafang, R.id.amc_edt_zhongbao,
			R.id.amc_edt_fenbao, R.id.amc_edt_jianli, R.id.amc_edt_shejian, R.id.amc_edt_intro, R.id.amc_edt_hope,
			R.id.amc_edt_finish_date };

	private ModifyChanceActivity activity;

	@BeforeClass
	public static void server() throws Exception {
		StandIn.start();
	}

	private void open(String id, String urlPath, String caller) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModifyChanceActivity.class)
				.putExtra("id", id).putExtra("url_path", urlPath).putExtra("caller", caller);
		activity = Robolectric.buildActivity(ModifyChanceActivity.class, intent).setup().get();
		// If the record never fills the date field, the wait fails after 30 s with "timed out".
		StandIn.waitFor(() -> text(R.id.amc_edt_finish_date).length() > 0);
	}

	private String text(int field) {
		return ((EditText) activity.findViewById(field)).getText().toString();
	}

	private AlertDialog save() throws Exception {
		activity.findViewById(R.id.amc_btn_update).performClick();
		// The dialog appears only after the server answers, so the looper runs until one exists.
		StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void confirmingARecognisedChanceSavesTheFieldsAndShowsItsSerial() throws Exception {
		open("3", null, null);
		assertEquals("厂房新建", text(R.id.amc_edt_desc));
		assertEquals("深圳电子", text(R.id.amc_edt_jiafang));
		// The loaded date shows as 2027/3/7, with no leading zero on month or day.
		assertEquals("2027/3/7", text(R.id.amc_edt_finish_date));

		((EditText) activity.findViewById(R.id.amc_edt_desc)).setText("厂房新建 & 二期");
		((EditText) activity.findViewById(R.id.amc_edt_finish_date)).setText("2027/04/09");
		// The ampersand checks that the text survives form encoding. The typed 2027/04/09 must
		// reach the server as 2027-04-09.
		AlertDialog dialog = save();
		// A confirmed chance moves from the recognized list to the completed one, so it is looked
		// up there.
		JSONObject chance = StandIn.record("completed", "3");
		assertEquals("厂房新建 & 二期", chance.getString("desc"));
		assertEquals("2027-04-09", chance.getString("expect_date"));
		assertEquals("商机已经建立", shadowOf(dialog).getTitle().toString());
		// The serial in the dialog must match the one the server stored on the record.
		assertEquals("您的商机号是 " + chance.getString("opportunity_serial"), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void chanceStillBeingRecognisedIsNotCreated() throws Exception {
		// The id carries the suffix for a chance still being recognised, as the to-confirm list
		// passes it.
		open("4 (辨识中)", null, null);
		// The server still holds this chance as new, so the confirm is refused and the record
		// stays in the new list.
		assertEquals("商机未建立", shadowOf(save()).getTitle().toString());
		assertNotNull("still new", StandIn.record("new", "4"));
	}

	@Test
	public void dateTextThatDoesNotParsePostsTheLoadedDate() throws Exception {
		open("5", null, null);
		((EditText) activity.findViewById(R.id.amc_edt_finish_date)).setText("明年五月");
		assertEquals("商机已经建立", shadowOf(save()).getTitle().toString());
		// Text that does not parse as a date leaves the date loaded from the record, here
		// 2027-05-01, as the one posted.
		assertEquals("2027-05-01", StandIn.record("completed", "5").getString("expect_date"));
	}

	@Test
	public void lostNetworkIsToldAndFinishes() throws Exception {
		open("6", null, null);
		// The intent is kept so the same screen can be opened again once the server is down.
		Intent intent = activity.getIntent();
		// Stopping the server process makes every request fail, as a lost network would.
		StandIn.stop();
		try {
			activity.findViewById(R.id.amc_btn_update).performClick();
			StandIn.waitFor(() -> activity.isFinishing());
			assertEquals("网路连线失败！\n请到有网路讯号的地点，再试一次！", ShadowToast.getTextOfLatestToast());

			// Reopening without a server makes the load fail too, which gives the second toast.
			// The save button stays disabled because no record arrived.
			activity = Robolectric.buildActivity(ModifyChanceActivity.class, intent).setup().get();
			StandIn.waitFor(() -> activity.isFinishing());
			assertEquals("the record did not load", 2, ShadowToast.shownToastCount());
			assertFalse("save waits for the record", activity.findViewById(R.id.amc_btn_update).isEnabled());
		} finally {
			// Restarted in finally so later tests have a server. start() rewrites the records from
			// the file, so this class's earlier saves are gone.
			StandIn.start();
		}
	}

	@Test
	public void leavingWhileTheRecordLoadsDropsItsResult() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModifyChanceActivity.class).putExtra("id", "6");
		// Only create runs, so the screen is torn down while its load may still be under way.
		// Anything its threads throw after that appears in the returned list.
		assertEquals(Collections.emptyList(), StandIn.thrownAfterLeaving(Robolectric.buildActivity(ModifyChanceActivity.class, intent).create()));
	}

	@Test
	public void viewOnlyCallerHidesSaveAndDisablesTheFields() throws Exception {
		// ttca is the caller value the week list passes.
		open("2", null, "ttca");
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.amc_btn_update).getVisibility());
		for (int field : FIELDS) {
			assertFalse(activity.findViewById(field).isEnabled());
		}
	}

	@Test
	public void originalPhotoButtonViewsTheServedImage() throws Exception {
		// A fresh 64x48 upload gives a chance whose image the server really serves.
		File photo = PhotoSelectActivityTest.jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg"), 64, 48);
		JSONObject chance = StandIn.upload(photo);
		String url = "http://sjb.example" + chance.getJSONObject("image").getString("url");
		open(chance.getString("id"), url, null);

		activity.findViewById(R.id.amc_btn_original_pic).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(url), view.getData());
		// The served image must be the uploaded file byte for byte.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), StandIn.fetch(url));
	}
}
