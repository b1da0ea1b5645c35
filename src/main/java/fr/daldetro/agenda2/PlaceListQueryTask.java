/*
 * Loads every place from the data helper off the main thread and reports the outcome to a
 * PlaceQueryCallback on the main thread. The callback receives the list on success, FAILURE when
 * the helper returns null, or a cancel notice.
 */
package fr.daldetro.agenda2;

import android.os.AsyncTask;
import android.util.Log;

import fr.daldetro.agenda.model.AgendaDataHelperV2;
import fr.daldetro.agenda.model.AgendaLieu;
import fr.daldetro.agenda.model.LieuFilter;

import java.util.List;

public class PlaceListQueryTask extends AsyncTask<LieuFilter, Void, List<AgendaLieu>> {

	/**
	 * Status codes for onFailure; this task only sends FAILURE.
	 */
	public static final int SUCCESS = 0;
	public static final int RETRY = 1;
	public static final int FAILURE = -1;
	
	private AgendaDataHelperV2 mDataHelper;
	private PlaceQueryCallback mCallback;

	public PlaceListQueryTask(AgendaDataHelperV2 dataHelper, PlaceQueryCallback callback) {
		super();
		
		mDataHelper = dataHelper;
		mCallback = callback;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Loads all the places; the filter parameters are not used.
	 */
	@Override
	protected List<AgendaLieu> doInBackground(LieuFilter... params) {
		return mDataHelper.getLieux();
	}

	/**
	 * Fired when query processing completes; calls back to the listener.
	 */
	@Override
	protected void onPostExecute(List<AgendaLieu> result) {
		// For a cancelled task, onCancel is reported and the loaded result is dropped.
		if (this.isCancelled()) {
			Log.d("MAPS", "Cancel");
			mCallback.onCancel();
			return;
		}
		
		if (result == null) {
			Log.d("MAPS", "Failure");
			mCallback.onFailure(PlaceListQueryTask.FAILURE);
		} else {
			Log.d("MAPS", "Success");
			mCallback.onSuccess(result);
		}
	}
	
	@Override
	protected void onCancelled() {
		Log.d("MAPS", "Cancel");
		// Runs on the main thread in place of onPostExecute once cancel has been called.
		mCallback.onCancel();
	}

}
