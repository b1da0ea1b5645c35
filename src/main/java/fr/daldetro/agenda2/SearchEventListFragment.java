/*
 * Search variant of EventListFragment that inflates its own layout with a search box and shows the
 * header, footer and title through the inherited helpers. Typing drives the queries: each change
 * leaving at least two characters stores the keyword in mCurrentFilter and schedules the delayed
 * list query. Shorter text cancels any pending query.
 */
package fr.daldetro.agenda2;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchEventListFragment extends EventListFragment {
    private static final Logger LOG = LoggerFactory.getLogger("SearchEventListFragment");
    protected TextWatcher mSearchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String keyword = editable.toString();
            LOG.debug("keyword = " + keyword);
            // For example, typing "a" only cancels, while "ab" sets the keyword and schedules a
            // query; deleting back to "a" cancels but leaves "ab" in the filter.
            if (keyword.length() >= 2) {
                mCurrentFilter.keyword = keyword;
                runDelayedEventListQueryTask();
                return;
            }
            cancelDelayedEventListQueryTask();
        }
    };

    @Override
    protected View initFragmentView(LayoutInflater inflater, ViewGroup container, boolean header, boolean footer) {
        View view = inflater.inflate(R.layout.search_event_list_view, container, false);
        showHeader(view, header);
        showFooter(view, footer);
        showTitleBar(view, this.mTitle);
        EditText editText = view.findViewById(R.id.search_box);
        // Only the key-down of Enter is consumed, which keeps the EditText from handling it; every
        // other key event reaches default handling.
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consume the Enter key press (ACTION_DOWN, KEYCODE_ENTER)
                return event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER;
            }
        });
        editText.addTextChangedListener(this.mSearchWatcher);
        return view;
    }
}
