package fr.daldetro.agenda2;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchEventListActivity extends EventListActivity {

	private static final Logger LOG = LoggerFactory.getLogger(SearchEventListActivity.class.getSimpleName());
	
    @Override
    protected void initContentView(boolean showHeader, boolean showFooter) {
        // Specify our layout for the screen
        setContentView(R.layout.search_event_list_view);

        // Choosable buttons for the header view (only if needed)
        showHeader(showHeader);
        
        // Choosable buttons for the footer view (only if needed)
        showFooter(showFooter);
        
        final EditText et = findViewById(R.id.search_box);
        et.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key-down is consumed so it never reaches the box. Key-up and all other
                // keys pass through.
                boolean prevent = ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER));
                return prevent; // return true if the listener has consumed the event, false otherwise
            }
        });     
        et.addTextChangedListener(mSearchWatcher);
    }

    @Override
    protected void creationDone() {
    	// no initial query
    }

    protected TextWatcher mSearchWatcher = new TextWatcher() {
        public void afterTextChanged(Editable e) {
            String keyword = e.toString();
            LOG.debug("keyword = " + keyword);
            // Each change with at least two characters schedules a delayed query. Shorter text
            // cancels the pending one but keeps the previous keyword and results.
            if (keyword.length() >= 2) {
            	mCurrentFilter.keyword = keyword;
                runDelayedEventListQueryTask();
            } else {
                cancelDelayedEventListQueryTask();
            }
        }
        public void  beforeTextChanged(CharSequence s, int start, int count, int after) { /* no op */ }
        public void  onTextChanged (CharSequence s, int start, int before, int count) { /* no op */ }
    };
	
}
