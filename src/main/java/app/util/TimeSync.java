/*
 * Corrects the device clock by the offset that calibrate records, which now adds to the device
 * time.
 */
package app.util;

/** The clock corrected to the server's time; calibrated once the caller gives that time. */
public class TimeSync {
    private static final TimeSync instance = new TimeSync();

    private volatile long offset;
    private volatile boolean calibrated;

    public static TimeSync getInstance() {
        return instance;
    }

    /** Takes the server's time, in milliseconds. */
    public void calibrate(long serverTimeMillis) {
        // Example: a server time of 5,000 with a device time of 4,000 gives an offset of 1,000; at
        // device time 4,500, now returns 5,500.
        offset = serverTimeMillis - System.currentTimeMillis();
        // Written after offset, so a thread that sees calibrated as true also sees the new offset.
        calibrated = true;
    }

    public boolean isCalibrated() {
        return calibrated;
    }

    /** The server's time now, in milliseconds. */
    public long now() {
        return System.currentTimeMillis() + offset;
    }
}
