/*
 * Downloads a list of image files over HTTP into one directory on external or internal storage,
 * showing a dialog and a two-part gauge. onPreExecute swaps in the download layout and builds the
 * gauge on the UI thread. doInBackground fetches the files in order, onProgressUpdate resizes the
 * inner bar, and onPostExecute tears the UI down. After every file is saved, the activity's
 * current version is written to an image_version file. A failed run deletes the directory's files
 * and shows an alert, and startApp runs only when the result is not -1.
 */
package com.vellafen.wiztom;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

class ImageDownloadTask extends AsyncTask<Integer, Integer, Integer> {
    final FullscreenActivity activity;

    String directory;
    /**
     * Copied from the caller's list so later changes to that list do not reach the loop; each
     * entry is a path appended to image_base_url.
     */
    ArrayList fileNames;
    private Dialog progressDialog;
    ImageView gaugeIn;
    ImageView gaugeOut;
    /**
     * Set from fileNames.size() when the download starts; completedCount rises by one per saved
     * file, and the pair drives the gauge and the "(n/total)" text.
     */
    Integer totalCount;
    Integer completedCount = 0;
    /**
     * Screen width divided by 640, so gauge positions laid out for a 640-pixel-wide design scale
     * to the device.
     */
    private float scale;

    ImageDownloadTask(FullscreenActivity activity, ArrayList files, String dir ) {
        this.activity = activity;
        fileNames = new ArrayList( files );
        directory = dir;
    }

    /**
     * Returns 0 when every file and the version marker were written, and -1 on cancellation or
     * failure. The loop stops at the first failing file, so later files are not attempted.
     * Cancellation returns directly, before the cleanup and alerts.
     */
    protected Integer downloadFiles( Integer... x ) {
    	boolean writeError = false;
    	String writeErrorMessage;

    	totalCount = fileNames.size();
        Integer result = 0;
        if( activity._use_external_storage ) {
			writeErrorMessage = "外部ストレージに書き込めません";
		}
		else {
			writeErrorMessage = "内部ストレージに書き込めません";
		}
        for( int i = 0; i < totalCount; i++ ) {
            // cancelled
            if( isCancelled() ) {
				return -1;
			}

            // Slashes in the remote path become underscores so every file lands flat in one
            // directory; "chara/a.png" is saved as "chara_a.png".
            String fileName = fileNames.get(i).toString().replaceAll("/", "_");

        	InputStream input = null;

        	File file;
			// On external storage the directory is resolved under the storage root; otherwise it
			// is used as a path on its own.
			if( activity._use_external_storage ) {
				file = new File( Environment.getExternalStorageDirectory(), directory + "/" + fileName );
			}
			else {
				file = new File( directory + "/" + fileName );
			}
			
        	try {
        		HttpURLConnection connection = (HttpURLConnection) new URL( activity.image_base_url + fileNames.get(i).toString() ).openConnection();
        		connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setRequestMethod("GET");
                // Redirects are not followed, so a 3xx response falls into the error branch below.
                connection.setInstanceFollowRedirects(false);
                connection.connect();

                // ステータスコードの取得
                int status = connection.getResponseCode();
                // Both 200 and 206 are treated as a body to save.
                if( status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_PARTIAL ) {
                	input = connection.getInputStream();

                	// failures while reading or saving count as write errors
                	writeError = true;

                	int bytesRead;

					// The whole body is buffered in memory before the file is opened, so a read
					// failure partway through never opens or truncates the target file.
					ByteArrayOutputStream writer = new ByteArrayOutputStream();
					byte buff[] = new byte[1024];

					while (true) {
						bytesRead = input.read(buff);
						if (bytesRead < 0)
							break;
						writer.write(buff, 0, bytesRead);
					}

					byte[] bytes = writer.toByteArray();

					FileOutputStream fos;
					// Passing false truncates any copy left by an earlier download.
					fos = new FileOutputStream(file, false);
					try {
						fos.write(bytes, 0, bytes.length);
					} finally {
						fos.close();
					}
					// Cleared only after the file is closed, so an exception while reading or
					// saving leaves it true and the cleanup shows the storage message.
					writeError = false;
					completedCount++;
                    publishProgress(completedCount);
                }
                else {
					// Any other status, including a redirect, ends the loop with result -1.
					result = -1;
					activity.showAlert("通信エラー", "通信エラーが発生しました", true, 2);
					break;
                }
        	}
        	catch( Exception e ) {
        		e.printStackTrace();
    			result = -1;
        		break;
        	}
        	finally {
                if( input != null ) {
					try {
                		input.close();
                	}
                	catch( IOException e ) {
                	}
                }
        	}
        	activity.logger.logLong("MyApplication", "finish:"+directory+fileNames.get(i).toString());
    	}
        // The version marker is written only after the loop finished with no failure, so a failed
        // or cancelled run never leaves one behind.
        if( result == 0 ) {
           	try {
				File file;
				if( activity._use_external_storage ) {
					file = new File( Environment.getExternalStorageDirectory(), directory + "/" + "image_version");
				}
				else {
					file = new File( directory + "/" + "image_version");
				}
        		FileOutputStream fos;
				fos = new FileOutputStream(file, false);
				try {
					fos.write(activity._currentVersion.getBytes(),0,activity._currentVersion.length());
				} finally {
					fos.close();
				}
        	}
        	catch(Exception e) {
        		writeError = true;
        		result = -1;
        	}
        }

        // On failure, every file in the directory is removed and then the directory itself. The
        // alert text depends on whether writeError was still set, meaning the failure came while
        // saving, or the failure came from communication.
        if( result == -1 ) {
			File dir;
			if( activity._use_external_storage ) {
				dir = new File( Environment.getExternalStorageDirectory(), directory );
			}
			else {
				dir = new File( directory );
			}
			for (File stored : dir.listFiles()) {
				stored.delete();
			}
    		dir.delete();
	       	if( writeError ) {
	       		activity.showAlert("書き込みエラー", writeErrorMessage, true, 2);
	       	}
	       	else {
	       		activity.showAlert("通信エラー", "通信エラーが発生しました", true, 2);
	       	}
        }
        return result;
    }

