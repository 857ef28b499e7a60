/*
 * Sets up the main menu and ties each of its three buttons to one screen: photo selection, the
 * chances still to confirm, and the week's chance list. The menu never calls finish, so it stays
 * under whatever screen it starts.
 */
package com.zalronex.bizhunter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The launcher: opens the photo upload, the chances to confirm and the chances of the last week.
 */
public class MainMenuActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_menu);

		openOnClick(R.id.select_chance_button, PhotoSelectActivity.class);
		openOnClick(R.id.select_exist_button, ToConfirmPhotosActivity.class);
		openOnClick(R.id.select_chance_list_button, TotalChanceActivity.class);
	}

	/**
	 * Each button gets its own listener, and each click starts a new instance of the given screen.
	 * The parameter is final so the anonymous listener can capture it.
	 */
	private void openOnClick(int buttonId, final Class<? extends Activity> screen) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainMenuActivity.this, screen));
			}
		});
	}
}
