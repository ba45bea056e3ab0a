/*
 * Click handler that empties the input field and hides both the clear button and the query scroll
 * area, so the search area goes back to its blank state.
 */
package app.dictionary.listener;

import android.view.View;
import android.widget.EditText;

import com.brineria.xgntbkt.columns.Dictionary;

public final class ClearInputListener implements View.OnClickListener {
        public final Dictionary dictionary;
        public final EditText inputEditText;

    public ClearInputListener(Dictionary dictionary, EditText inputEditText) {
            this.dictionary = dictionary;
            this.inputEditText = inputEditText;
        }

        @Override
        public final void onClick(View view) {
            // An empty string rather than null is set, so the field stays usable.
            inputEditText.setText("");
            dictionary.clearButton.setVisibility(View.GONE);
            dictionary.queryScroll.setVisibility(View.GONE);
        }
    }
