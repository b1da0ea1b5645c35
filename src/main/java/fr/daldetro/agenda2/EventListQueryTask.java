/*
 * Runs an event query for one filter on a background thread and reports to an EventQueryCallback
 * on the main thread. The callback gets the list on success, FAILURE (-1) when the helper returns
 * null, or a cancel.
 */
package fr.daldetro.agenda2;

import android.os.AsyncTask;
import android.util.Log;

import fr.daldetro.agenda.model.AgendaDataHelperV2;
import fr.daldetro.agenda.model.AgendaEvenement;
import fr.daldetro.agenda.model.EvenementFilter;

import java.util.List;

public class EventListQueryTask extends AsyncTask<EvenementFilter, Void, List<AgendaEvenement>> {
    public static final int SUCCESS = 0;
    /**
     * FAILURE is -1 and RETRY is 1; this task only ever sends FAILURE.
     */
    public static final int FAILURE = SUCCESS - 1;
    public static final int RETRY = SUCCESS + 1;

    private AgendaDataHelperV2 mDataHelper;

    private EventQueryCallback mCallback;

    public EventListQueryTask(AgendaDataHelperV2 dataHelper, EventQueryCallback callback) {
        mDataHelper = dataHelper;
        this.mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected List<AgendaEvenement> doInBackground(EvenementFilter... filter) {
        // Only the first filter is used; executing with no filter throws
        // ArrayIndexOutOfBoundsException.
        List<AgendaEvenement> events = mDataHelper.getEvenements(filter[0]);
        return events;
    }

    @Override
    protected void onPostExecute(List<AgendaEvenement> result) {
        if (isCancelled()) {
            Log.d("MAPS", "Cancel");
            mCallback.onCancel();
        } else if (result == null) {
            Log.d("MAPS", "Failure");
            mCallback.onFailure(EventListQueryTask.FAILURE);
        } else {
            Log.d("MAPS", "Success");
            mCallback.onSuccess(result);
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this on the main thread instead of onPostExecute after cancel().
        Log.d("MAPS", "Cancel");
        mCallback.onCancel();
    }

}
