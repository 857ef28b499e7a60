/*
 * Runs the two list screens against the chance server that StandIn starts once for the class. Each
 * test builds a screen and waits until its list has an adapter, then reads every row label. It
 * then taps one row and checks that the list screen finishes and starts ModifyChanceActivity with
 * the chance's id and image URL. For the week list it also checks the caller extra.
 */
package com.zalronex.bizhunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** ToConfirmPhotosActivity and TotalChanceActivity, against the stand-in's records (stubs/chances.json). */
@RunWith(RobolectricTestRunner.class)
public class ChanceListsTest {

	@BeforeClass
	public static void server() throws Exception {
		StandIn.start();
	}

	private static List<String> labels(Activity activity) throws Exception {
		final ListView list = activity.findViewById(R.id.list);
		// The list has no adapter until the screen has filled it, so the main looper runs until
		// one appears. Reading earlier would find no rows.
		StandIn.waitFor(() -> list.getAdapter() != null);
		ListAdapter adapter = list.getAdapter();
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Every item is cast to String, so an adapter holding other item types would fail
			// here.
			labels.add((String) adapter.getItem(i));
		}
		return labels;
	}

	private static Intent tap(Activity activity, int row) {
		shadowOf((ListView) activity.findViewById(R.id.list)).performItemClick(row);
		// A tap must also finish the list screen, not just open the next one.
		assertTrue(activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ModifyChanceActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void toConfirmListsNewAndRecognisedChancesAndOpensOne() throws Exception {
		Activity activity = Robolectric.buildActivity(ToConfirmPhotosActivity.class).setup().get();
		List<String> labels = labels(activity);
		// The to-confirm list labels a row by its id, with a suffix for a chance still being
		// recognised. The whole label list is the failure message.
		assertTrue(labels.toString(), labels.contains("4 (辨识中)") && labels.contains("6"));
		assertFalse("completed chances are not listed", labels.contains("1") || labels.contains("2"));

		Intent next = tap(activity, labels.indexOf("4 (辨识中)"));
		// The id extra is the row label exactly as shown, suffix included.
		assertEquals("4 (辨识中)", next.getStringExtra("id"));
		assertEquals("http://sjb.example/uploads/chance/image/4/photo.jpg", next.getStringExtra("url_path"));
	}

	@Test
	public void totalChanceListsTheLastWeeksCompletedChancesBySerialAndOpensOneReadOnly() throws Exception {
		Activity activity = Robolectric.buildActivity(TotalChanceActivity.class).setup().get();
		List<String> labels = labels(activity);
		// StandIn.start moves the records' 2026-12-12 creation times to the day of the run, so
		// this chance counts as completed within the week. Its label is its opportunity serial,
		// which is not moved.
		assertTrue("completed today", labels.contains("20261212-2"));
		assertFalse("completed, created more than 7 days ago", labels.contains("20261002-1"));

		Intent next = tap(activity, labels.indexOf("20261212-2"));
		// Unlike the to-confirm list, the week list passes the plain id rather than the label.
		assertEquals("2", next.getStringExtra("id"));
		assertEquals("http://sjb.example/uploads/chance/image/2/photo.jpg", next.getStringExtra("url_path"));
		// ModifyChanceActivityTest shows that this caller value hides saving and disables the
		// fields.
		assertEquals("ttca", next.getStringExtra("caller"));
	}
}
