/*
 * Lays out a titled, vertically scrolling poster grid. render clears the grid, then walks catalog
 * items and then shows, packing one PosterCardView per entry into horizontal rows whose width in
 * posters depends on screen width and density. Clicks go back through Callback: onItem for items,
 * onShow for shows. The first card built is kept so the host can give it initial focus, and
 * calling render again replaces the whole grid.
 */
package org.telvenia.firetv.browse;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * Poster grid screen.
 *
 * <p>Renders catalog items followed by TV shows as rows of
 * {@link PosterCardView} inside a {@link ScrollView}; the number of posters
 * per row is as many as fit the screen width.
 */
public final class CardGridView extends ScrollView {

    /**
     * Heading text colour, an opaque near-white.
     */
    private static final int FG = 0xFFF4F4F2;

    public interface Callback {
        void onItem(CatalogItem item);
        void onShow(ShowGroup show);
    }

    private final ImageLoader loader;
    private final Callback callback;
    private final LinearLayout column;
    private final LinearLayout grid;
    private final TextView heading;

    /**
     * Set by render to the first card placed, item or show; null when both lists are empty or
     * null.
     */
    private View firstCard;

    public CardGridView(Context context, ImageLoader loader, Callback callback) {
        super(context);
        this.loader = loader;
        this.callback = callback;

        column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(32), dp(24), dp(32), dp(32));

        heading = new TextView(context);
        heading.setTextColor(FG);
        heading.setTextSize(24f);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        heading.setPadding(0, 0, 0, dp(16));
        column.addView(heading);

        grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        column.addView(grid);

        addView(column);
    }

    public void render(String title, List<CatalogItem> items, List<ShowGroup> shows) {
        heading.setText(title);
        grid.removeAllViews();
        LinearLayout row = null;
        firstCard = null;
        // Posters per row: as many cells as fit the screen width, at least one.
        int cell = dp(126) + dp(12);
        // The 64 dp is the column's left plus right padding. At density 1 on a 1920 px screen,
        // (1920 - 64) / 138 gives 13 posters; at density 2, (1920 - 128) / 276 gives 6.
        int columns = Math.max(1, (getResources().getDisplayMetrics().widthPixels - dp(64)) / cell);
        // Position in the current row. It carries over from items into shows, so shows fill out
        // the last item row before a new row starts.
        int inRow = 0;

        if (items != null) {
            for (final CatalogItem item : items) {
                if (inRow == 0) row = newRow();
                PosterCardView card = posterCard();
                card.bind(item.title, item.posterPath, loader);
                card.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { callback.onItem(item); }
                });
                row.addView(card, cardParams());
                if (firstCard == null) firstCard = card;
                // Wraps to 0 after columns cards, which makes the next entry start a new row.
                inRow = (inRow + 1) % columns;
            }
        }
        if (shows != null) {
            for (final ShowGroup show : shows) {
                if (inRow == 0) row = newRow();
                PosterCardView card = posterCard();
                card.bind(show.showTitle, show.posterPath, loader);
                card.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { callback.onShow(show); }
                });
                row.addView(card, cardParams());
                if (firstCard == null) firstCard = card;
                inRow = (inRow + 1) % columns;
            }
        }
    }

    public View firstFocusable() {
        return firstCard;
    }

    private LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLp.setMargins(0, 0, 0, dp(12));
        grid.addView(row, rowLp);
        return row;
    }

    private PosterCardView posterCard() {
        return new PosterCardView(getContext(), dp(126), dp(189));
    }

    private LinearLayout.LayoutParams cardParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(126), dp(189));
        // Only a right margin, so each cell is 126 + 12 dp wide, matching the cell width render
        // divides by.
        lp.setMargins(0, 0, dp(12), 0);
        return lp;
    }

    private int dp(int v) {
        // Converts dp to pixels, rounded to the nearest pixel: at density 1.5, dp(13) is 19.5 +
        // 0.5, which becomes 20.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
