/*
 * Keeps a stack of Locations whose bottom entry is always the shared HOME location. Screens push a
 * location when opened, back pops one, reset returns to HOME alone, and current reads the top.
 */
package org.telvenia.firetv.browse;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Screen-stack state for the in-app browser: which screen is showing and
 * where Back returns to.
 */
public final class BrowseNavigator {
    public enum Screen { HOME, GRID, DETAIL, SEARCH }

    /** A screen plus whatever it renders (a row id, or a card/show). */
    public static final class Location {
        public final Screen screen;
        /** Row id for GRID ("see all"); null otherwise. */
        public final String rowId;
        /** Card/show for DETAIL; null otherwise. */
        public final Object target;

        public Location(Screen screen, String rowId, Object target) {
            this.screen = screen;
            this.rowId = rowId;
            this.target = target;
        }
    }

    /**
     * A single immutable Location shared by the constructor and reset.
     */
    private static final Location HOME = new Location(Screen.HOME, null, null);

    private final Deque<Location> stack = new ArrayDeque<>();

    public BrowseNavigator() {
        stack.push(HOME);
    }

    /**
     * Every method holds the instance lock, so reads and changes of the stack from different
     * threads do not interleave.
     */
    public synchronized Location current() {
        return stack.peek();
    }

    public synchronized void push(Location location) {
        stack.push(location);
    }

    /**
     * Pop one level. Returns false when already at Home.
     */
    public synchronized boolean back() {
        // The bottom entry is never popped here, and reset pushes HOME right after clearing, so
        // current never returns null.
        if (stack.size() <= 1) return false;
        stack.pop();
        return true;
    }

    /** Reset to Home. */
    public synchronized void reset() {
        stack.clear();
        stack.push(HOME);
    }
}
