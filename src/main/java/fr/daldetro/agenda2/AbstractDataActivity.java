/*
 * Extends the base activity with a user-data helper, an agenda data helper and a drawable manager.
 * They are created after the base setup in onCreate and closed and nulled in onDestroy, after
 * analytics has been finished.
 */
package fr.daldetro.agenda2;

import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDataActivity extends AbstractActivity {

	private static final Logger		LOG					= LoggerFactory.getLogger("AbstractDataActivity");
	protected AgendaDataHelperV2SQL	mAgendaDataHelper;

	protected SQLiteUserDataHelper	mUserDataHelper;

	protected DrawableManager		mDrawableManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initDataHelpers();
		initDrawableManager();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		closeDataHelpers();
		closeDrawableManager();
	}

	protected void initDataHelpers() {
		mUserDataHelper = new SQLiteUserDataHelper(this);
		mAgendaDataHelper = new AgendaDataHelperV2SQL(this);
	}

	/**
	 * The null checks let this run when the helpers were never created or are already closed;
	 * nulling makes any later close a no-op.
	 */
	protected void closeDataHelpers() {
		if (mUserDataHelper != null) {
			mUserDataHelper.close();
			mUserDataHelper = null;
		}
		if (mAgendaDataHelper != null) {
			mAgendaDataHelper.close();
			mAgendaDataHelper = null;
		}
	}

	protected void initDrawableManager() {
		mDrawableManager = new DrawableManager(this);
	}

	protected void closeDrawableManager() {
		if (mDrawableManager != null) {
			mDrawableManager.close();
			mDrawableManager = null;
		}
	}

	/**
	 * Passes mUserDataHelper, so this is usable only between onCreate and onDestroy.
	 */
	protected void startSelectionActivity() {
		ActivityUtils.startSelectionActivity(this, mUserDataHelper);
	}

}
