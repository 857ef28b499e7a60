/*
 * Shows the serial numbers of chances completed within the last seven days and opens one for
 * editing when it is tapped. A background thread fetches the completed list with the login token.
 * It keeps the entries in state "completed" whose created_at date is no earlier than a week ago,
 * and fills three parallel lists with serial labels, ids and image paths. It then messages a
 * main-thread Handler, which binds the labels to the ListView. The finish message is sent only
 * when the request and parsing succeed, and onDestroy clears the Handler so a late thread does not
 * post.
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
import java.util.Calendar;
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

public class TotalChanceActivity extends Activity {
	private static final int HANDLE_LOAD_FINISH = 100;
	
	/**
	 * Serial labels shown in the rows; index i lines up with index i of mFileList and mIDList,
	 * since all three are appended in the same step.
	 */
	private List<String> mList = new ArrayList<String>();
	private List<String> mFileList = new ArrayList<String>();
	private List<String> mIDList = new ArrayList<String>();
	private ListView mListView;
	private ArrayAdapter<String> mAdapter;
	
	private Handler mHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_total_chance);
		
		mListView=(ListView)findViewById(R.id.list);
		
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case HANDLE_LOAD_FINISH:
					mAdapter=new ArrayAdapter<String>(TotalChanceActivity.this,android.R.layout.simple_list_item_1,mList);
					mListView.setAdapter(mAdapter);
					break;
				}
			}
		};

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row shows the serial, so the id comes from the parallel mIDList at the same
				// position.
				String sid=mIDList.get(position);
				Log.d("appdev","item: "+position+" id: "+sid);
				
				Intent i=new Intent(TotalChanceActivity.this, ModifyChanceActivity.class);
				i.putExtra("id", sid);
				i.putExtra("url_path", "http://sjb.example"+mFileList.get(position));
				// Adds a caller extra of "ttca", which the confirm-photos list does not set.
				i.putExtra("caller", "ttca");
				startActivity(i);
				TotalChanceActivity.this.finish();
			}
		});
		
		mList.clear();
		mFileList.clear();
		
		Thread thread = new Thread(){
	    	@Override
			public void run() {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpContext localContext = new BasicHttpContext();
				
				String url=Util.chanceListCompletedAPI+"?auth_token="+Util.loginSession;
				Log.d("ttca url: ",Util.chanceListCompletedAPI);
				HttpGet httpGet = new HttpGet(url);
				HttpResponse response;
				try {
					response = httpClient.execute(httpGet,localContext);
					
					HttpEntity responseEntity = response.getEntity();
					
					String res  = EntityUtils.toString(responseEntity);
					Calendar cal=Calendar.getInstance(); 
					// Moves the calendar back seven days from now to get the cutoff for kept
					// entries.
					cal.add(Calendar.DATE, -7);
					String limited_date=Util.dateFormat.format(cal.getTime());
					JSONArray jsonArr=new JSONArray(res);
					for(int i=0;i<jsonArr.length();++i)
					{
						JSONObject jsonObj=jsonArr.getJSONObject(i);
						String stat=jsonObj.getString("workflow_state");
						if(stat.equals("completed"))
						{
							// The first ten characters are taken as the date part and compared as
							// plain strings, which orders dates correctly only when both sides use
							// the same fixed-width, most-significant-first layout such as
							// year-month-day; with that layout a date three days ago compares
							// greater than the cutoff and is kept.
							String created_at=jsonObj.getString("created_at").substring(0,10);
							if(created_at.compareTo(limited_date)>=0)  //only consider the completed ones in a week.
							{
								mList.add(jsonObj.getString("opportunity_serial"));
								mIDList.add(jsonObj.getString("id"));
								mFileList.add(jsonObj.getJSONObject("image").getString("url"));								
							}
						}
					}
					
					//Finish sending after all request loaded.
					Handler handler=mHandler;
					if(handler!=null)  //activity may already be destroyed
						handler.sendEmptyMessage(HANDLE_LOAD_FINISH);
	
				} catch (FileNotFoundException e) {
					// Errors are only printed; since the finish message is inside the try, no
					// adapter is set and the list stays blank.
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
	    };
	    
	    // onCreate returns at once; rows appear only after the thread posts its message.
	    thread.start();  //Start update request
		
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The loader reads this field into a local before checking it, so once it is null no
		// message is posted after destruction.
		mHandler=null;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.total_chance, menu);
		return true;
	}

}
