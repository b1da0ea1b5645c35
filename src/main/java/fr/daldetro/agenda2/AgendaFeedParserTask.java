/*
 * Background task that fetches an agenda feed from a URL and stores it through the data helper,
 * replacing all stored data. A URL ending in ".zip" is read as a zip whose first entry holds the
 * feed. Any other URL is parsed directly by the SAX parser, which writes into the helper as it
 * reads. On the UI thread the callback gets onSuccess with the parsed feed, or onFailure when the
 * feed is null.
 */
package fr.daldetro.agenda2;

import android.os.AsyncTask;

import fr.daldetro.agenda.model.AgendaDataHelper;
import fr.daldetro.agenda.model.AgendaFeed;
import fr.daldetro.agenda.model.AgendaFeedParser;
import fr.daldetro.agenda.model.SaxAgendaFeedParser;

import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgendaFeedParserTask extends AsyncTask<String, Void, AgendaFeed> {
	
	private static final Logger LOG = LoggerFactory.getLogger(AgendaFeedParserTask.class.getSimpleName());
	
	public AgendaFeedParserTask(AgendaDataHelper dataHelper, AgendaFeedParserCallback callback)
	{
		mDataHelper = dataHelper;
		mCallback = callback;
	}
	
	@Override
	protected void onPreExecute() {
		// Nothing to do: the stored data is deleted in doInBackground, once the feed has come
	}

	@Override
	protected AgendaFeed doInBackground(String... params) {
		AgendaFeed feed = null;
		// The deletion and the inserts (the handler's transactions nest in this one) are kept
		// only when a feed was parsed, so a failed fetch leaves the stored data as it was.
		mDataHelper.beginTransaction();
		try {
			String stringUrl = params[0];
			URL url = new URL(stringUrl);
			InputStream inputStream = url.openConnection().getInputStream();
			// The delete comes after the connection opens, so an unreachable URL throws before
			// anything is removed.
			mDataHelper.deleteAll();
			AgendaFeed parsedFeed = null;

			if (stringUrl.endsWith(".zip")) {

				ZipInputStream zis = new ZipInputStream(inputStream);
				// Only the first entry is parsed; an empty zip leaves the feed null and the
				// transaction uncommitted.
				ZipEntry ze = zis.getNextEntry();

				if (ze != null) {
	
	                AgendaFeedParser saxAgendaFeedParser = new SaxAgendaFeedParser(zis);
	                
	                long startTime = System.currentTimeMillis();
	                
	                parsedFeed = saxAgendaFeedParser.parse(mDataHelper);
	                
	                long parseTime = System.currentTimeMillis() - startTime;
	                
	                LOG.debug("Parse time : " + parseTime + " ms");
				}

				zis.close();
			}
			else
			{
                AgendaFeedParser saxAgendaFeedParser = new SaxAgendaFeedParser(inputStream);
                
                long startTime = System.currentTimeMillis();
                
                parsedFeed = saxAgendaFeedParser.parse(mDataHelper);
                
                long parseTime = System.currentTimeMillis() - startTime;
                
                LOG.debug("Parse time : " + parseTime + " ms");
			}

			inputStream.close();
			feed = parsedFeed;
			if (feed != null)
				mDataHelper.setTransactionSuccessful();
		} catch (Exception e) {
			// Exceptions are logged and swallowed; feed stays null, so onFailure follows.
			LOG.error(e.toString(), e);
		}
		// Reached on both the normal and the exception path, so the transaction is always ended.
		mDataHelper.endTransaction();
		return feed;
	}

	@Override
	protected void onPostExecute(AgendaFeed feed) {

		if (feed == null) {
			mCallback.onFailure();
		} else {
			mCallback.onSuccess(feed);
		}
	}

	private AgendaDataHelper mDataHelper;
	private AgendaFeedParserCallback mCallback;
}
