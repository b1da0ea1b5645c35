/*
 * Lists agenda types for a TypeFilter passed in the intent, loading them off the UI thread through
 * TypeListQueryTask and showing them with a TypeListAdapter. At most one query task exists at a
 * time: asking for a new query while one runs cancels it and sets needsRefresh, and whichever
 * callback ends the task starts the next one. A successful query replaces mTypes and mParentType,
 * sorts them according to mFilter.sort and rebuilds the adapter and parent title bar. Tapping a
 * type opens a nested type list when it has children and an event list otherwise. A Handler can
 * delay queries so a burst of requests runs only one.
 */
package fr.daldetro.agenda2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import fr.daldetro.agenda.model.AgendaType;
import fr.daldetro.agenda.model.EvenementFilter;
import fr.daldetro.agenda.model.TypeFilter;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TypeListActivity extends AbstractDataListActivity {

    private static final Logger LOG = LoggerFactory.getLogger(TypeListActivity.class.getSimpleName());

    /**
     * Options menu item ids, matched in onOptionsItemSelected.
     */
    protected static final int MENU_MAIN = Menu.FIRST;
    protected static final int MENU_REFRESH = Menu.FIRST + 1;

    protected final static int MENU_SELECTION = Menu.FIRST;

    /**
     * Quiet period before a delayed query runs; see runDelayedTypeListQueryTask.
     */
    protected static final long TASK_DELAY_MILLIS = 750;

    /**
     * Read from the "filter" intent extra; its sort field is written by the sort dialog and read
     * by sortTypes, and it is the argument of each query task.
     */
    protected TypeFilter mFilter;

    /**
     * Both are replaced together by each successful query; mTypes stays null until the first one
     * succeeds, and a null mParentType hides the title bar.
     */
    protected AgendaType mParentType;
    protected AgendaType[] mTypes;

    /**
     * Non-null only while a query is running; every callback sets it back to null.
     */
    protected AsyncTask<TypeFilter, Void, AgendaTypeQueryTaskResult> mTypeQueryTask;

    protected Button sortButton;

    protected Button parentButton;

    private Handler queryTaskHandler;
    /**
     * Uptime deadline for the latest delayed query request; handler messages scheduled before it
     * are ignored.
     */
    private long nextQueryTaskTime = 0L;

    /**
     * Set when a query was requested while another was running, so the finishing task's callback
     * starts a fresh one.
     */
    protected boolean needsRefresh;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which initContentView calls below; window features
        // cannot be requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        initSettings();

        initAnalytics();

        String title = getString(R.string.menu_all_types);
        setTitle(getText(R.string.app_name) + " - " + title);

        trackPageView("types");

        initDataHelpers();

        initDrawableManager();

        mFilter = (TypeFilter) getIntent().getSerializableExtra("filter");

        // Created on the UI thread, so delayed query messages are handled on the main looper and
        // may touch views.
        queryTaskHandler = new UpdateTaskHandler();

        initContentView(AgendaIntents.getShowHeaderExtra(getIntent()),
                AgendaIntents.getShowFooterExtra(getIntent()));

        initButtons();

        initScrollListener();

        // Starts the first query only after the buttons exist, because the query callbacks call
        // refreshButtonsState.
        creationDone();

        registerForContextMenu(getListView());
    }

    private void initButtons() {
        sortButton = (Button) findViewById(R.id.button_sort);

        // The sort button stays disabled until a query returns at least one type.
        disableButtons();

        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context ctx = TypeListActivity.this;

                String sortTitle = ctx.getString(R.string.sort_title);
                String sortDistance = ctx.getString(R.string.sort_distance);

                // Index 0 maps to sort "title", index 1 to sort "default" in the choice listener
                // below.
                final CharSequence[] items = {sortTitle, sortDistance};

                AlertDialog.Builder builder = new AlertDialog.Builder(TypeListActivity.this);

                CharSequence filterDialogTitle = ctx.getString(R.string.sort_dialog_title);
                builder.setTitle(filterDialogTitle);
                builder.setPositiveButton(getString(R.string.button_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The choice was already written to mFilter.sort when an item was
                                // clicked; OK only applies it to mTypes and rebuilds the list.
                                sortTypes();
                                updateListAdapter();
                                // Any exception thrown while dismissing is swallowed so the click
                                // handler cannot fail here.
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {
                                }
                            }
                        });

                // Any sort value other than "title" preselects the second item.
                int checkedItem = ("title".equals(mFilter.sort) ? 0 : 1);

                builder.setSingleChoiceItems(items, checkedItem,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                switch (item) {
                                    case 0:
                                        mFilter.sort = "title";
                                        break;
                                    case 1:
                                        mFilter.sort = "default";
                                        break;
                                }
                            }
                        });

                builder.show();
            }
        });
    }

    private void disableButtons() {
        sortButton.setEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops any query still pending before the data helpers it reads from are closed.
        cancelTypeListQueryTask();

        finishAnalytics();

        closeDataHelpers();

        closeDrawableManager();
    }

    protected void initContentView(boolean showHeader, boolean showFooter) {
        setContentView(R.layout.type_list_view);
        showHeader(showHeader);
        showFooter(showFooter);
        showTitleBar();
    }

    /**
     * Called again on every adapter update, because mParentType is only known once a query
     * returns; at creation it is still null, so the bar starts hidden.
     */
    private void showTitleBar() {
        View titleBarLayout = findViewById(R.id.title_bar_layout);
        if (titleBarLayout != null) {
            if (mParentType == null) {
                // hide
                titleBarLayout.setVisibility(View.GONE);
            } else {
                parentButton = (Button) findViewById(R.id.button_parent);
                // The button shows the parent's first label.
                parentButton.setText(
                        mParentType.getLibelles().get(0).getValue());
                titleBarLayout.setVisibility(View.VISIBLE);

                parentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        parentClick(view);
                    }
                });
            }
        }
    }

    public void parentClick(View view) {
        if (mParentType != null) {
            // EventListActivity on mParentType
            Intent intent = new Intent(this, EventListActivity.class);

            EvenementFilter filter = new EvenementFilter();

            // One slot for the parent plus one per child; with three children the array has four
            // ids, the parent's at index 0 and the children's at 1 to 3, so the event list covers
            // the whole subtree shown here.
            String[] childrenTypesIds = new String[mTypes.length + 1];
            childrenTypesIds[0] = String.valueOf(mParentType.getId());

            int i = 1;
            for (AgendaType type : mTypes) {
                childrenTypesIds[i] = String.valueOf(type.getId());
                i++;
            }

            filter.idTypes = childrenTypesIds;

            intent.putExtra("filter", filter);
            intent.putExtra("title",
                    mParentType.getLibelles().get(0).getValue());

            startActivity(intent);
        }
    }

    protected void refreshButtonsState() {
        // Sorting is only offered when there is at least one type.
        boolean enable = (mTypes != null && mTypes.length > 0);
        sortButton.setEnabled(enable);
    }

    protected void creationDone() {
        runTypeListQueryTask();
    }

    protected void cancelTypeListQueryTask() {
        if (mTypeQueryTask != null) {
            mTypeQueryTask.cancel(true);
            mTypeQueryTask = null;
        }
    }

    protected void runTypeListQueryTask() {
        // With no task running a query starts now; otherwise the running one is cancelled and its
        // onCancel callback starts the new query through needsRefresh.
        if (mTypeQueryTask == null) {
            executeTypeListQueryTask();

            needsRefresh = false;
        } else {
            mTypeQueryTask.cancel(true);

            // mTypeQueryTask's onCancel() will run it again later
            needsRefresh = true;
        }
    }

    protected void executeTypeListQueryTask() {
        // The spinner and disabled buttons stay until one of the three callbacks below resets
        // them.
        setProgressBarIndeterminateVisibility(true);

        disableButtons();

        mTypeQueryTask = new TypeListQueryTask(mAgendaDataHelper, new TypeQueryCallback() {
            public void onSuccess(List<AgendaType> types, AgendaType parentType) {
                // updateTypes returns false when the query gave no list; the old adapter is then
                // kept as is.
                if (updateTypes(types, parentType)) {
                    TypeListActivity.this.updateListAdapter();
                }

                TypeListActivity.this.setProgressBarIndeterminateVisibility(false);
                TypeListActivity.this.refreshButtonsState();
                // Cleared before the rerun check so runTypeListQueryTask starts a new task instead
                // of cancelling this finished one.
                TypeListActivity.this.mTypeQueryTask = null;

                if (needsRefresh) {
                    runTypeListQueryTask();
                    needsRefresh = false;
                }
            }

            public void onFailure(int errCode) {
                String text = "Query failed.";
                // Failure uses the same cleanup as success and still honours a pending refresh, so
                // a queued query is not lost.
                Toast.makeText(TypeListActivity.this, text, Toast.LENGTH_LONG).show();

                TypeListActivity.this.setProgressBarIndeterminateVisibility(false);
                TypeListActivity.this.refreshButtonsState();
                TypeListActivity.this.mTypeQueryTask = null;

                if (needsRefresh) {
                    runTypeListQueryTask();
                    needsRefresh = false;
                }
            }

            // Reached after cancel from runTypeListQueryTask or cancelTypeListQueryTask; this is
            // where a refresh queued by the former actually runs.
            public void onCancel() {
                TypeListActivity.this.setProgressBarIndeterminateVisibility(false);
                TypeListActivity.this.refreshButtonsState();

                TypeListActivity.this.mTypeQueryTask = null;

                if (needsRefresh) {
                    runTypeListQueryTask();
                    needsRefresh = false;
                }
            }
        }).execute(mFilter);
    }

    private boolean updateTypes(List<AgendaType> types, AgendaType parentType) {

        boolean result = true;
        if (types == null) {
            result = false;
        } else {
            this.mParentType = parentType;
            // The list is copied into an array so Arrays.sort can reorder it in place.
            this.mTypes = types.toArray(new AgendaType[types.size()]);
            sortTypes();
        }

        return result;
    }

    protected void sortTypes() {
        // Only "title" reorders the array; any other value keeps the order the query returned.
        if ("title".equals(mFilter.sort)) {
            Arrays.sort(mTypes, new TypeTitleComparator());
        }
    }

    protected void updateListAdapter() {
        // Refreshes the parent title bar too, because a new query may have brought a different
        // parent type.
        showTitleBar();
        TypeListAdapter adapter = new TypeListAdapter(this, mTypes, mParentType);
        setListAdapter(adapter);
    }

    @Override
    protected void onScrollIdle(AbsListView view) {
        // nothing to do here
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        doView(position);
    }

    protected void doView(int position) {
        Intent intent;

        // The row right after the last type stands for the parent itself. With three types,
        // positions 0 to 2 open those types and position 3 opens events filtered on the parent id
        // alone, titled with the "others" text plus the parent label.
        if (position == mTypes.length) {
            intent = new Intent(this, EventListActivity.class);

            EvenementFilter filter = new EvenementFilter();
            filter.idTypes = new String[]{String.valueOf(mParentType.getId())};
            intent.putExtra("filter", filter);
            String typeLabel = mParentType.getLibelles().get(0).getValue();
            String title = getText(R.string.others) + " " + typeLabel;
            intent.putExtra("title", title);

            String label = mParentType.getId() + "-" + typeLabel;
            trackEvent("Types", "Click", label, 0);
        } else {
            AgendaType type = mTypes[position];

            String typeLabel = type.getLibelles().get(0).getValue();
            // Types with children open another TypeListActivity filtered by pkPere on this type;
            // leaf types open an event list for that single type id.
            if (type.hasChildren()) {
                intent = new Intent(this, TypeListActivity.class);

                TypeFilter filter = new TypeFilter();
                filter.pkPere = type.getId();
                intent.putExtra("filter", filter);
            } else {
                intent = new Intent(this, EventListActivity.class);

                EvenementFilter filter = new EvenementFilter();
                filter.idTypes = new String[]{String.valueOf(type.getId())};
                intent.putExtra("filter", filter);
                intent.putExtra("title", typeLabel);
            }

            // The analytics label joins id and first label, so type 12 labelled "Concerts" gives
            // "12-Concerts".
            String label = type.getId() + "-" + typeLabel;
            trackEvent("Types", "Click", label, 0);
        }

        startActivity(intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_MAIN, 0, getText(R.string.menu_main)).setIcon(R.drawable.ic_menu_home);
        menu.add(0, MENU_REFRESH, 0, getText(R.string.menu_refresh)).setIcon(R.drawable.ic_menu_refresh);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean found = true;
        // Unknown ids return false so other handlers may still process the item.
        switch (item.getItemId()) {
            case MENU_MAIN:
                doMain();
                break;
            case MENU_REFRESH:
                doRefresh();
                break;
            default:
                found = false;
        }
        return found;
    }

    private void doMain() {
        startMainActivity();

        trackEvent("Types", "Select", "Main", 0);
    }

    private void doRefresh() {
        trackEvent("Types", "Select", "Refresh", 0);
    }

    protected void runDelayedTypeListQueryTask() {
        // Each call pushes the deadline forward. A call at uptime 1000 sets it to 1750; another at
        // 1300 moves it to 2050, so the message due at 1750 fails the check in UpdateTaskHandler
        // and only the one due at 2050 runs a query.
        nextQueryTaskTime = SystemClock.uptimeMillis() + TASK_DELAY_MILLIS;
        Message msg = queryTaskHandler.obtainMessage();
        queryTaskHandler.sendMessageAtTime(msg, nextQueryTaskTime);
    }

    protected void cancelDelayedTypeListQueryTask() {
        // No scheduled time can reach Long.MAX_VALUE, so every delayed message already queued is
        // ignored when it arrives.
        nextQueryTaskTime = Long.MAX_VALUE;
    }

    protected class UpdateTaskHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // getWhen is the uptime the message was scheduled for; only the message matching the
            // latest deadline passes this test.
            if (msg.getWhen() >= nextQueryTaskTime) {
                runTypeListQueryTask();
            }
        }
    }
}
