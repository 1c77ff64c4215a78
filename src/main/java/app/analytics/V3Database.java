/*
 * Opens the older V3 event file with EventDatabase's table and methods under its own name;
 * hasV3Database and deleteV3Data find that file through DATABASE_NAME.
 */
package app.analytics;

import android.content.Context;

/** The older V3 store, in its own file, whose events the V3 timer sends once. */
public class V3Database extends EventDatabase {
    static final String DATABASE_NAME = "events_v3.db";

    private V3Database(Context context) {
        super(context, DATABASE_NAME);
    }

    public static V3Database open(Context context) {
        return new V3Database(context);
    }

    /** Takes the stored events out as one string; empty when there are none. */
    public String readData() {
        return getEventDatas();
    }
}
