/*
 * Drives the signed-in catalog UI. loadCatalog fetches on a single worker thread, applyModel
 * stores the result, and render picks the screen for the navigator's top location and swaps it
 * into the container. Screen callbacks push locations onto the navigator and re-render, and the
 * detail screen's play action runs requestPlay, whose ticket or failure reaches the Listener.
 * Worker tasks never touch the mutable fields directly; they post runnables to the main handler to
 * do so. Catalog posts are gated by loadId and play posts by generation, so hiding the surface
 * drops play outcomes but not catalog results.
 */
package org.telvenia.firetv.browse;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.telvenia.firetv.Diag;
import org.telvenia.firetv.net.HttpTransport;
import org.telvenia.firetv.net.PolicyViolation;
import org.telvenia.firetv.net.RedirectPolicy;
import org.telvenia.firetv.state.PollEngine;
import org.telvenia.firetv.state.PollStateMachine;

/**
 * Owns the signed-in browse surface — catalog load + cache, the Home /
 * grid / detail / search screens, and play — all hosted in one
 * {@code FrameLayout} returned by {@link #view()}.
 *
 * Network work runs on {@code executor}, UI mutation is posted back to the
 * main handler, and the {@code generation} / {@code loadId} counters drop
 * results that arrive after the surface was hidden or a newer load started.
 */
public final class BrowseController {

    /** Play/session outcomes reported to the shell. */
    public interface Listener {
        /** A command to start playback. */
        void onPlay(PollStateMachine.Command command);

        /** The device is not paired. */
        void onNotPaired();

        /** Authentication failed with the given status. */
        void onAuthFailed(int status);
    }

    /**
     * Category passed to Diag when a catalog fetch fails.
     */
    private static final String TAG = "FireTvBrowse";

    private final Context context;
    private final Handler main;
    /**
     * There is a single worker thread, so tasks never overlap and a play request waits behind a
     * catalog load that is still running.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final CatalogClient catalogClient;
    private final BrowsePlayClient playClient;
    private final CatalogStore store;
    private final PollEngine.CredentialsGateway credentials;
    private final Listener listener;

    private final FrameLayout container;
    private final ImageLoader images;
    private final BrowseNavigator nav = new BrowseNavigator();

    /**
     * Bumped by onHidden and destroy. requestPlay captures it, and postIfCurrent drops any play
     * outcome posted under an older value.
     */
    private int generation;
    /**
     * Bumped by each loadCatalog call. postLoad discards any result whose captured id no longer
     * matches.
     */
    private int loadId;
    /**
     * True from loadCatalog until the network result or failure is applied. While it is set, show
     * and the retry click do not start another load.
     */
    private boolean loading;
    /**
     * Blocks repeat play requests until playDone clears it on the main thread.
     */
    private boolean playInFlight;

    /**
     * Null until the first cached or fetched catalog is applied. While it is null, render shows a
     * loading status for both Home and the grid.
     */
    private HomeModel model;
    /**
     * The full "recent" row of the current model, and the only list that search filters.
     */
    private List<CatalogItem> allItems;
    /**
     * Reset by each applyModel, so the next Home render rebuilds the rows once rather than on
     * every return to Home.
     */
    private boolean modelRendered;

    private BrowseHomeView homeView;
    private CardGridView gridView;
    private DetailView detailView;
    private SearchView searchView;
    private TextView statusText;

