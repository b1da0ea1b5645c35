/*
 * Adds data helpers, a drawable manager and scroll tracking to the list screen. Subclasses pair
 * initDataHelpers with closeDataHelpers and initDrawableManager with closeDrawableManager. Each
 * close method releases its object and nulls the field, so it must follow its init.
 * initScrollListener hooks mScrollListener to the list. That listener keeps mScrolling current for
 * adapters that ask isScrolling, and calls onScrollIdle when the list comes to rest.
 */
package fr.daldetro.agenda2;

import android.view.ViewGroup;
import android.widget.AbsListView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractDataListActivity extends AbstractListActivity implements ScrollingListener {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractDataListActivity.class
			.getSimpleName());

	protected AgendaDataHelperV2SQL mAgendaDataHelper;
	protected SQLiteUserDataHelper mUserDataHelper;
	protected DrawableManager mDrawableManager;

	/**
	 * True only between a fling and the next idle state; a touch-driven scroll leaves it
	 * unchanged.
	 */
	protected boolean mScrolling;

	protected void initScrollListener() {
		getListView().setOnScrollListener(mScrollListener);
	}

	protected void onScrollIdle(AbsListView view) {
		// Do nthg
	}

	public boolean isScrolling() {
		return mScrolling;
	}

	/**
	 * For the adapters that take this screen as their ScrollingListener.
	 */
	public void onScrollIdle(ViewGroup viewGroup) {
		// The argument must be an AbsListView, or the cast throws ClassCastException.
		onScrollIdle((AbsListView) viewGroup);
	}
	
	protected void initDataHelpers() {
		mUserDataHelper = new SQLiteUserDataHelper(this);
		mAgendaDataHelper = new AgendaDataHelperV2SQL(this);
	}

	protected void closeDataHelpers() {
		mUserDataHelper.close();
		mUserDataHelper = null;
		mAgendaDataHelper.close();
		mAgendaDataHelper = null;
	}

	protected void initDrawableManager() {
		mDrawableManager = new DrawableManager(this);
	}

	protected void closeDrawableManager() {
		mDrawableManager.close();
		mDrawableManager = null;
	}

	private final AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				mScrolling = false;
				onScrollIdle(view);
				LOG.debug("Scrolling stopped...");
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				LOG.debug("Scrolling touch...");
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				mScrolling = true;
				LOG.debug("Scrolling fling...");
				break;
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			// Do nthg
		}
	};

	protected void startSelectionActivity() {
		ActivityUtils.startSelectionActivity(this, mUserDataHelper);
	}

}
