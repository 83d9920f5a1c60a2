package albezo;

/**
 * The game's clock and the move table that every fighter shares.
 */
public final class Timer {
    /** Full health; the HUD draws one pixel per 5 points, so a bar is 60 pixels long. */
    public static final int maxHealth = 300;
    /** Power of one gauge cell; five cells make a full gauge. */
    public static final int powerPerLevel = 12;
    /**
     * One row per move, in the order of the help page's list (see /moves.txt for the columns).
     */
    public static int[][] data;

    public static long now() {
        return System.currentTimeMillis();
    }

    public static boolean isPaused() {
        // now() keeps running while paused, so callers check this rather than the clock.
        return GameEngine.paused;
    }

    public static void loadData() {
        // data stays null until this runs; rows are looked up by move number.
        data = LoadingScreen.loadTable("/moves.txt");
    }
}
