/*
 * Background check, started by ActivityUtils.checkForUpdate, that asks the server whether new
 * agenda data exists. doInBackground tests connectivity and sends one GET, keeping any exception
 * in mException instead of throwing. onPostExecute runs on the UI thread. It then reports either
 * onFailure with that exception, or onSuccess with the flag after writing the "last_checked" time.
 */
package fr.daldetro.agenda2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import fr.daldetro.exception.NetworkUnavailableException;
import fr.daldetro.utils.NetworkUtils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgendaDataCheckerTask extends AsyncTask<String, Void, Boolean> {
	
	private static final Logger LOG = LoggerFactory.getLogger(AgendaDataCheckerTask.class.getSimpleName());
	
	public AgendaDataCheckerTask(Context context, AgendaDataCheckerCallback callback)
	{
		mContext = context;
		mCallback = callback;
	}
	
	@Override
	protected void onPreExecute() {
		// Do nothing
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// On any error the result stays false, but onPostExecute reports the stored exception
		// instead of the flag.
		Boolean updatable = false;
		try {
			if (NetworkUtils.isNetworkAvailable(mContext) == false) {
				throw new NetworkUnavailableException();
			}
			
			// Only the first parameter is used as the URL.
			updatable = checkForUpdate(params[0]);
			
		} catch (Exception e) {
			Log.d("AgendaDataCheckerTask", e.toString(), e);
			mException = e;
		}
		return updatable;
	}

	@Override
	protected void onPostExecute(Boolean updatable) {

		if (mException != null) {
			mCallback.onFailure(mException);
		} else {
			try
			{
				// The check time is saved only when the request succeeded. A failure writing it,
				// or an exception thrown by onSuccess itself, is passed to onFailure.
				updateLastCheckedPref();
				mCallback.onSuccess(updatable);
			}
			catch(Exception e)
			{
				mCallback.onFailure(e);
			}
		}
	}
	
	// An HTTP 204 (No Content) answer means there is nothing new to download; an error status
	// fails the check
	private boolean checkForUpdate(String stringUrl) throws IOException 
	{
		HttpClient httpClient = HttpClientUtils.newDefaultHttpClient();
		
		HttpGet httpget = new HttpGet(stringUrl);
        
        HttpResponse response = httpClient.execute(httpget);          
        
        StatusLine status = response.getStatusLine();
        // Only the status is read: closing the client frees the connection and its answer.
        httpClient.getConnectionManager().shutdown();
        // Codes of 400 and above fail the check. 204 means not updatable, and any other code below
        // 400, such as 200, means updatable.
        if (status.getStatusCode() >= HttpStatus.SC_BAD_REQUEST)
            throw new IOException(status.toString());

        return status.getStatusCode() != HttpStatus.SC_NO_CONTENT;
	}

	private Context mContext;
	private AgendaDataCheckerCallback mCallback;
	private Exception mException;

	private void updateLastCheckedPref() {
		
		SharedPreferences prefs = ActivityUtils.getAgendaPreferences(mContext);
		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong("last_checked", System.currentTimeMillis());
		edit.commit();
	}
}
