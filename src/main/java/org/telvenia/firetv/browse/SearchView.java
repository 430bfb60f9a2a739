/*
 * Builds a vertical search screen: a single-line text field, a hint line, and a card grid filling
 * the remaining height. Each text change sends the raw query to the callback. Matches come back
 * through render, which updates the hint text and the grid. Picks in the grid are forwarded to the
 * same callback. focusField moves focus to the field and then asks for the soft keyboard.
 */
package org.telvenia.firetv.browse;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Search screen: a text field that reports each typed query, a hint line, and a grid of the
 * matching cards. Selecting a result is passed on to the callback.
 */
public final class SearchView extends LinearLayout {
    /**
     * onQuery fires on every text change; onItem and onShow are passed on unchanged from the
     * results grid.
     */
    public interface Callback {
        void onQuery(String query);

        void onItem(CatalogItem item);

        void onShow(ShowGroup show);
    }

    private static final int FG = 0xFFF4F4F2;
    private static final int DIM = 0xFF9A9AA2;

    private final EditText field;
    private final TextView hint;
    private final CardGridView results;

    public SearchView(Context context, ImageLoader loader, final Callback callback) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(dp(32), dp(24), dp(32), dp(24));

        field = new EditText(context);
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        field.setSingleLine(true);
        field.setHint("Search titles and shows");
        field.setTextColor(FG);
        field.setHintTextColor(DIM);
        field.setTextSize(22);
        field.setBackgroundColor(0xFF2A2A33);
        field.setPadding(dp(16), dp(10), dp(16), dp(10));
        field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires for each edit, deletions included, and only reports the query; the hint
                // and grid change only when render is called.
                callback.onQuery(s == null ? "" : s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        addView(field, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        hint = new TextView(context);
        hint.setTextColor(DIM);
        hint.setTextSize(16);
        hint.setPadding(0, dp(16), 0, 0);
        hint.setText("Type with the on-screen keyboard to filter the catalog.");
        addView(hint);

        results = new CardGridView(context, loader, new CardGridView.Callback() {
            public void onItem(CatalogItem item) {
                callback.onItem(item);
            }

            public void onShow(ShowGroup show) {
                callback.onShow(show);
            }
        });

        // Zero height with weight 1 gives the grid the vertical space the field and hint leave.
        addView(results, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    /** Shows the hint for an empty query, otherwise the count and cards of the given matches. */
    public void render(String query, List<CatalogItem> matches) {
        // Emptiness is judged on the normalized query, and on this path matches is never read.
        if (SearchQuery.normalize(query).isEmpty()) {
            hint.setVisibility(View.VISIBLE);
            hint.setText("Type with the on-screen keyboard to filter the catalog.");
            results.render("", null, null);
            return;
        }
        hint.setVisibility(View.VISIBLE);
        // Example: one match shows "1 result", three show "3 results", none shows the no-match
        // line.
        hint.setText(matches.isEmpty()
                ? "No titles match — try another search."
                : (matches.size() + (matches.size() == 1 ? " result" : " results")));
        results.render("", matches, null);
    }

    /** Focuses the text field and asks for the on-screen keyboard. */
    public void focusField() {
        field.requestFocus();
        // The keyboard request is posted to the field's queue, so it runs after requestFocus has
        // returned; a missing InputMethodManager is skipped.
        field.post(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        // Same rounding as the poster card's dp conversion.
        return (int) (value * density + 0.5f);
    }
}
