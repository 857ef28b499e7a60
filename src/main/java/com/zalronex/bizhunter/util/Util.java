package com.zalronex.bizhunter.util;

import android.content.Context;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Util {
	/**
	 * The session token sent as auth_token and as the session cookie. The sign-in that sets it is
	 * not part of this code, so it stays empty; jsoup refuses a null cookie value.
	 */
	public static String loginSession = "";

	/**
	 * StandIn.record builds the list URLs itself, so a change of host here must be made there too.
	 */
	public static final String chanceListNewURL = "http://app.example/chances";
	public static final String chanceListNewAPI = "http://app.example/chances_list_new.json";
	public static final String chanceListRecognizedAPI = "http://app.example/chances_list_recognized.json";
	public static final String chanceListCompletedAPI = "http://app.example/chances_list_completed.json";

	/** The same layout as the first 10 characters of a chance's created_at. */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}
}
