/*
 * Background download that replaces the stored agenda data. onPreExecute closes the data helper
 * before the file is rewritten. doInBackground downloads a zip and extracts it to "agenda.temp" in
 * the database directory. On the UI thread, onPostExecute refreshes the helper and stores
 * "last_updated" when a file arrived, or otherwise reopens the helper, before calling the
 * callback. That stored time is what ActivityUtils.checkForUpdate later sends as lastsyncdate.
 */
package fr.daldetro.agenda2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import fr.daldetro.utils.DownloadUtils;
import fr.daldetro.utils.FileUtils;
import fr.daldetro.utils.NetworkUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgendaDataUpdaterTask extends AsyncTask<String, Void, Boolean> {
	
	private static final Logger LOG = LoggerFactory.getLogger(AgendaDataUpdaterTask.class.getSimpleName());
	
	public AgendaDataUpdaterTask(Context context, AgendaDataHelperV2SQL dataHelper, AgendaDataUpdaterCallback callback)
	{
		mContext = context;
		mDataHelper = dataHelper;
		mCallback = callback;
	}
	
	@Override
	protected void onPreExecute() {
		mDataHelper.close();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		Boolean updated = false;
		try {
			// Without network no exception is raised: the result stays false, and onSuccess(false)
			// follows.
			if (NetworkUtils.isNetworkAvailable(mContext)) {	
				updated = downloadDatabaseFile(params[0]);
			}
		} catch (Exception e) {
			mException = e;
		}
		return updated;
	}

	@Override
	protected void onCancelled() {
		// Cancellation reopens the helper that onPreExecute closed.
		mDataHelper.open();
		mCallback.onCancel();
	}

	@Override
	protected void onPostExecute(Boolean updated) {

		if (mException != null) {
			mDataHelper.open();
			mCallback.onFailure(mException);
		} else {
			if (updated)
			{
				try
				{
					// refresh replaces open when a new file was extracted. If it or the preference
					// write throws, onFailure receives that exception.
					mDataHelper.refresh();
					
					updateLastUpdatedPref();
					
					mCallback.onSuccess(updated);
				}
				catch(Exception e)
				{
					Log.d("AgendaDataUpdaterTask", e.toString(), e);
					mCallback.onFailure(e);
				}
			}
			else
			{
				// Nothing was downloaded, so the previous data is reopened unchanged.
				mDataHelper.open();
				mCallback.onSuccess(updated);
			}
		}
	}
	
	private boolean downloadDatabaseFile(String stringUrl) throws Exception 
	{
		File tempZipFile = null;
		try
		{
			tempZipFile = DownloadUtils.DownloadFromUrl(stringUrl, mContext);

			String packageName = mContext.getPackageName();
			
			String zipInternalName = "agenda.temp"; // The name internally to give to the copied file
			String dbname = mContext.getDatabasePath(zipInternalName).getPath();

			File copyFile = new File(dbname);
			
			// An older copy is removed first, so an extraction that produces nothing leaves no
			// stale file and the exists test below reports false.
			if (copyFile.exists())
			{
				copyFile.delete();	
			}
		
			FileUtils.extractFileFromZip(tempZipFile, copyFile);	
			// An answer that is no zip (an error page, or empty) brings no database
			if (!copyFile.exists())
				return false;
			Log.d("AgendaDataUpdaterTask", "File copied to " + dbname);
		}
		finally
		{
			// The downloaded zip is deleted on every exit, including the early return and
			// exceptions.
			if (tempZipFile != null)
			{
				tempZipFile.delete();	
			}	
		}
		
		return true;
	}


	private Context mContext;
	private AgendaDataHelperV2SQL mDataHelper;
	private AgendaDataUpdaterCallback mCallback;
	private Exception mException;

	private void updateLastUpdatedPref() {
		
		SharedPreferences prefs = ActivityUtils.getAgendaPreferences(mContext);
		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong("last_updated", System.currentTimeMillis());
		edit.commit();
	}
}
