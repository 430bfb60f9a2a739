/*
 * Builds a detail screen in a FrameLayout: a faded backdrop fills the view, and a bottom-aligned
 * content column is rebuilt on each showItem or showShow call. showItem shows title, meta line,
 * overview and one Play button that takes focus. showShow shows the title, an episode count,
 * season buttons when there are several seasons, and an episode list for the chosen season. Both
 * paths report the chosen CatalogItem through Callback.onPlay, and the busy flag from setBusy
 * suppresses clicks while a ticket is pending and relabels the view held in playButton.
 */
package org.telvenia.firetv.browse;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Details page for one catalog item or one TV show.
 *
 * <p>A dimmed full-bleed backdrop with the title, the year/cert/quality line,
 * the overview and a Play action that is focused on arrival. A TV show instead
 * gets season buttons (when there is more than one season) and a list of
 * episode buttons; choosing an episode plays it through the same
 * {@link Callback#onPlay} path.
 */
public final class DetailView extends FrameLayout {

    public interface Callback {
        void onPlay(CatalogItem item);
    }

    /** Background of the focused action. */
    private static final int ACCENT = 0xFFE2574C;
    /** Main text colour. */
    private static final int FG = 0xFFF4F4F2;
    /**
     * Secondary text colour, used by the meta line.
     */
    private static final int DIM = 0xFF9A9AA2;
    /**
     * Unfocused action background; action swaps it for ACCENT while focused.
     */
    private static final int BTN_BG = 0xFF2A2A33;

    private final ImageLoader loader;
    private final Callback callback;

    private final ImageView backdrop;
    private final LinearLayout content;

    public DetailView(Context context, ImageLoader loader, Callback callback) {
        super(context);
        this.loader = loader;
        this.callback = callback;

        backdrop = new ImageView(context);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Drawn at 35% opacity so the text over it stays readable.
        backdrop.setAlpha(0.35f);
        addView(backdrop, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(48), dp(32), dp(48), dp(32));
        // Content sits at the bottom of the frame over the backdrop and takes only the height it
        // needs.
        addView(content, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
    }

    /** Show the details for one selected TV show: a season/episode picker.
     *  Choosing an episode plays it through the same {@link Callback#onPlay}
     *  path a movie's Play uses. */
    public void showShow(final ShowGroup show) {
        content.removeAllViews();
        // Falls back to the poster when there is no backdrop.
        loadBackdrop(show.backdropPath != null ? show.backdropPath : show.posterPath);

        content.addView(title(show.showTitle));

        int n = show.episodes.size();
        // The count covers all seasons and goes in the quality slot, so the line is never null: 1
        // gives "1 episode", 12 gives "12 episodes".
        TextView meta = metaLine(null, null, n + (n == 1 ? " episode" : " episodes"));
        if (meta != null) content.addView(meta);

        // Episode list, re-rendered when a season is chosen. Declared before
        // the season buttons so their listeners can close over it.
        final LinearLayout episodes = new LinearLayout(getContext());
        episodes.setOrientation(LinearLayout.VERTICAL);

        // The first entry of this list is the season rendered initially.
        final List<Integer> seasons = show.seasons();
        if (seasons.size() > 1) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (final int season : seasons) {
                TextView b = action("Season " + season, null);
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Each season button rebuilds the shared episodes list in place rather
                        // than adding another list.
                        renderEpisodes(episodes, show.episodesOf(season));
                    }
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, dp(12), 0);
                row.addView(b, lp);
            }
            HorizontalScrollView scroller = new HorizontalScrollView(getContext());
            scroller.setHorizontalScrollBarEnabled(false);
            scroller.addView(row);
            content.addView(scroller);
        }

        // Requires at least one season, since the first entry is read unconditionally.
        renderEpisodes(episodes, show.episodesOf(seasons.get(0)));
        content.addView(episodes);

        // Focus the season strip when there is one, otherwise the first episode.
        View focusTarget = content.getChildAt(
                content.getChildCount() - (seasons.size() > 1 ? 2 : 1));
        // With a season strip the target is the second-to-last child, the HorizontalScrollView;
        // otherwise it is the last child, the episode list. Only a LinearLayout target with
        // children has its first child focused; any other target is asked for focus itself.
        if (focusTarget instanceof LinearLayout) {
            LinearLayout group = (LinearLayout) focusTarget;
            if (group.getChildCount() > 0) {
                group.getChildAt(0).requestFocus();
                return;
            }
        }
        if (focusTarget != null) focusTarget.requestFocus();
    }

    /** Replace the episode list with one season's rows. Each episode is a
     *  full-width button that plays itself in one press. */
    private void renderEpisodes(LinearLayout strip, List<CatalogItem> episodes) {
        strip.removeAllViews();
        for (final CatalogItem ep : episodes) {
            // Missing (-1) or zero numbers display as 1, so season -1 with episode 3 shows as "S1
            // E3 — title".
            String label = "S" + Math.max(ep.season, 1) + " E" + Math.max(ep.episode, 1)
                    + " — " + ep.title;
            TextView b = action(label, new View.OnClickListener() {
                // busy is read at click time, so a press while a ticket is pending does nothing.
                // The pressed episode becomes playButton, so setBusy relabels it.
                public void onClick(View v) {
                    if (!busy) { playButton = (TextView) v; callback.onPlay(ep); }
                }
            });
            b.setGravity(Gravity.START);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, dp(4), 0, 0);
            strip.addView(b, lp);
        }
        // The first episode button is kept only while playButton is unset; pressing an episode
        // points it at that episode.
        if (playButton == null && strip.getChildCount() > 0) {
            playButton = (TextView) strip.getChildAt(0);
        }
    }

    /** True while a play ticket is in flight, blocking a second submission. */
    private boolean busy;

    /** Reflect ticket-fetch state in the play button. */
    public void setBusy(boolean busy) {
        // Only the label changes here; the click listeners check the flag themselves.
        this.busy = busy;
        if (playButton != null) {
            // Leaving the busy state restores the button's own label, kept in its tag.
            playButton.setText(busy ? "Starting…" : (CharSequence) playButton.getTag());
        }
    }

    private TextView playButton;

    public void showItem(final CatalogItem item) {
        content.removeAllViews();
        loadBackdrop(item.backdropPath != null ? item.backdropPath : item.posterPath);

        content.addView(title(item.title));

        TextView meta = metaLine(item.year, item.cert, item.quality);
        if (meta != null) content.addView(meta);

        if (item.overview != null) content.addView(overview(item.overview));

        // Replaces any earlier playButton, so setBusy relabels this screen's button.
        playButton = action("▶ Play", new View.OnClickListener() {
            public void onClick(View v) { if (!busy) callback.onPlay(item); }
        });
        content.addView(playButton);
        // Focus lands on Play so a single remote press starts playback.
        playButton.requestFocus();
    }

    private void loadBackdrop(String path) {
        // Cleared first so the previous backdrop does not linger while the new image loads.
        backdrop.setImageDrawable(null);
        // Requested at full screen size in pixels.
        loader.load(path, backdrop, getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels);
    }

    private TextView title(String text) {
        TextView t = new TextView(getContext());
        t.setText(text);
        t.setTextColor(FG);
        t.setTextSize(30f);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, 0, 0, dp(8));
        return t;
    }

    private TextView metaLine(String year, String cert, String quality) {
        List<String> parts = new ArrayList<>();
        if (year != null) parts.add(year);
        if (cert != null) parts.add(cert);
        if (quality != null) parts.add(quality);
        // Returns null when every part is absent; callers then add no meta line.
        if (parts.isEmpty()) return null;
        StringBuilder sb = new StringBuilder(parts.get(0));
        // Parts are joined with a spaced dot: year 2019 and quality 4K give "2019  ·  4K".
        for (int i = 1; i < parts.size(); i++) sb.append("  ·  ").append(parts.get(i));

        TextView t = new TextView(getContext());
        t.setText(sb.toString());
        t.setTextColor(DIM);
        t.setTextSize(16f);
        t.setPadding(0, 0, 0, dp(8));
        return t;
    }

    private TextView overview(String text) {
        TextView t = new TextView(getContext());
        t.setText(text);
        t.setTextColor(FG);
        t.setTextSize(16f);
        // Long overviews are cut at four lines to keep the column short.
        t.setMaxLines(4);
        t.setPadding(0, 0, 0, dp(16));
        return t;
    }

    private TextView action(String text, View.OnClickListener listener) {
        TextView b = new TextView(getContext());
        b.setText(text);
        b.setTag(text);
        b.setTextColor(FG);
        b.setTextSize(18f);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(20), dp(10), dp(20), dp(10));
        b.setBackgroundColor(BTN_BG);
        b.setFocusable(true);
        // Also focusable in touch mode, so the button can hold focus and show the ACCENT
        // highlight.
        b.setFocusableInTouchMode(true);
        b.setClickable(true);
        if (listener != null) b.setOnClickListener(listener);
        // Highlight the focused action.
        b.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.setBackgroundColor(hasFocus ? ACCENT : BTN_BG);
            }
        });
        return b;
    }

    private int dp(int v) {
        // Same dp-to-pixel rounding as the grid: value times density, plus 0.5, truncated.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
