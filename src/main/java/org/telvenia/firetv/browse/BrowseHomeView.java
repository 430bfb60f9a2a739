/*
 * Rebuilds the Home screen from a HomeModel on each render and wires each card's click to the
 * Callback: items go to onItem, show groups to onShow, the trailing See all card to onSeeAll, and
 * the search tile to onSearch. Before the first render both focus targets are null, so
 * firstFocusable returns null. After a render it yields the first carousel card, or the search
 * tile when every row is empty. BrowseController requests focus on that view after rendering, and
 * onWindowFocusChanged uses it to place initial focus.
 */
package org.telvenia.firetv.browse;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The catalog Home screen: a search entry point, then the curated
 * carousels, each a horizontally scrolling row of focusable poster cards.
 *
 * The whole Home is one vertical LinearLayout inside a ScrollView; each row
 * is a HorizontalScrollView around a padded, unclipped card strip. The
 * search tile's downward focus hop is set explicitly to the first card.
 */
public final class BrowseHomeView extends ScrollView {
    public interface Callback {
        void onItem(CatalogItem item);

        void onShow(ShowGroup show);

        void onSeeAll(HomeRows.Row row);

        void onSearch();
    }

    private final ImageLoader loader;
    private final Callback callback;
    private final LinearLayout column;
    /**
     * The first item or show card built across all rows; See all cards never count. It stays null
     * when no row has any item or show.
     */
    private View firstCard;
    /**
     * firstFocusable falls back to this tile when there is no card.
     */
    private View searchTile;

    public BrowseHomeView(Context context, ImageLoader loader, Callback callback) {
        super(context);
        this.loader = loader;
        this.callback = callback;
        this.column = new LinearLayout(context);
        this.column.setOrientation(LinearLayout.VERTICAL);
        this.column.setPadding(dp(32), dp(16), dp(32), dp(32));
        addView(column);
    }

    public void render(HomeModel model) {
        // Everything is rebuilt on each render, so references from the previous render are cleared
        // first.
        column.removeAllViews();
        searchTile = null;
        firstCard = null;

        // This local shadows the field; both refer to the same new tile.
        TextView searchTile = new TextView(getContext());
        this.searchTile = searchTile;
        searchTile.setText("Search");
        searchTile.setTextColor(0xFFF4F4F2);
        searchTile.setTextSize(20);
        searchTile.setTypeface(Typeface.DEFAULT_BOLD);
        searchTile.setGravity(Gravity.CENTER);
        searchTile.setPadding(dp(16), dp(14), dp(16), dp(14));
        searchTile.setBackgroundColor(0xFF2A2A33);
        searchTile.setFocusable(true);
        searchTile.setFocusableInTouchMode(true);
        searchTile.setClickable(true);
        searchTile.setContentDescription("Search titles and shows");
        searchTile.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { callback.onSearch(); }
        });
        // Focus is shown by swapping the background to the accent colour and back again.
        searchTile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                v.setBackgroundColor(hasFocus ? 0xFFE2574C : 0xFF2A2A33);
            }
        });
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchParams.setMargins(0, 0, 0, dp(24));
        column.addView(searchTile, searchParams);

        for (HomeRows.Row row : model.rows) addRow(row);
        if (firstCard != null) {
            // The search tile's vertical hop goes into the first carousel.
            // Ids assigned here only because View.setNextFocusDownId needs
            // one.
            searchTile.setId(View.generateViewId());
            // Fresh ids are generated on every render, so the down hop always targets the current
            // first card.
            firstCard.setId(View.generateViewId());
            searchTile.setNextFocusDownId(firstCard.getId());
        }
    }

    /**
     * Once the window gains focus, focus the Home if nothing inside it holds
     * focus yet.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            View first = firstFocusable();
            // Focus is placed only when no descendant already holds it, so an existing selection
            // is not moved when the window regains focus.
            if (first != null && findFocus() == null) first.requestFocus();
        }
    }

    /** The first carousel card, or the search tile when there are no cards. */
    public View firstFocusable() {
        return firstCard != null ? firstCard : searchTile;
    }

    private void addRow(final HomeRows.Row row) {
        TextView heading = new TextView(getContext());
        heading.setText(row.title);
        heading.setTextColor(0xFFF4F4F2);
        heading.setTextSize(18);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        heading.setPadding(0, dp(8), 0, dp(8));
        column.addView(heading);

        LinearLayout strip = new LinearLayout(getContext());
        strip.setOrientation(LinearLayout.HORIZONTAL);
        // Clipping is turned off on both the strip and the scroll view below; if either one
        // clipped, drawing outside a card's bounds would be cut off.
        strip.setClipChildren(false);
        strip.setClipToPadding(false);
        // Padding around the cards so they can draw past their bounds
        // without being clipped.
        strip.setPadding(dp(12), dp(12), dp(12), dp(12));

        // Items come before show groups within a row, and the first card built in any row becomes
        // firstCard.
        for (final CatalogItem item : row.items) {
            PosterCardView card = posterCard();
            card.bind(item.title, item.posterPath, loader);
            card.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { callback.onItem(item); }
            });
            strip.addView(card, cardParams());
            if (firstCard == null) firstCard = card;
        }
        for (final ShowGroup show : row.shows) {
            PosterCardView card = posterCard();
            card.bind(show.showTitle, show.posterPath, loader);
            card.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { callback.onShow(show); }
            });
            strip.addView(card, cardParams());
            if (firstCard == null) firstCard = card;
        }
        // The See all card is appended last and is never recorded as firstCard.
        if (row.hasMore()) {
            PosterCardView card = posterCard();
            card.bindAction("See all \u2192");
            card.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { callback.onSeeAll(row); }
            });
            strip.addView(card, cardParams());
        }

        HorizontalScrollView scroll = new HorizontalScrollView(getContext());
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setClipChildren(false);
        scroll.setClipToPadding(false);
        scroll.addView(strip);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Negative margins offset the layout padding so edge cards still
        // align to the column.
        scrollParams.setMargins(-dp(12), 0, -dp(12), dp(12));
        column.addView(scroll, scrollParams);
    }

    private PosterCardView posterCard() {
        // Cards are 126x189 dp, a 2:3 ratio, the same size that cardParams gives them.
        return new PosterCardView(getContext(), dp(126), dp(189));
    }

    private LinearLayout.LayoutParams cardParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(126), dp(189));
        // 6 dp on each side leaves 12 dp between neighbouring cards.
        params.setMargins(dp(6), 0, dp(6), 0);
        return params;
    }

    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel in the same way as BrowseController.dp.
        return (int) (value * density + 0.5f);
    }
}