    public BrowseController(
        Context context,
        HttpTransport transport,
        String apiOrigin,
        RedirectPolicy apiPolicy,
        RedirectPolicy imagePolicy,
        PollEngine.CredentialsGateway credentials,
        Handler main,
        Listener listener
    ) throws PolicyViolation {
        this.context = context;
        this.main = main;
        this.catalogClient = new CatalogClient(transport, apiPolicy, apiOrigin);
        this.playClient = new BrowsePlayClient(transport, apiPolicy, apiOrigin);
        // The cache lives at the "catalog" path under the app's private files directory.
        this.store = new CatalogStore(new File(context.getFilesDir(), "catalog"));
        this.credentials = credentials;
        this.listener = listener;
        this.images = new ImageLoader(transport, imagePolicy, main);
        this.container = new FrameLayout(context);
        this.container.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public FrameLayout view() {
        return container;
    }

    // ---- lifecycle -------------------------------------------------------

    /** The browse surface became visible: load the catalog if needed. */
    public void show() {
        // A load starts only when there is no model yet and none is running. render then shows
        // either the model or the loading status.
        if (model == null && !loading) loadCatalog();
        render();
    }

    /** The signed-in screen was hidden: drop pending results and images. */
    public void onHidden() {
        // Invalidates in-flight play outcomes. Catalog posts are gated by loadId instead, so they
        // still apply after a hide.
        generation++;
        images.cancelPending();
    }

    /** Back navigation inside the catalog. False only at the Home root. */
    public boolean onBackPressed() {
        // At the Home root nothing is popped and nothing is re-rendered; the method just returns
        // false.
        if (!nav.back()) return false;
        render();
        return true;
    }

    public void destroy() {
        // Bumping generation first makes play outcomes already queued on the main handler be
        // ignored. shutdownNow then interrupts the worker and drops any queued tasks.
        generation++;
        executor.shutdownNow();
        images.destroy();
    }

    // ---- catalog load ----------------------------------------------------

    private void loadCatalog() {
        // Set before the task is queued, so a second show or retry cannot start an overlapping
        // load.
        loading = true;
        final int id = ++loadId;
        executor.execute(new Runnable() {
            @Override public void run() {
                // Render the cached catalog immediately, then revalidate
                // with the stored ETag. An unparsable cache is fetched
                // without an ETag.
                CatalogStore.Cached cached = store.load();
                String etag = null;
                // A cache hit is parsed on the worker and posted before the network call, so Home
                // can appear without waiting for the fetch.
                if (cached != null) {
                    etag = cached.etag;
                    try {
                        final HomeModel cachedModel =
                            HomeRows.build(Catalog.parse(cached.body).items);
                        postLoad(id, new Runnable() {
                            @Override public void run() { applyModel(cachedModel); }
                        });
                    } catch (JSONException ignored) {
                        // Without an ETag the reply cannot be not-modified, which would leave no
                        // parsable body to render.
                        etag = null;
                    }
                }
                final CatalogClient.FetchResult result;
                try {
                    result = catalogClient.fetch(etag);
                } catch (Exception e) {
                    // Only the exception's class name is logged.
                    Diag.i(TAG, "catalog fetch failed: " + e.getClass().getName());
                    postLoad(id, new Runnable() {
                        @Override public void run() {
                            loading = false;
                            // The main handler runs posts in order. If the cache parsed, its
                            // applyModel has already run by now, so the error message is
                            // suppressed and the cached catalog stays visible.
                            if (model == null) {
                                showStatus("Couldn't load the catalog.\n"
                                        + "Check the connection and press SELECT to retry.", true);
                            }
                        }
                    });
                    return;
                }
                // On a not-modified reply body is null, so the cached model stays and only loading
                // is cleared.
                final String body = result.notModified ? null : result.body;
                postLoad(id, new Runnable() {
                    @Override public void run() {
                        loading = false;
                        // The model is replaced only when there is a new body and it parsed into a
                        // catalog. Otherwise the screen keeps whatever model it has.
                        if (body != null && result.catalog != null) {
                            applyModel(HomeRows.build(result.catalog.items));
                        }
                    }
                });
                // Saved on the worker after the post, and only for a fresh body, so a not-modified
                // reply leaves the stored ETag and body untouched.
                if (body != null) store.save(body, result.etag);
            }
        });
    }

    private void applyModel(HomeModel fresh) {
        model = fresh;
        allItems = fresh.fullRow(HomeRows.ROW_RECENT);
        // Clearing this flag makes the next Home render rebuild its rows from the new model.
        // render is called immediately so the visible screen updates too, except Search, whose
        // render would wipe what the viewer is typing.
        modelRendered = false;
        if (nav.current().screen != BrowseNavigator.Screen.SEARCH) render();
    }

    // ---- rendering -------------------------------------------------------

    private void render() {
        // Each render builds or reselects only the screen for the navigator's top location.
        BrowseNavigator.Location loc = nav.current();
        switch (loc.screen) {
            case HOME:
                if (model == null) {
                    showStatus("Loading catalog\u2026", false);
                    return;
                }
                // Each screen view is created on its first visit and reused afterwards.
                if (homeView == null) homeView = new BrowseHomeView(context, images, homeCallback());
                if (!modelRendered) {
                    homeView.render(model);
                    modelRendered = true;
                }
                swapTo(homeView);
                focus(homeView.firstFocusable());
                break;
            case GRID:
                if (model == null) {
                    showStatus("Loading catalog\u2026", false);
                    return;
                }
                if (gridView == null) gridView = new CardGridView(context, images, gridCallback());
                // The row id "shows" renders show groups rather than items, so this grid is filled
                // from model.shows.
                if (HomeRows.ROW_SHOWS.equals(loc.rowId)) {
                    gridView.render("TV Shows", null, model.shows);
                } else {
                    // Any other row id renders that row's full item list, titled through
                    // gridTitle.
                    List<CatalogItem> items = model.fullRow(loc.rowId);
                    gridView.render(gridTitle(loc.rowId), items, null);
                }
                swapTo(gridView);
                focus(gridView.firstFocusable());
                break;
            case DETAIL:
                if (detailView == null) detailView = new DetailView(context, images, detailCallback());
                // A target of any other type leaves the detail view showing its previous content.
                if (loc.target instanceof ShowGroup) {
                    detailView.showShow((ShowGroup) loc.target);
                } else if (loc.target instanceof CatalogItem) {
                    detailView.showItem((CatalogItem) loc.target);
                }
                swapTo(detailView);
                break;
            case SEARCH:
                if (searchView == null) searchView = new SearchView(context, images, searchCallback());
                swapTo(searchView);
                // Every visit to Search resets the query and results before focusing the field.
                searchView.render("", null);
                searchView.focusField();
                break;
        }
    }

    private String gridTitle(String rowId) {
        // A linear scan of the Home rows. A row id that matches none of them gets the title "All
        // titles".
        for (HomeRows.Row row : model.rows) {
            if (row.id.equals(rowId)) return row.title;
        }
        return "All titles";
    }

    // ---- view plumbing ---------------------------------------------------

    private void swapTo(View screen) {
        // The swap is skipped when the screen is already the only child, so re-rendering the
        // current screen does not detach and reattach it.
        if (container.getChildCount() == 1 && container.getChildAt(0) == screen) return;
        container.removeAllViews();
        container.addView(screen);
    }

    private void focus(final View target) {
        if (target == null) return;
        // Posted to the target's message queue, so focus is requested only after the swap has
        // attached the view.
        target.post(new Runnable() {
            @Override public void run() { target.requestFocus(); }
        });
    }

    private void showStatus(String text, boolean actionable) {
        // The status view is built once and reused for every message.
        if (statusText == null) {
            statusText = new TextView(context);
            statusText.setTextColor(0xFFF4F4F2);
            statusText.setTextSize(20);
            statusText.setGravity(Gravity.CENTER);
            statusText.setPadding(dp(48), dp(24), dp(48), dp(24));
        }
        statusText.setText(text);
        statusText.setFocusable(actionable);
        statusText.setClickable(actionable);
        // Only the retry variant is focusable and clickable; the loading message stays passive.
        if (actionable) {
            statusText.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // SELECT is ignored while a load is running, so repeated presses queue no
                    // extra loads.
                    if (!loading) {
                        showStatus("Loading catalog\u2026", false);
                        loadCatalog();
                    }
                }
            });
            // The focus request is posted, so it runs after the swapTo below has attached the
            // status view.
            focus(statusText);
        }
        swapTo(statusText);
    }

    // ---- callbacks -------------------------------------------------------

    private BrowseHomeView.Callback homeCallback() {
        // The home, grid and search callbacks share one rule: an item or show opens DETAIL by
        // pushing a location and re-rendering.
        return new BrowseHomeView.Callback() {
            @Override public void onItem(CatalogItem item) { openItem(item); }
            @Override public void onShow(ShowGroup group) {
                nav.push(new BrowseNavigator.Location(BrowseNavigator.Screen.DETAIL, null, group));
                render();
            }
            @Override public void onSeeAll(HomeRows.Row row) {
                // See all opens the grid for that row's id, which render resolves through fullRow,
                // or through model.shows when the id is "shows".
                nav.push(new BrowseNavigator.Location(BrowseNavigator.Screen.GRID, row.id, null));
                render();
            }
            @Override public void onSearch() {
                nav.push(new BrowseNavigator.Location(BrowseNavigator.Screen.SEARCH, null, null));
                render();
            }
        };
    }

    private CardGridView.Callback gridCallback() {
        return new CardGridView.Callback() {
            @Override public void onItem(CatalogItem item) { openItem(item); }
            @Override public void onShow(ShowGroup group) {
                nav.push(new BrowseNavigator.Location(BrowseNavigator.Screen.DETAIL, null, group));
                render();
            }
        };
    }

    private DetailView.Callback detailCallback() {
        return new DetailView.Callback() {
            @Override public void onPlay(CatalogItem item) { requestPlay(item); }
        };
    }

    private SearchView.Callback searchCallback() {
        return new SearchView.Callback() {
            @Override public void onQuery(String query) {
                // Queries that arrive before the catalog has loaded are ignored.
                if (allItems == null || searchView == null) return;
                // Each query filters allItems afresh rather than narrowing the previous result.
                searchView.render(query, SearchQuery.filter(allItems, query));
            }
            @Override public void onItem(CatalogItem item) { openItem(item); }
            @Override public void onShow(ShowGroup group) {
                nav.push(new BrowseNavigator.Location(BrowseNavigator.Screen.DETAIL, null, group));
                render();
            }
        };
    }

    /**
     * Pushes on top of the current location, so Back returns to the screen the item was opened
     * from.
     */
    private void openItem(CatalogItem item) {
        nav.push(new BrowseNavigator.Location(BrowseNavigator.Screen.DETAIL, null, item));
        render();
    }

    // ---- play ------------------------------------------------------------

    private enum FailureRoute {
        /**
         * AUTH and NOT_PAIRED are passed to the listener; MESSAGE shows a toast with the given
         * text.
         */
        AUTH,
        NOT_PAIRED,
        MESSAGE,
    }

    private void requestPlay(final CatalogItem item) {
        // Presses are ignored while a request is outstanding. The flag and the busy state are
        // cleared only by playDone.
        if (playInFlight) return;
        playInFlight = true;
        if (detailView != null) detailView.setBusy(true);
        // Captured before queuing, so a result that lands after a hide or destroy is dropped.
        final int gen = generation;
        executor.execute(new Runnable() {
            @Override public void run() {
                PollEngine.StoredCredentials creds = credentials.load();
                // With no stored credentials the device is reported as not paired with status 0.
                // This return happens before the try, so postPlayDone has to be called explicitly
                // here.
                if (creds == null) {
                    fail(gen, FailureRoute.NOT_PAIRED, 0, null);
                    postPlayDone();
                    return;
                }
                try {
                    final BrowsePlayClient.Ticket ticket =
                        playClient.play(creds.secret, item.id, 0L);
                    postIfCurrent(gen, new Runnable() {
                        @Override public void run() {
                            listener.onPlay(new PollStateMachine.Command(
                                0L, ticket.url, ticket.title, ticket.positionSeconds));
                        }
                    });
                } catch (final BrowsePlayClient.PlayException e) {
                    // Each server failure class maps to a route. Auth and pairing failures go to
                    // the listener with the status; a subscription failure or anything else
                    // becomes a toast.
                    switch (e.failure) {
                        case AUTH:
                            fail(gen, FailureRoute.AUTH, e.status, null);
                            break;
                        case NOT_PAIRED:
                            fail(gen, FailureRoute.NOT_PAIRED, e.status, null);
                            break;
                        case SUBSCRIPTION:
                            fail(gen, FailureRoute.MESSAGE, e.status,
                                "Subscription required \u2014 upgrade at streamhost.example");
                            break;
                        default:
                            fail(gen, FailureRoute.MESSAGE, e.status,
                                "Couldn't start playback \u2014 try again.");
                            break;
                    }
                } catch (PolicyViolation e) {
                    // Policy and network errors carry no HTTP status, so 0 is passed.
                    fail(gen, FailureRoute.MESSAGE, 0, "Playback blocked by security policy.");
                } catch (IOException e) {
                    fail(gen, FailureRoute.MESSAGE, 0,
                        "Network unavailable \u2014 check the connection.");
                } finally {
                    // Runs after success or any failure, so the detail view leaves its busy state
                    // even when the outcome itself was dropped because generation moved on.
                    postPlayDone();
                }
            }
        });
    }

    /**
     * Called on the worker but only posts. The route is acted on in the main thread if the
     * generation still matches, and message is used only for MESSAGE.
     */
    private void fail(final int gen, final FailureRoute route, final int status, final String message) {
        postIfCurrent(gen, new Runnable() {
            @Override public void run() {
                switch (route) {
                    case AUTH: listener.onAuthFailed(status); break;
                    case NOT_PAIRED: listener.onNotPaired(); break;
                    default: toast(message); break;
                }
            }
        });
    }

    /**
     * Not gated by generation, so the in-flight flag resets even if the surface was hidden in the
     * meantime.
     */
    private void playDone() {
        playInFlight = false;
        if (detailView != null) detailView.setBusy(false);
    }

    private void toast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    // ---- posting helpers -------------------------------------------------

    /** Applies only if the browse session is still current when it lands. */
    private void postIfCurrent(final int gen, final Runnable action) {
        // The comparison happens when the post runs, not when it is queued, so a hide in between
        // still drops the action.
        main.post(new Runnable() {
            @Override public void run() {
                if (gen == generation) action.run();
            }
        });
    }

    /** Applies a catalog-load result only if no newer load has started. */
    private void postLoad(final int id, final Runnable action) {
        main.post(new Runnable() {
            @Override public void run() {
                // Checked at delivery time against the latest loadId.
                if (id == loadId) action.run();
            }
        });
    }

    private void postPlayDone() {
        main.post(new Runnable() {
            @Override public void run() { playDone(); }
        });
    }

    private int dp(int value) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 12 dp at
        // density 1.33 is 15.96, which gives 16.
        return (int) (value * density + 0.5f);
    }
}
