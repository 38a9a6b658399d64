package com.elsano.pdf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads a PDF document and opens it in a viewer, falling back to the browser.
 */
public class PDF extends CordovaPlugin {

    public CordovaWebView webView;
	volatile int sizeTotal = 0;
	volatile int sizeReaded = 0;
	volatile String opentype="pdf";
	
    /**
     * Executes the request and returns PluginResult.
     *
     * @param action                The action to execute.
     * @param args                  JSONArry of arguments for the plugin.
     * @param callbackContext       The callback id used when calling back into JavaScript.
     * @return                      True for OPEN, whose download runs on Cordova's thread pool and answers
     *                              callbackContext when done; false otherwise.
     * @throws JSONException 
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException{
		 boolean r=false;
		if (action.equals("OPEN")){

			// Counters and open type are reset on every OPEN, so PROGRESS reflects only the current download.
			sizeTotal = 0;
			sizeReaded = 0;
			opentype = "pdf";

			String pathurl=args.getString(0);
			String docid=args.getString(1);
			// The document id is appended directly, so pathurl must already end with a path
			// separator.
			final String url = pathurl+docid+".pdf";

			final File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			final File f = new File(downloadDir, docid+".pdf");

			// The download runs off the bridge thread, so PROGRESS is answered while it runs.
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					// The canonical-path check runs before download, so a docid that resolves outside
					// Downloads is rejected without fetching anything.
					if(isInsideFolder(downloadDir, f) && download(url,f)) {

						Intent viewIntent = getPdfFileIntent(f);
						try {
							cordova.startActivityForResult(PDF.this, viewIntent,
									1);
						} catch (Exception e) {
							// When no installed viewer accepts the file, the remote URL is opened in a
							// browser, and PROGRESS then reports OPENTYPE browser.
							Intent urlint = getURLIntent(url);
							cordova.startActivityForResult(PDF.this, urlint, 1);
							opentype = "browser";
						}

						callbackContext.success();
					}else{
						callbackContext.error("download error!");
					}
				}
			});
			r = true;

		}
		else if (action.equals("PROGRESS")){


			// TOTAL is -1 when the server sends no content length.
			JSONObject output = new JSONObject();
			output.put("TOTAL",sizeTotal);
			output.put("READED",sizeReaded);
			output.put("OPENTYPE",opentype);

			callbackContext.success(output);
			r=false;
		}
		 return r;
	}
	private static boolean isInsideFolder(File base, File f) {
		try {
			String basePath = base.getCanonicalPath();
			String path = f.getCanonicalPath();
			// The trailing separator keeps a sibling folder such as Downloads2 from matching the
			// Downloads prefix.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * Returns true only after the whole stream is copied; any exception yields false.
	 */
	private boolean download(String url,File filename) {
		 boolean r=false;
		   // An earlier copy is removed so the file written below holds only this download.
		   if(filename.exists()) {
	        	filename.delete();
	       }
		InputStream input = null;
		OutputStream output = null;
		try {
			URL url1 = new URL(url);

			URLConnection conection = url1.openConnection();
			// this will be useful so that you can show a typical 0-100% progress bar
			int fileLength = conection.getContentLength();
			sizeTotal = fileLength;
			// download the file
			input = conection.getInputStream();
			byte data[] = new byte[1024];
			long total = 0;
			int count;
			output = new FileOutputStream(filename);
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
				total += count;
				sizeReaded = (int)total;
				
			}
			output.close();
			input.close();
			r=true;
		} catch (Exception e) {
			e.printStackTrace();
			// A failed download closes both streams and leaves no partial file behind.
			try {
				if (output != null) output.close();
				if (input != null) input.close();
			} catch (IOException e1) {
			}
			filename.delete();
		}
		return r;
	}
    public Intent getPdfFileIntent(File f){
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromFile(f);
        intent.setDataAndType(uri, "application/pdf");
        return intent;
    }

    public Intent getURLIntent(String url){
        Uri uri = Uri.parse(url);
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }


}
