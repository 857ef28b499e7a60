/*
 * Shows one "chance" record in an editable form and posts the user's changes back to the server.
 * onCreate starts a worker thread that scrapes the record's edit page, and handOn passes the
 * values to the UI-thread handler, where initValue fills the fields and enables Save. save posts
 * the form on another thread, then showFinishDialog looks up the record's serial in the completed
 * list, stores it in the static oppid and shows either the serial dialog or an error dialog. The
 * year, month and day fields are shared between the load thread, save and its posting thread.
 * Clearing mHandler in onDestroy makes any later worker results get dropped.
 */
package com.zalronex.bizhunter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zalronex.bizhunter.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ModifyChanceActivity extends Activity {

	/**
	 * Written by the lookup in showFinishDialog and read by showOppidDialog; being static, the
	 * last serial found is shared by every instance of this screen.
	 */
	protected static String oppid = null;
	private Handler mHandler;
	private Button btnPicture;
	private Button btnSave;
	private EditText mEdtDesc;
	private EditText mEdtArea;
	private EditText mEdtCity;
	private EditText mEdtAddress;
	private EditText mEdtTotalSize;
	private EditText mEdtJiafang;
	private EditText mEdtZhongbao;
	private EditText mEdtFenbao;
	private EditText mEdtJianli;
	private EditText mEdtShejian;
	private EditText mEdtIntro;
	private EditText mEdtHope;
	private EditText mEdtDate;

	/**
	 * Message codes that the worker threads send through handOn; handleMessage dispatches each one
	 * on the UI thread.
	 */
	private final static int HANDLE_INIT_VALUE = 100;
	private final static int HANDLE_SAVE = 101;
	private final static int HANDLE_SHOW_PIC = 102;
	private final static int HANDLE_SHOW_OPPID = 103;
	private final static int HANDLE_SHOW_OPPID_ERROR = 104;
	private final static int HANDLE_NETWORK_ERROR = 105;

	/**
	 * Expected-date parts kept as strings, for example month "3" rather than "03", because they
	 * are posted as separate form fields.
	 */
	String year = null;
	String month = null;
	String day = null;

	/**
	 * Locks every form field, both for read-only callers and once Save is pressed, so the form
	 * stays as it was sent.
	 */
	public void disableEditTxt() {
		mEdtDate.setEnabled(false);
		mEdtDesc.setEnabled(false);
		mEdtArea.setEnabled(false);
		mEdtCity.setEnabled(false);
		mEdtAddress.setEnabled(false);
		mEdtTotalSize.setEnabled(false);
		mEdtJiafang.setEnabled(false);
		mEdtZhongbao.setEnabled(false);
		mEdtFenbao.setEnabled(false);
		mEdtJianli.setEnabled(false);
		mEdtShejian.setEnabled(false);
		mEdtIntro.setEnabled(false);
		mEdtHope.setEnabled(false);
		mEdtDate.setEnabled(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_chance);

		mEdtDesc = (EditText) findViewById(R.id.amc_edt_desc);
		mEdtArea = (EditText) findViewById(R.id.amc_edt_area);
		mEdtCity = (EditText) findViewById(R.id.amc_edt_city);
		mEdtAddress = (EditText) findViewById(R.id.amc_edt_address);
		mEdtTotalSize = (EditText) findViewById(R.id.amc_edt_total_size);
		mEdtJiafang = (EditText) findViewById(R.id.amc_edt_jiafang);
		mEdtZhongbao = (EditText) findViewById(R.id.amc_edt_zhongbao);
		mEdtFenbao = (EditText) findViewById(R.id.amc_edt_fenbao);
		mEdtJianli = (EditText) findViewById(R.id.amc_edt_jianli);
		mEdtShejian = (EditText) findViewById(R.id.amc_edt_shejian);
		mEdtIntro = (EditText) findViewById(R.id.amc_edt_intro);
		mEdtHope = (EditText) findViewById(R.id.amc_edt_hope);
		mEdtDate = (EditText) findViewById(R.id.amc_edt_finish_date);

		// A caller extra of "ttca" opens the record read-only, with Save hidden and all fields
		// locked.
		String caller = getIntent().getStringExtra("caller");

		btnSave = (Button) findViewById(R.id.amc_btn_update);
		btnPicture = (Button) findViewById(R.id.amc_btn_original_pic);
		// Save waits for the record to load (initValue), so blank fields and an unset date are never
		// posted over it.
		btnSave.setEnabled(false);

		// Calling equals only after the null check keeps a missing extra from throwing.
		if (caller != null && caller.equals("ttca")) {
			btnSave.setVisibility(View.INVISIBLE);
			disableEditTxt();
		}

		// The button is disabled before save runs so a second tap cannot post twice; save reads
		// the field values before its thread starts.
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnSave.setEnabled(false);
				disableEditTxt();
				save();
			}
		});

		// Opens the url_path extra in whatever app handles ACTION_VIEW; any failure, such as a
		// missing extra or no handling app, is only printed.
		btnPicture.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(ModifyChanceActivity.this.getIntent()
							.getStringExtra("url_path")));
					ModifyChanceActivity.this.startActivity(it);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// The handler is built on the UI thread, so handleMessage runs there, and every view
		// change driven by a worker result passes through it.
		mHandler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HANDLE_INIT_VALUE:
					// The cast matches the HashMap of strings that the load thread sends with this
					// code.
					Map<String, String> map = (Map<String, String>) msg.obj;
					initValue(map);
					break;
				case HANDLE_SAVE:
					showFinishDialog();
					break;
				case HANDLE_SHOW_PIC:
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					// Opens the file that downloadTmpPic writes under external storage.
					File file = new File(Environment.getExternalStorageDirectory(), "tmp/test.jpg");
					intent.setDataAndType(Uri.fromFile(file), "image/*");
					startActivity(intent);
					break;
				case HANDLE_SHOW_OPPID:
					showOppidDialog();
					break;
				case HANDLE_SHOW_OPPID_ERROR:
					showErrorDialog();
					break;
				case HANDLE_NETWORK_ERROR:
					// A network failure ends the screen after the toast, so no half-loaded or
					// unsaved form stays open.
					Util.showToast(ModifyChanceActivity.this, "网路连线失败！\n请到有网路讯号的地点，再试一次！");
					finish();
					break;
				default:
					break;
				}
			}
		};

		// The edit URL uses the id extra untrimmed; save and showFinishDialog cut it at the first
		// space.
		final String id = getIntent().getStringExtra("id");

		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					// use Jsoup to parse web page
					String url = Util.chanceListNewURL + "/" + id + "/edit" + "?auth_token=" + Util.loginSession;
					// A 10-second timeout; a timeout or an HTTP error status raises IOException
					// and leads to the network-error path.
					Document doc = Jsoup.connect(url).timeout(10000).get();

					// Elements.val() gives the first match's value, or an empty string when the
					// page has no such element.
					String desc = doc.select("#chance_desc").val();
					String area = doc.select("#chance_area").val();
					String city = doc.select("#chance_city").val();
					String address = doc.select("#chance_address").val();
					// Sets the year, month and day fields, which save() posts when the date text
					// does not parse.
					year = getSelectedValue(doc.select("#chance_expect_date_1i option"));
					month = getSelectedValue(doc.select("#chance_expect_date_2i option"));
					day = getSelectedValue(doc.select("#chance_expect_date_3i option"));
					String total_size = doc.select("#chance_total_size").val();
					String jiafang = doc.select("#chance_jiafang").val();
					String zhongbao = doc.select("#chance_zhongbao").val();
					String fenbao = doc.select("#chance_fenbao").val();
					String jianli = doc.select("#chance_jianli").val();
					String shejian = doc.select("#chance_shejian").val();
					String intro = doc.select("#chance_intro").val();
					String hope = doc.select("#chance_hope").val();

					// When no option is marked selected, today's date is used; Calendar.MONTH
					// counts from 0, so the third month gives 2 and is stored as "3".
					Calendar TodayDate = Calendar.getInstance();
					if (year == null) year = Integer.toString(TodayDate.get(Calendar.YEAR));
					if (month == null) month = Integer.toString(TodayDate.get(Calendar.MONTH) + 1);
					if (day == null) day = Integer.toString(TodayDate.get(Calendar.DAY_OF_MONTH));
					Log.d("nightowl", "year " + year);
					Log.d("nightowl", "month " + month);
					Log.d("nightowl", "day " + day);

					// The keys match those initValue reads; year, month and day are joined there
					// into the date field.
					Map<String, String> map = new HashMap<String, String>();

					map.put("desc", desc);
					map.put("area", area);
					map.put("city", city);
					map.put("address", address);
					map.put("year", year);
					map.put("month", month);
					map.put("day", day);
					map.put("total_size", total_size);
					map.put("jiafang", jiafang);
					map.put("zhongbao", zhongbao);
					map.put("fenbao", fenbao);
					map.put("jianli", jianli);
					map.put("shejian", shejian);
					map.put("intro", intro);
					map.put("hope", hope);

					// Sent through handOn, so the result is dropped if the screen was destroyed
					// meanwhile.
					handOn(HANDLE_INIT_VALUE, map);
				} catch (IOException e) {
					e.printStackTrace();
					handOn(HANDLE_NETWORK_ERROR, null);
				}
			}
		};
		thread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the handler means any worker thread that finishes after destroy drops its result
		// (handOn), rather than touching views that have been torn down.
		mHandler = null;
	}

	/** Hands a worker thread's result to the UI thread, unless the screen is already destroyed. */
	private void handOn(int what, Object obj) {
		// The field is read into a local once, so onDestroy clearing it between the check and the
		// send cannot cause a null dereference.
		Handler handler = mHandler;
		if (handler != null) handler.obtainMessage(what, obj).sendToTarget();
	}

	/**
	 * Runs on the UI thread. The date is shown without zero padding, as year/3/7 for example,
	 * which the yyyy/MM/dd parse in save still accepts.
	 */
	private void initValue(Map<String, String> map) {
		mEdtDesc.setText(map.get("desc"));
		mEdtArea.setText(map.get("area"));
		mEdtCity.setText(map.get("city"));
		mEdtAddress.setText(map.get("address"));
		mEdtTotalSize.setText(map.get("total_size"));
		mEdtJiafang.setText(map.get("jiafang"));
		mEdtZhongbao.setText(map.get("zhongbao"));
		mEdtFenbao.setText(map.get("fenbao"));
		mEdtJianli.setText(map.get("jianli"));
		mEdtShejian.setText(map.get("shejian"));
		mEdtIntro.setText(map.get("intro"));
		mEdtHope.setText(map.get("hope"));
		// Save is enabled only here, after the loaded values are in place.
		btnSave.setEnabled(true);

		mEdtDate.setText(map.get("year") + "/" + map.get("month") + "/" + map.get("day"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.modify_chance, menu);
		return true;
	}

	/**
	 * Every view is read here on the UI thread, and the values are copied into final locals for
	 * the posting thread, because views must not be touched from a worker.
	 */
	public void save() {
		final String desc = ((EditText) findViewById(R.id.amc_edt_desc)).getText().toString();
		final String area = ((EditText) findViewById(R.id.amc_edt_area)).getText().toString();
		final String city = ((EditText) findViewById(R.id.amc_edt_city)).getText().toString();
		final String address = ((EditText) findViewById(R.id.amc_edt_address)).getText().toString();
		final String total_size = ((EditText) findViewById(R.id.amc_edt_total_size)).getText().toString();
		final String jiafang = ((EditText) findViewById(R.id.amc_edt_jiafang)).getText().toString();
		final String zhongbao = ((EditText) findViewById(R.id.amc_edt_zhongbao)).getText().toString();
		final String fenbao = ((EditText) findViewById(R.id.amc_edt_fenbao)).getText().toString();
		final String jianli = ((EditText) findViewById(R.id.amc_edt_jianli)).getText().toString();
		final String shejian = ((EditText) findViewById(R.id.amc_edt_shejian)).getText().toString();
		final String intro = ((EditText) findViewById(R.id.amc_edt_intro)).getText().toString();
		final String hope = ((EditText) findViewById(R.id.amc_edt_hope)).getText().toString();
		final String date = ((EditText) findViewById(R.id.amc_edt_finish_date)).getText().toString();
		// Locale.US keeps number parsing independent of the device locale.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);

		Date d;
		try {
			// When the date text does not parse as yyyy/MM/dd, year, month and day keep whatever
			// they held before: the date loaded from the page, or the last one saved.
			d = sdf.parse(date);
			// Calendar months count from 0, so the parsed month 03 gives 2, and 1 + 2 is posted as
			// "3".
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			year = Integer.toString(c.get(Calendar.YEAR));
			month = Integer.toString(1 + c.get(Calendar.MONTH));
			day = Integer.toString(c.get(Calendar.DAY_OF_MONTH));
			Log.d("pinecone", "input date y= " + year + "m= " + month + "d= " + day);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		// The id is cut at its first space, so "42 abc" becomes "42"; with no space (pos -1) or a
		// leading space (pos 0) the whole id is kept.
		String id = getIntent().getStringExtra("id");
		int pos = id.indexOf(" ");
		Log.d("pinecone", "pos=" + pos);
		final String recordId;
		if (pos > 0) {
			recordId = id.substring(0, pos);
		} else {
			recordId = id;
		}
		Log.d("pinecone", "modify id: " + recordId);

		new Thread() {
			@Override
			public void run() {

				try {
					// submit the edited chance as a PATCH form post
					String url = Util.chanceListNewURL + "/" + recordId + "?auth_token=" + Util.loginSession;
					Log.d("pinecone", "modify URL: " + Util.chanceListNewURL + "/" + recordId);
					// The request goes out as a POST with a _method=patch field. The expect_date
					// parts 1i, 2i and 3i carry year, month and day, which are read from the
					// fields when the thread runs, not when save was called.
					Jsoup.connect(url).timeout(10000).data("_method", "patch").data("chance[desc]", desc)
							.data("chance[area]", area).data("chance[city]", city).data("chance[address]", address)
							.data("chance[total_size]", total_size).data("chance[jiafang]", jiafang)
							.data("chance[zhongbao]", zhongbao).data("chance[fenbao]", fenbao)
							.data("chance[jianli]", jianli).data("chance[shejian]", shejian)
							.data("chance[intro]", intro).data("chance[hope]", hope)
							.data("chance[expect_date(1i)]", year).data("chance[expect_date(2i)]", month)
							.data("chance[expect_date(3i)]", day).data("chance[move]", "confirm")
							.cookie("_npocr_server_session", Util.loginSession).method(Connection.Method.POST).execute();
					// The serial lookup and its dialog follow only a post that went through; jsoup
					// throws on an error status as well.
					handOn(HANDLE_SAVE, null);
				} catch (IOException e) {
					e.printStackTrace();
					handOn(HANDLE_NETWORK_ERROR, null);
				}
			}
		}.start();
	}

	/**
	 * Not cancelable: the only way out is the button, which closes the screen.
	 */
	public void showErrorDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("商机未建立");
		builder.setMessage("请先等待系统辨识商机后再进行确认");
		builder.setCancelable(false);

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				ModifyChanceActivity.this.finish();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Shows the serial in the static oppid; the dialog cannot be cancelled, and its button closes
	 * the screen.
	 */
	public void showOppidDialog() {

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("商机已经建立");

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				builder.setMessage("您的商机号是 " + oppid);
			}
		}, 3000);

		builder.setMessage("您的商机号是 " + oppid);
		builder.setCancelable(false);

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				ModifyChanceActivity.this.finish();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Runs its lookup on a new thread even though the handler calls it on the UI thread, because
	 * network access must stay off the main thread. It fetches the completed list as a JSON array
	 * and picks out the entry whose id equals the trimmed record id.
	 */
	public void showFinishDialog() {

		new Thread(new Runnable() {
			public void run() {
				String id = getIntent().getStringExtra("id");
				int pos = id.indexOf(" ");
				if (pos > 0) {
					id = id.substring(0, pos);
				}

				final DefaultHttpClient httpClient = new DefaultHttpClient();
				final HttpContext localContext = new BasicHttpContext();
				// Only the query-string token carries the session for this request.
				final String url = Util.chanceListCompletedAPI + "?auth_token=" + Util.loginSession;

				String opp_serial;
				// A single space marks "no entry matched yet".
				opp_serial = " ";
				HttpGet httpGet = new HttpGet(url);
				Log.d("pinecone", "url: " + Util.chanceListCompletedAPI + "id: " + id);

				try {
					HttpResponse response = httpClient.execute(httpGet, localContext);
					final HttpEntity responseEntity = response.getEntity();

					String res = EntityUtils.toString(responseEntity);
					JSONArray jsonArr = new JSONArray(res);

					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject jsonObj = jsonArr.getJSONObject(i);
						// If an entry lacks id or opportunity_serial, getString throws
						// JSONException; when several entries match, the last one wins.
						if (jsonObj.getString("id").equals(id)) {
							opp_serial = jsonObj.getString("opportunity_serial");
							oppid = opp_serial;
						}
					}

					// The value is still the very same literal only when no entry matched and
					// replaced it.
					if (opp_serial == " ") {
						handOn(HANDLE_SHOW_OPPID_ERROR, null);
					} else {
						Log.d("pinecone", "opp_serial= " + opp_serial + ",oppid: " + oppid);
						handOn(HANDLE_SHOW_OPPID, null);
					}

				} catch (FileNotFoundException e) {
					// Each failure, including an unparsable response, ends in the network-error
					// toast and closes the screen.
					e.printStackTrace();
					handOn(HANDLE_NETWORK_ERROR, null);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					handOn(HANDLE_NETWORK_ERROR, null);
				} catch (IOException e) {
					e.printStackTrace();
					handOn(HANDLE_NETWORK_ERROR, null);
				} catch (JSONException e) {
					e.printStackTrace();
					handOn(HANDLE_NETWORK_ERROR, null);
				}
			}
		}).start();
	}

	/**
	 * Streams the url_path image in 1 KB chunks into tmp/test.jpg on external storage, then asks
	 * the handler to open it. read returns -1 at end of stream, which ends the loop.
	 */
	public void downloadTmpPic() {
		Thread thread = new Thread() {
			@Override
			public void run() {

				try {
					URL url = new URL(getIntent().getStringExtra("url_path"));
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.setDoOutput(true);

					urlConnection.connect();

					File SDCardRoot = Environment.getExternalStorageDirectory();
					// FileOutputStream does not create parent directories, so a missing tmp folder
					// gives FileNotFoundException, which is printed and nothing is shown.
					File file = new File(SDCardRoot, "/tmp/" + "test.jpg");
					FileOutputStream fileOutput = new FileOutputStream(file);

					InputStream inputStream = urlConnection.getInputStream();
					byte[] buffer = new byte[1024];
					int bufferLength = 0;

					while ((bufferLength = inputStream.read(buffer)) != -1) {
						fileOutput.write(buffer, 0, bufferLength);
					}

					fileOutput.close();
					handOn(HANDLE_SHOW_PIC, null);

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	/**
	 * Returns the value of the first option whose selected attribute is exactly "selected", and
	 * null when none is; onCreate replaces null with today's date part.
	 */
	private String getSelectedValue(Elements elems) {
		for (Element elem : elems) {
			if ("selected".equals(elem.attr("selected"))) {
				return elem.val();
			}
		}
		return null;
	}

}
