/*
 * Loads agenda types for a TypeFilter in the background and reports the result to a
 * TypeQueryCallback on the main thread. A null filter loads all types; otherwise the filter is
 * used, and a set pkPere also loads that parent type. A result with no type list counts as a
 * failure.
 */
package fr.daldetro.agenda2;

import android.os.AsyncTask;
import android.util.Log;

import fr.daldetro.agenda.model.AgendaDataHelperV2;
import fr.daldetro.agenda.model.TypeFilter;

public class TypeListQueryTask extends AsyncTask<TypeFilter, Void, AgendaTypeQueryTaskResult> {
	
	public final static int SUCCESS = 0;
	public final static int FAILURE = -1;
	/**
	 * Of these codes, only FAILURE is passed to the callback by this task.
	 */
	public final static int RETRY = 1;

	private AgendaDataHelperV2 mDataHelper;
	private TypeQueryCallback mCallback;

	public TypeListQueryTask(AgendaDataHelperV2 dataHelper, TypeQueryCallback callback) {
		mDataHelper = dataHelper;
		mCallback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected AgendaTypeQueryTaskResult doInBackground(TypeFilter... params) {
		final AgendaTypeQueryTaskResult result = new AgendaTypeQueryTaskResult();
		// Only the first parameter is read.
		final TypeFilter filter = params[0];
		if (filter == null) {
			result.types = mDataHelper.getTypes();
		} else {
			if (filter.pkPere != null) {
				// The parent is looked up by the string form of pkPere and stays null when pkPere
				// is not set.
				result.parent = mDataHelper.getType(filter.pkPere.toString());
			}
			result.types = mDataHelper.getTypes(filter);
		}

		return result;
	}

	@Override
	protected void onPostExecute(AgendaTypeQueryTaskResult r) {
		if (isCancelled()) {
			Log.d("MAPS", "Cancel");
			mCallback.onCancel();
		} else {
			// A null list from the data helper becomes onFailure(FAILURE); a missing parent on its
			// own is not a failure.
			if (r == null || r.types == null) {
				Log.d("MAPS", "Failure");
				mCallback.onFailure(FAILURE);
			} else {
				Log.d("MAPS", "Success");
				mCallback.onSuccess(r.types, r.parent);
			}
		}
	}

	@Override
	protected void onCancelled() {
		Log.d("MAPS", "Cancel");
		mCallback.onCancel();
	}
}
