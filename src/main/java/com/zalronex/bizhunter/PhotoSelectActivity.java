/*
 * Lets the user take a camera photo or pick one from the gallery, keeps a local JPEG of it,
 * previews it and uploads it on request. onActivityResult prepares the file and wires the upload
 * button; uploadFile posts it on a background thread and reports progress and the outcome to
 * mHandler, which runs on the main thread. After a successful upload, mCountDownTimer calls
 * checkWorkflowState every 2 seconds for up to 30 seconds. When the server marks the uploaded
 * entry "recognized", the screen opens ModifyChanceActivity with its id and image URL; if time
 * runs out, a dialog ends the screen. mUploadChanceId and mUploadPath carry data from the worker
 * threads to the handler, and mHandler becomes null once the screen is destroyed.
 */
package com.zalronex.bizhunter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalronex.bizhunter.util.CustomMultipartEntity;
import com.zalronex.bizhunter.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoSelectActivity extends Activity {
	/**
	 * Request codes let onActivityResult tell a camera result from a gallery pick.
	 */
	private static final int REQUEST_CODE_CAMERA = 100;
	private static final int REQUEST_CODE_PHOTO = 101;
	/**
	 * Values of Message.what. Worker threads and the timer send these, and only mHandler's switch
	 * interprets them.
	 */
	private static final int HANDLE_UPLOAD_FILE_SUCCESS = 1000;
	private static final int HANDLE_UPLOAD_FILE_FAILURE = 1001;
	private static final int HANDLE_UPLOAD_FILE_PROGRESS = 1002;
	private static final int HANDLE_GOTO_NEXT_ACTIVITY = 2001;
	private static final int HANDLE_GOTO_PREV_ACTIVITY = 2002;

	/**
	 * Created in onCreate and started only after an upload succeeds. onDestroy cancels it so
	 * polling stops.
	 */
	private CountDownTimer mCountDownTimer;
	/**
	 * Written by the polling thread with the image URL of the matching entry. Read on the main
	 * thread when building the next screen's URL.
	 */
	private String mUploadPath;
	/**
	 * Set from the upload response. Each timer tick passes it to checkWorkflowState, and it is
	 * also handed to the next screen.
	 */
	private String mUploadChanceId;
	
	/**
	 * File the camera app is told to write into. It is saved with the instance state and restored,
	 * because the result is read from this URI and not from the returned intent.
	 */
	Uri outputFileUri;
    /**
     * Built on the main thread, so handleMessage can update views. Worker threads copy it into a
     * local and skip sending when it is null.
     */
    private Handler mHandler;
    

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d("psa", "onCreate");
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photoselect);
		// The activity can be recreated while the camera app is in front; without this restore,
		// onActivityResult would find outputFileUri null.
		if (savedInstanceState != null) outputFileUri = savedInstanceState.getParcelable("outputFileUri");

        // Initial state: only the two source buttons show; the upload button, preview, progress
        // and identification areas stay hidden until a photo is ready.
        findViewById(R.id.image_upload_button).setVisibility(View.INVISIBLE);
        findViewById(R.id.captureimage_button).setVisibility(View.VISIBLE);
        findViewById(R.id.captureimage_album_button).setVisibility(View.VISIBLE);
        findViewById(R.id.prepare_upload_image_layout).setVisibility(View.GONE);
        findViewById(R.id.upload_image_progress_layout).setVisibility(View.GONE);
        findViewById(R.id.identification_layout).setVisibility(View.GONE);
        
        findViewById(R.id.captureimage_button).setOnClickListener(new View.OnClickListener() {
        	
 			@Override
 			public void onClick(View v) {
 				// The millisecond timestamp gives each capture its own file name at the root of
 				// external storage.
 				String fileName = System.currentTimeMillis()+".jpg";
 				File tmpFile = new File(Environment.getExternalStorageDirectory(),fileName);
 				outputFileUri = Uri.fromFile(tmpFile);
 				Intent intent_camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
 				// EXTRA_OUTPUT makes the camera write the full-size image to this file, and it is
 				// decoded from there later.
 				intent_camera.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
 				startActivityForResult(intent_camera, REQUEST_CODE_CAMERA);
 			
		    }
		});
        
        findViewById(R.id.captureimage_album_button).setOnClickListener(new View.OnClickListener() {
        	
 			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
		        /* 開啟Pictures畫面Type設定為image */
		        intent.setType("image/*");
		        /* 使用Intent.ACTION_GET_CONTENT這個Action */
		        intent.setAction(Intent.ACTION_GET_CONTENT); 
		        /* 取得相片後返回本畫面 */
		        startActivityForResult(intent, REQUEST_CODE_PHOTO);
			}
		});
        
        // A Handler made without a Looper binds to the creating thread, here the main thread, so
        // every case below may touch views.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {   
                switch (msg.what) {
                // msg.obj is the map built in uploadFile. Only "id" is read here; "file" is
                // ignored.
                case HANDLE_UPLOAD_FILE_SUCCESS:
                	@SuppressWarnings("unchecked")
                	Map<String,String> map = (Map<String,String>) msg.obj;
                	showChanceDialog(map.get("id"));
                	// The id must be stored before the timer starts, because every tick polls with
                	// it; a null id matches no entry.
                	mUploadChanceId = map.get("id");
                	
                	mCountDownTimer.start();
                	break;
                case HANDLE_UPLOAD_FILE_FAILURE:
                	 Util.showToast(PhotoSelectActivity.this, "图片上传失败！\n请到有网路讯号的地点，再重新上传一次！");
                	
                	 // On failure the screen simply closes; the user starts over from the previous
                	 // screen.
                	 finish();
                     break;
                // arg1 is a whole percentage from 0 to 100. For example, 47 shows "正在上传...47%",
                // since %% prints a literal percent sign.
                case HANDLE_UPLOAD_FILE_PROGRESS:
                	int progress = msg.arg1;
                	PhotoSelectActivity.this.findViewById(R.id.upload_image_progress_layout).setVisibility(View.VISIBLE);
                	((ProgressBar)PhotoSelectActivity.this.findViewById(R.id.upload_file_progress_bar)).setProgress(progress);
                	
                	// At 100 the request body has been fully written but the server has not
                	// answered yet, so the text switches to a waiting message and the
                	// identification area appears.
                	if( 100 == progress){
                		((TextView)PhotoSelectActivity.this.findViewById(R.id.upload_file_progress_text)).setText("请稍后，等待伺服器回覆中...");
                		PhotoSelectActivity.this.findViewById(R.id.identification_layout).setVisibility(View.VISIBLE);
                	}else {
                		((TextView)PhotoSelectActivity.this.findViewById(R.id.upload_file_progress_text)).setText(String.format("正在上传...%d%%", progress));
                	}
                	break;
                	
                case HANDLE_GOTO_NEXT_ACTIVITY:
                	if (PhotoSelectActivity.this.isFinishing()) break; // an overlapping check already opened it
                	// Stops further ticks so no more polls start after leaving.
                	mCountDownTimer.cancel();
                	
                	Intent intent = new Intent(PhotoSelectActivity.this,ModifyChanceActivity.class);
                	intent.putExtra("id", mUploadChanceId);
                	
                	// The image URL found by the poll is treated as a path on the app host.
                	String urlpath = "http://app.example" + mUploadPath;
                	Log.d("bizlog", "URL path:" + urlpath);
                	intent.putExtra("url_path", urlpath);
                	
                	PhotoSelectActivity.this.startActivity(intent);
                	PhotoSelectActivity.this.finish();
                	break;
                // Sent when the timer runs out without a "recognized" entry. The dialog's button
                // then closes the screen.
                case HANDLE_GOTO_PREV_ACTIVITY:
	            	PhotoSelectActivity.this.showTryAgainLaterDialog();
	            	break;
                default:
                 	break;
               }
            }
        };
        
        // 30 000 ms total with a 2 000 ms interval. The first tick comes right after start, so
        // there are about 15 polls in all.
        mCountDownTimer = new CountDownTimer(30*1000, 2*1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                Log.d("bizdebug", "onTick " + millisUntilFinished);
                // Each tick starts a new thread. Slow replies can overlap, which is why
                // HANDLE_GOTO_NEXT_ACTIVITY checks isFinishing.
                PhotoSelectActivity.this.checkWorkflowState(mUploadChanceId);
            }

            @Override
            public void onFinish() {
                Log.w("bizdebug", "onFinish");
                PhotoSelectActivity.this.mHandler.sendEmptyMessage(HANDLE_GOTO_PREV_ACTIVITY);
            }
        };
    }
    
    /**
     * Nulling mHandler tells the worker threads the screen is gone; cancelling the timer stops new
     * polls.
     */
    protected void onDestroy() {
    	super.onDestroy();
    	this.mHandler = null;
    	mCountDownTimer.cancel();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// the camera may outlive this activity; its result is read from this file
    	outState.putParcelable("outputFileUri", outputFileUri);
    }
    
    /**
     * Non-cancelable notice showing the new id. Its button only dismisses it, and polling keeps
     * running behind it.
     */
    private void showChanceDialog(String id) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("商机已经上傳");
        builder.setMessage("尚未确认的单号 " + id);
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {           
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Not cancelable, so the button, which finishes the screen, is the only way out.
     */
    private void showTryAgainLaterDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("辨识中");
        builder.setMessage("待会再试！");
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {           
            public void onClick(DialogInterface dialog, int id) {
	        	PhotoSelectActivity.this.finish();
            }
        });                                     
        AlertDialog dialog = builder.create(); 
        dialog.show();
    }

    /**
     * Copies selected EXIF tags from the camera file to the recompressed copy, skipping tags the
     * original lacks. The pixel dimensions come from the parameters instead, and saveAttributes
     * writes the result into the file newExif was opened on. It is called with the full decoded
     * bitmap's height and width, not the 612-pixel preview.
     */
    private static void CopyExifToNew(ExifInterface oldExif, ExifInterface newExif,int height,int width) throws IOException {
        int build = Build.VERSION.SDK_INT;
        // The groups are gated by the SDK level the guard names; on older devices the tags in
        // those groups are not copied.
        if (build >= Build.VERSION_CODES.HONEYCOMB) { // API 11+
            if (oldExif.getAttribute(ExifInterface.TAG_F_NUMBER) != null)
                newExif.setAttribute(ExifInterface.TAG_F_NUMBER, oldExif.getAttribute(ExifInterface.TAG_F_NUMBER));

            if (oldExif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) != null)
                newExif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, oldExif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));

            if (oldExif.getAttribute(ExifInterface.TAG_ISO) != null)
                newExif.setAttribute(ExifInterface.TAG_ISO, oldExif.getAttribute(ExifInterface.TAG_ISO));
        }
        if (build >= Build.VERSION_CODES.GINGERBREAD) { // API 9+
            if (oldExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) != null)
                newExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, oldExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));

            if (oldExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF) != null)
                newExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, oldExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
        }
        if (build >= Build.VERSION_CODES.FROYO) { // API 8+
            if (oldExif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH) != null)
                newExif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, oldExif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));

            if (oldExif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP) != null)
                newExif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, oldExif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));

            if (oldExif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD) != null)
                newExif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, oldExif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD));

            if (oldExif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP) != null)
                newExif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, oldExif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
        }

        if (oldExif.getAttribute(ExifInterface.TAG_DATETIME) != null)
            newExif.setAttribute(ExifInterface.TAG_DATETIME, oldExif.getAttribute(ExifInterface.TAG_DATETIME));
        if (oldExif.getAttribute(ExifInterface.TAG_FLASH) != null)
            newExif.setAttribute(ExifInterface.TAG_FLASH, oldExif.getAttribute(ExifInterface.TAG_FLASH));
        if (oldExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null)
            newExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, oldExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        if (oldExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) != null)
            newExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, oldExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        if (oldExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null)
            newExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, oldExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
        if (oldExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF) != null)
            newExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, oldExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));

        // The stored size comes from the decoded bitmap the JPEG was made from, so it matches the
        // new file rather than the camera's header.
        newExif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, Integer.toString(height));
        newExif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, Integer.toString(width));

        if (oldExif.getAttribute(ExifInterface.TAG_MAKE) != null)
            newExif.setAttribute(ExifInterface.TAG_MAKE, oldExif.getAttribute(ExifInterface.TAG_MAKE));
        if (oldExif.getAttribute(ExifInterface.TAG_MODEL) != null)
            newExif.setAttribute(ExifInterface.TAG_MODEL, oldExif.getAttribute(ExifInterface.TAG_MODEL));
        // Bitmap.compress writes pixels in sensor orientation without rotating them, so copying
        // this tag lets viewers turn the copy the same way as the original.
        if (oldExif.getAttribute(ExifInterface.TAG_ORIENTATION) != null)
            newExif.setAttribute(ExifInterface.TAG_ORIENTATION, oldExif.getAttribute(ExifInterface.TAG_ORIENTATION));
        if (oldExif.getAttribute(ExifInterface.TAG_WHITE_BALANCE) != null)
            newExif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, oldExif.getAttribute(ExifInterface.TAG_WHITE_BALANCE));

        // Without this call, the setAttribute calls above stay in memory and the file on disk is
        // unchanged.
        newExif.saveAttributes();

    }
    
    @SuppressLint("NewApi")
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ImageView iv=(ImageView)findViewById(R.id.imagecaptured);
        if(resultCode==RESULT_OK) {
        	String path=null;
            switch(requestCode) {
                case REQUEST_CODE_CAMERA: 
                	Bitmap bmp,newbmp = null;
         			// Decodes the full-size capture; a missing or unreadable file gives null.
         			bmp = BitmapFactory.decodeFile(outputFileUri.getPath());
         			if (bmp == null) { // the camera left no picture that decodes
         				finish();
         				return;
         			}
         			try {
         				// The old EXIF is read first because the recompressed bytes carry none of
         				// it.
         				ExifInterface oldexif = new ExifInterface(outputFileUri.getPath());
         				ByteArrayOutputStream stream = new ByteArrayOutputStream();
         				// Quality 60 JPEG. The logs compare it in KB with the bitmap's memory
         				// size; for example, 3264x2448 at 4 bytes per pixel logs 31212.
         				bmp.compress(Bitmap.CompressFormat.JPEG, 60, stream);
         				
         				byte[] filebyte = stream.toByteArray();
         				Log.d("bizlog","compress size= "+stream.size()/1024);
         				Log.d("bizlog","original size= "+bmp.getByteCount()/1024);
         				
         				// If the save throws, path stays null and the check after the switch
         				// finishes the screen. If only the EXIF copy fails, the upload goes ahead
         				// without the copied tags.
         				path = SaveToSDCard(filebyte);
         				ExifInterface newexif = new ExifInterface(path);
         				CopyExifToNew(oldexif,newexif,bmp.getHeight(),bmp.getWidth());
         			
		
         			} catch (IOException e1) {
	
         				e1.printStackTrace();
         			}
         			
         	 		int w = bmp.getWidth();
         	 		int h = bmp.getHeight();
        	 		// The preview is forced to exactly 612x612, so non-square photos are
        	 		// stretched. For example, 3264x2448 scales by 0.1875 horizontally and 0.25
        	 		// vertically. The uploaded file is not affected.
        	 		int newW = 612;
        	 		int newH = 612;
         	 		float scaleH,scaleW;
         	 		Matrix matrix;
         	 		
         	 		scaleW = (float)newW/w;
         	 		scaleH = (float)newH/h; 
	         		
	         		
	         		matrix = new Matrix(); 
	         		matrix.postScale(scaleW,scaleH); // 長和寬放大縮小的比例
	         		newbmp = Bitmap.createBitmap(bmp,0,0,w,h,matrix,true);
	         		
            	
                    iv.setImageBitmap(newbmp);
                    break;
                case REQUEST_CODE_PHOTO:
                        // The picker returns a content URI. The MediaStore DATA column is asked
                        // for a file path, which some providers do not supply.
                        Uri uri = data.getData();
         		        Log.d("bizdebug", "uri: " + uri);
         	         		
         				ContentResolver cr = this.getContentResolver();
         				String[] projection = { MediaStore.Images.Media.DATA };

         				Cursor cursor = cr.query(uri, projection, null, null, null);
         				// A null or empty cursor, or a missing column, leaves path null. The
         				// stream copy below then handles that case.
         				if (cursor != null && cursor.moveToFirst()) { 
         					int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA); 
         					if (column_index >= 0) path = cursor.getString(column_index); 
         				} 

         				if (cursor!=null) {
         					cursor.close(); 
         				}

         				Log.d("bizdebug", "column " + path);
         				
         				int wmax = 612;
                 		int hmax = 612;
                 		
         				Bitmap bitmap ;
         				
                 		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                 		// First pass: bounds only, so the dimensions are read without allocating
                 		// pixels.
                 		bmOptions.inJustDecodeBounds = true;
         				try {
         					BitmapFactory.decodeStream(cr.openInputStream(uri), null, bmOptions);
         				} catch (FileNotFoundException e1) {
         					e1.printStackTrace();
         				}
     	         		int photoW = bmOptions.outWidth;
     	         		int photoH = bmOptions.outHeight;
         		
         		    // Determine how much to scale down the image
         		    int scaleFactor = Math.min(photoW / wmax, photoH / hmax);

         		    // Decode the image file into a Bitmap sized to fill the view
         		    bmOptions.inJustDecodeBounds = false;
         		    bmOptions.inSampleSize = scaleFactor;
         		    bmOptions.inPurgeable = true;
         		   
         		    try {
         		    	// The stream is opened again because the bounds pass consumed the first
         		    	// one. Only this downsampled bitmap is shown; the upload uses path.
         		    	bitmap= BitmapFactory.decodeStream(cr.openInputStream(uri), null, bmOptions);
         			    iv.setImageBitmap(bitmap);
         			    if (path == null) {
         			    	// no file path from the provider: upload a copy of its stream
         			    	InputStream in = cr.openInputStream(uri);
         			    	ByteArrayOutputStream copy = new ByteArrayOutputStream();
         			    	byte[] buffer = new byte[8192];
         			    	try {
         			    		// Copies the stream byte for byte, so the saved file matches the
         			    		// picked image without recompression.
         			    		for (int n; (n = in.read(buffer)) != -1;) copy.write(buffer, 0, n);
         			    	} finally {
         			    		in.close();
         			    	}
         			    	path = SaveToSDCard(copy.toByteArray());
         			    }
         			} catch (IOException e1) {
         				e1.printStackTrace();
         			}
                    break;
            }
            if (path == null) { // the photo could not be saved or read: nothing to upload
            	finish();
            	return;
            }
            // Once a photo is ready, the source buttons hide so the screen holds a single photo.
            findViewById(R.id.captureimage_button).setVisibility(View.INVISIBLE);
            findViewById(R.id.captureimage_album_button).setVisibility(View.INVISIBLE);

            findViewById(R.id.image_upload_button).setVisibility(View.VISIBLE);
            findViewById(R.id.prepare_upload_image_layout).setVisibility(View.VISIBLE);
            
            
            // The anonymous listener can only capture a final local, so path is copied into one.
            final String uploadFilePath = path;
     	   findViewById(R.id.image_upload_button).setOnClickListener(new View.OnClickListener() {
  	        	
	 			@Override
	 			public void onClick(View v) {
	 				// uploadFile returns at once; the layouts switch now, and progress messages
	 				// later fill the bar.
	 				uploadFile(new File(uploadFilePath));
	 				
	            	findViewById(R.id.prepare_upload_image_layout).setVisibility(View.GONE);
	            	findViewById(R.id.upload_image_progress_layout).setVisibility(View.VISIBLE);
			    }
			});
        } else {
        	Log.d("bizdebug", "result code " + resultCode);
        	finish();
        }
    }
    
    /**
     * Writes the bytes to the nippon folder under external storage and returns the absolute path.
     * The name has one-second resolution, so a second save within the same second reuses the name
     * and replaces the file.
     */
    private String SaveToSDCard(byte[] filebyte) throws IOException {
		Log.d("psa", "saveToSDCard");
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmmss");
		Date date = new Date();
		
		String fileName = formatter.format(date)+".jpg";
		File fileFolder = new File(Environment.getExternalStorageDirectory()+"/nippon");
		Log.d("psa", fileFolder.toString());
		if(!fileFolder.exists()){
			// mkdir creates only the last folder. If it cannot, FileOutputStream throws and the
			// IOException reaches the caller.
			fileFolder.mkdir();
		}
		File jpgFile = new File(fileFolder, fileName);
		addPicToGallery(jpgFile);
		
		FileOutputStream outputStream = new FileOutputStream(jpgFile);         
		try {
			outputStream.write(filebyte);
		} finally {
			outputStream.close();
		}
		Log.d("psa","saveToSDCard done!");
    	return jpgFile.getAbsolutePath();
	}
    
    /**
     * Broadcasts a media-scan request so gallery apps can index the file.
     */
    private void addPicToGallery(File file) {
    	Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
     	Uri contentUri = Uri.fromFile(file);
     	mediaScanIntent.setData(contentUri);
     	sendBroadcast(mediaScanIntent);
	}
    
    /**
     * Returns the last known fix from the provider that best matches fine accuracy without
     * altitude or bearing. Passing false lets a disabled provider be chosen. A missing fix gives
     * null, and any exception is logged and also gives null. It runs on the upload thread.
     */
    public Location getLocation() {
		try {
			
			// Get the location manager
			LocationManager lm;
			Criteria criteria;
			lm = (LocationManager) getSystemService(LOCATION_SERVICE);
			
			criteria = new Criteria();
	        criteria.setAccuracy(Criteria.ACCURACY_FINE);
	        criteria.setAltitudeRequired(false);
	        criteria.setBearingRequired(false);
	        criteria.setCostAllowed(true);
			
			String strLocationProvider = lm.getBestProvider(criteria, false);
	        Log.d("bizlog gps", "strLocationProvider=" + strLocationProvider);
	        
	        Location location = lm.getLastKnownLocation(strLocationProvider);

			return location;
			

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}
    
	/**
	 * Posts the file as multipart form data on a new thread and reports the result to mHandler.
	 * The server must answer JSON with a boolean "success" and, on success, a "chance" object
	 * whose "id" is read. Any exception, parse error or false success counts as a failure.
	 */
	private void uploadFile(final File file) {

		Thread thread = new Thread() {
				@Override
				public void run() {

					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpContext localContext = new BasicHttpContext();

					String requestURL = "http://app.example/chances.json";
					String responseString = null;

					Log.d("bizlog", "upload url = " + requestURL);
					// The session token goes in the query string here and as a cookie below.
					requestURL += "?auth_token=" + Util.loginSession;
					HttpPost httpPost = new HttpPost(requestURL);
					boolean isSuccess = true;
					String id="";

					try {
						 BasicCookieStore cookieStore = new BasicCookieStore();
						 BasicClientCookie cookie = new BasicClientCookie("_npocr_server_session", Util.loginSession);
						 cookieStore.addCookie(cookie);
						 httpClient.setCookieStore(cookieStore);
						CustomMultipartEntity multipartContent = new CustomMultipartEntity();
						
						//get the GPS location
						boolean gotLocation = false;
						Double lat,lng;
						Location loc = getLocation();
						if(loc!=null){
							lat=loc.getLatitude();
							lng=loc.getLongitude();
							gotLocation = true;
							
						}else {
							Log.d("bizlog gps", "cannot get location info");
							lng = 24.993526;
		                    lat = 121.533508;
						}
						
						// Field names follow the chance[...] form the endpoint expects; latitude
						// and longitude are sent as decimal strings.
						multipartContent.addPart("chance[image]", new FileBody(file));
						// coordinates are only sent when a real location fix was obtained
						if(gotLocation){
							String stLat = lat.toString();
							String stLng = lng.toString();
							Log.d("bizlog gps", "set GPS:"+stLat+","+"stLng"+stLng);
							multipartContent.addPart("chance[lat]", new StringBody(stLat, Charset.forName("UTF-8")));
							multipartContent.addPart("chance[lng]", new StringBody(stLng, Charset.forName("UTF-8")));
						}
						
						multipartContent.setProgressListener(new CustomMultipartEntity.ProgressListener() {
			            	// Starts at -1 so the first 0% report is posted.
			            	int preProgress = -1;
			                @Override
			                public void transferred(long totalLength, long num) {
			                	// Truncates to a whole percent; for example, 512 000 of 2 048 000
			                	// bytes gives 25. Only changes are posted, so there are at most
			                	// 101 messages.
			                	int progress = (int) ((num / (float) totalLength) * 100);
			                    if (progress != preProgress) {
			    					preProgress = progress;
			    					Handler handler = mHandler; // null once the screen is destroyed
			    					if (handler != null) handler.obtainMessage(HANDLE_UPLOAD_FILE_PROGRESS, progress, 0).sendToTarget();
			                    }			                }


			            });
						
						httpPost.setEntity(multipartContent);
						// Blocks this worker thread until the server replies; the listener fires
						// while the body is written.
						HttpResponse response = httpClient.execute(httpPost, localContext);
						
						try {
							HttpEntity responseEntity = response.getEntity();
							
							// The HTTP status is not checked; a body that is not the expected JSON
							// fails parsing and counts as a failure.
							responseString = EntityUtils.toString(responseEntity);
							Log.d("bizdebug", "xxx " + responseString);

							JSONObject jsonObj = new JSONObject(responseString);
							boolean success = jsonObj.getBoolean("success");
							if (success) {
								JSONObject jsonObjChance = jsonObj.getJSONObject("chance");
								// If success is false, id stays empty, and the failure branch runs
								// anyway.
								id = jsonObjChance.getString("id");
								Log.d("bizlog", "new id=" + id);
							}
							isSuccess = isSuccess && success;

						} catch (JSONException e) {
							e.printStackTrace();
							isSuccess = false;
						}
						
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						isSuccess = false;
					}catch (ClientProtocolException e) {
						e.printStackTrace();
						isSuccess = false;
					} catch (IOException e) {
						e.printStackTrace();
						isSuccess = false;
					}

					Handler handler = mHandler; // null once the screen is destroyed
					// A result arriving after the screen is destroyed is dropped.
					if (handler == null) return;
					if (isSuccess) {
						Map<String,String> map = new HashMap<String,String>();
						map.put("id", id);
						map.put("file", file.getAbsolutePath());
				    	handler.obtainMessage(HANDLE_UPLOAD_FILE_SUCCESS, map).sendToTarget();
					} else {
						handler.sendEmptyMessage(HANDLE_UPLOAD_FILE_FAILURE);
					}
				}
			};

		thread.start();
	}

	/**
	 * Runs one poll on a new thread. It expects a JSON array of objects, each with "id",
	 * "workflow_state" and "image.url". It looks for the entry whose id equals pId; a null pId
	 * matches nothing. A missing key in any entry throws and ends the whole poll. Errors are only
	 * logged, and the next tick tries again.
	 */
	private void checkWorkflowState( String pId){
		Thread thread = new Thread() {
				@Override
				public void run() {

					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpContext localContext = new BasicHttpContext();
					String requestURL = "http://app.example/chances_list_special.json";
	
					Log.d("bizlog", "checkWorkflowState url = " + requestURL);
					// Same token handling as the upload: query string plus session cookie.
					requestURL += "?auth_token=" + Util.loginSession;
					HttpGet httpGet = new HttpGet(requestURL);

					try {
						
						 BasicCookieStore cookieStore = new BasicCookieStore();
						 BasicClientCookie cookie = new BasicClientCookie("_npocr_server_session", Util.loginSession);
						 cookieStore.addCookie(cookie);
						 httpClient.setCookieStore(cookieStore);
						
	
						HttpResponse response = httpClient.execute(httpGet, localContext);
						
						HttpEntity responseEntity = response.getEntity();
						String responseString;
						
						responseString = EntityUtils.toString(responseEntity);
						JSONArray jsonArr = new JSONArray(responseString);
						for (int i = 0; i < jsonArr.length(); ++i) {
							JSONObject jsonObj = jsonArr.getJSONObject(i);
							String tId=jsonObj.getString("id");
							String tWorkflowState=jsonObj.getString("workflow_state");
							JSONObject tJsonImage=jsonObj.getJSONObject("image");
							String tImgURL = tJsonImage.getString("url");

							if (pId != null) {
								if (pId.equals(tId)){
									// Stored on every matching poll, even before recognition, and
									// always before the message below, so the handler sees the
									// latest URL.
									mUploadPath = tImgURL;
									if ("recognized".equals(tWorkflowState)) {
										Handler handler = mHandler; // null once the screen is destroyed
										// Overlapping polls can each send this; the handler's
										// isFinishing check lets only the first one open the next
										// screen.
										if (handler != null) handler.sendEmptyMessage(HANDLE_GOTO_NEXT_ACTIVITY);
									}
								}
							}
						}
						
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};

		thread.start();

	}

}
