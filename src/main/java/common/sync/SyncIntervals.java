/*
 * Sync delays in milliseconds as int; oneWeek is 604,800,000, within int range.
 */
package common.sync;

public class SyncIntervals {

    public static int twoHours = 2 * 60 * 60 * 1000;
    public static int fourHours = 4 * 60 * 60 * 1000;
    public static int eightHours = 8 * 60 * 60 * 1000;
    public static int oneWeek = 24 * 7 * 60 * 60 * 1000;

}