    /**
     * Runs on the UI thread from onPostExecute. It removes both gauge views and the dialog, starts
     * the app unless the result is -1, and always clears the activity's reference to this task.
     */
    public void finishDownload(Integer result) {
    	FrameLayout frameLayout = (FrameLayout)activity.findViewById(R.id.frameLayout1);
    	if( gaugeIn != null ) {
    		frameLayout.removeView(gaugeIn);
    		gaugeIn = null;
    	}
    	if( gaugeOut != null ) {
    		frameLayout.removeView(gaugeOut);
    		gaugeOut = null;
    	}
    	if (progressDialog != null) {
			progressDialog.dismiss();
	        progressDialog = null;
	    }
	    if (result != -1){
			activity.startApp();
		}
		activity._image_download_task = null;
    }
    
    /**
     * The outer bar spans the full 640-unit design width with its top at 880. The inner bar starts
     * at x=55 with a width of progress × 530. With scale 1.5 and 3 of 12 files done, progress is
     * 0.25 and the inner bar spans x 82 to 280 at y 1338.
     */
    protected void updateProgress(Integer... result) {
        // The cast comes first so the division is not done in integers, which would give 0 until
        // every file is done.
        float progress = (float)completedCount/totalCount;
    	((TextView)activity.findViewById(R.id.editText2)).setText("(" + completedCount + "/" + totalCount + ")");
        ((ImageView)activity.findViewById(R.id.imageView3)).getWidth();
        int x = (int)(880.0f*scale);
        int width = (int)(640.0f*scale);
        int height = (int)(32.0f*scale);
        // Bounds are set directly with layout because the gauge views were added with 0×0 layout
        // params.
        gaugeOut.layout(0, x, width, x+height);
        x = (int)(55.0f*scale);
        int y = (int)(892.0f*scale);
        width = (int)(progress*(530.0f*scale));
        height = (int)(14.0f*scale);
    	gaugeIn.layout(x, y, width +x, height+y);
    }

    protected Integer doInBackground(Integer... result) {
        return downloadFiles(result);
    }
    
    public void onPostExecute(Integer result) {
    	finishDownload(result);
    }
    
    /**
     * Runs on the UI thread before doInBackground. It shows a non-cancelable dialog at the bottom
     * right and replaces the activity's content with the download layout. It also clears
     * _contentReady, so MainWebViewClient restores the fullscreen layout on the next page that
     * finishes.
     */
    public void onPreExecute() {
		progressDialog = new Dialog(activity,R.style.dialog_style_download);
		progressDialog.getWindow().getAttributes().gravity=Gravity.BOTTOM | Gravity.RIGHT;
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setContentView(R.layout.custom_download_dialog);
		progressDialog.setCancelable(false);
        progressDialog.show();
 		activity.setContentView(R.layout.activity_download);
		activity._contentReady = false;
    	FrameLayout frameLayout = (FrameLayout)activity.findViewById(R.id.frameLayout1);

		scale = activity._screenWidth/640.0f;
		gaugeIn = new ImageView(activity.getBaseContext());
		gaugeIn.setImageResource(R.drawable.gage_in);
		// MATRIX with the default matrix draws the image at its own size, so a wider view shows
		// more of the bar instead of stretching it.
		gaugeIn.setScaleType(ScaleType.MATRIX);
		frameLayout.addView(gaugeIn, new ViewGroup.LayoutParams(0, 0));
		gaugeOut = new ImageView(activity.getBaseContext());
		gaugeOut.setImageResource(R.drawable.gage_out);
		frameLayout.addView(gaugeOut, new ViewGroup.LayoutParams(0, 0));
    }
    
    /**
     * Each publishProgress call redraws from the shared completedCount; the values passed in are
     * not read.
     */
    protected void onProgressUpdate( Integer... progress ) {
        updateProgress( progress );
    }
}
