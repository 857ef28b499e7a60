/*
 * Lists chance records that are waiting for confirmation and opens one for editing when it is
 * tapped. onCreate starts a background thread that makes two server requests with the login token.
 * It keeps the entries whose workflow_state is "new" (shown with a bracketed suffix), then those
 * that are "recognized", and appends each label and image path to two parallel lists. After both
 * requests it messages a main-thread Handler, which binds the labels to the ListView. onDestroy
 * clears the Handler so that a thread finishing late skips that step.
 */
package com.zalronex.bizhunter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalronex.bizhunter.util.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

public class ToConfirmPhotosActivity extends Activity {
	/**
	 * Message code the loader thread sends once fetching ends; handleMessage reacts only to this
	 * value.
	 */
	private static final int HANDLE_LOAD_FINISH = 100;
	
	/**
	 * Row labels shown in the list; index i matches index i of mFileList, because the loader
	 * thread appends to both in the same step.
	 */
	private List<String> mList = new ArrayList<String>();
	private List<String> mFileList = new ArrayList<String>();
	private ListView mListView;
	private ArrayAdapter<String> mAdapter;
	
	private Handler mHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_to_confirm_photos);
		
		mListView=(ListView)findViewById(R.id.list);
		
		// Created on the UI thread, so handleMessage runs there and may touch views; the adapter
		// is built only after loading so the list is not bound while the thread is still
		// appending.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case HANDLE_LOAD_FINISH:
					mAdapter=new ArrayAdapter<String>(ToConfirmPhotosActivity.this,android.R.layout.simple_list_item_1,mList);
					mListView.setAdapter(mAdapter);
					break;
				}
			}
		};

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d("appdev","item: "+position);
				// For a "new" row the label carries the bracketed suffix, so sid, sent as the id
				// extra, includes that text too.
				String sid=mList.get(position);
				Log.d("appdev","id: "+sid);
				
				Intent i=new Intent(ToConfirmPhotosActivity.this, ModifyChanceActivity.class);
				i.putExtra("id", sid);
				// The server's image path is appended to a fixed host prefix; position also
				// indexes mFileList because both lists were filled together.
				i.putExtra("url_path", "http://sjb.example"+mFileList.get(position));
				startActivity(i);
				// Finishing here means that leaving the edit screen does not return to this list.
				ToConfirmPhotosActivity.this.finish();
			}
		});
		
		mList.clear();
		mFileList.clear();
		
		// Both requests run in order on one thread and share one client and context; "new" entries
		// are appended first, so they appear above "recognized" ones.
		Thread thread = new Thread(){
	    	@Override
			public void run() {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpContext localContext = new BasicHttpContext();
				
				String url=Util.chanceListNewAPI+"?auth_token="+Util.loginSession;
				HttpGet httpGet = new HttpGet(url);
				HttpResponse response;
				try {
					response = httpClient.execute(httpGet,localContext);
					
					HttpEntity responseEntity = response.getEntity();
					
					String res  = EntityUtils.toString(responseEntity);
					JSONArray jsonArr=new JSONArray(res);
					for(int i=0;i<jsonArr.length();++i)
					{
						JSONObject jsonObj=jsonArr.getJSONObject(i);
						String stat=jsonObj.getString("workflow_state");
						// Filters on the client side; entries in any other state are skipped.
						if(stat.equals("new"))
						{
							mList.add(jsonObj.getString("id")+" (辨识中)");
							mFileList.add(jsonObj.getJSONObject("image").getString("url"));
						}
					}
	
				} catch (FileNotFoundException e) {
					// Failures are only printed; entries parsed before the exception stay in the
					// lists, and the second request still runs.
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				//Update recognized
				url=Util.chanceListRecognizedAPI+"?auth_token="+Util.loginSession;
				// Reached even when the first request failed, and it reuses the same client and
				// context.
				httpGet=new HttpGet(url);
				try {
					response = httpClient.execute(httpGet,localContext);
					HttpEntity responseEntity = response.getEntity();

					String res  = EntityUtils.toString(responseEntity);
					JSONArray jsonArr=new JSONArray(res);
					for(int i=0;i<jsonArr.length();++i)
					{
						JSONObject jsonObj=jsonArr.getJSONObject(i);
						String stat=jsonObj.getString("workflow_state");
						if(stat.equals("recognized"))
						{
							mList.add(jsonObj.getString("id"));
							mFileList.add(jsonObj.getJSONObject("image").getString("url"));
						}
					}
	
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				//Finish sending after all request loaded.
				Handler handler=mHandler;
				// Posts even when a request failed, so the rows that did load are shown.
				if(handler!=null)  //activity may already be destroyed
					handler.sendEmptyMessage(HANDLE_LOAD_FINISH);
			}
	    };
	    
	    // onCreate returns at once; the list stays empty until the finish message arrives.
	    thread.start();  //Start update request
		
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The thread copies the handler into a local before checking it for null, so once it is
		// cleared the thread posts nothing to this destroyed activity.
		mHandler=null;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.to_confirm_photos, menu);
		return true;
	}

}
