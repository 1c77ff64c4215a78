/*
 * Checks EventUploader's behaviour against a local collector that records each post as its path, a
 * space and its body. setUp clears the uploader's statics by reflection and restores a known
 * configuration with empty rules. Tests wait on the uploader's own executor and idle flag rather
 * than on fixed sleeps. They move the main looper's clock when a send or clean waits one second.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import app.core.AppConfig;
import app.core.EventData;
import app.core.RulesRegistry;
import app.util.HashUtil;
import app.util.PreferenceStore;
import app.util.TimeSync;

import collector.CollectorServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventUploaderTest {
    /**
     * Its last six characters, "123456", form the id prefix in every V5 post.
     */
    private static final String APP_ID = "app-abcdef123456";
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final PreferenceStore preferences = PreferenceStore.getInstance();
    private CollectorServer collector;
    private EventUploader uploader;
    private RulesRegistry rules;
    /**
     * Running count of addEvent and addUser calls, which awaitSaves compares with the executor's
     * finished tasks.
     */
    private int saves;

    @Before
    public void setUp() throws Exception {
        // EventUploader keeps its state in statics, which outlive a test.
        for (String name : new String[]{"instance", "eventStore", "v3Store"}) {
            set(EventUploader.class, null, name, null);
        }
        set(EventUploader.class, null, "started", false);
        set(EventUploader.class, null, "v5Idle", true);
        set(EventUploader.class, null, "v3Idle", true);

        collector = new CollectorServer(0);
        AppConfig config = AppConfig.get();
        config.context = context;
        config.appId = APP_ID;
        config.appChannel = "play";
        config.serverUrl = collector.url();
        // High enough that no test's adds reach it unless that test lowers it.
        AppConfig.sendThreshold = 100;
        AppConfig.sendInterval = 1;
        AppConfig.retention = 7 * DAY;
        AppConfig.defaultRetention = 0;
        rules = RulesRegistry.get(APP_ID);
        rules.fid = "fid-1";
        // The registry keeps one rules object per app id for the whole run, so rules set by
        // earlier tests must be cleared.
        rules.passRules.clear();
        rules.filterRules.clear();
        // Sends need a calibrated clock; using the device time gives an offset near zero.
        TimeSync.getInstance().calibrate(System.currentTimeMillis());
        uploader = EventUploader.getInstance();
    }

    @After
    public void stopCollector() {
        collector.stop();
    }

    /**
     * Writes a field by reflection, private ones included; a null target means a static field.
     */
    private static void set(Class<?> type, Object target, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object get(Class<?> type, Object target, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls every 20 ms and fails the test once 15 seconds pass with the condition still false.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private void add(String name, Map<String, Object> props) throws InterruptedException {
        EventData event = new EventData();
        event.appKey = APP_ID;
        event.name = name;
        event.props.putAll(props);
        event.time = TimeSync.getInstance().now();
        uploader.addEvent(event);
        // Each add submits one save to the uploader's executor, so waiting for that many finished
        // tasks means this event is stored before the test goes on.
        awaitSaves(++saves);
    }

    private void awaitSaves(long count) throws InterruptedException {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) get(EventUploader.class, uploader, "executor");
        await(() -> executor.getCompletedTaskCount() >= count);
    }

    private void awaitPosts(int count) throws InterruptedException {
        await(() -> collector.received.size() >= count);
        // Also waits for v5Idle, so the next step sees the uploader back at idle rather than in
        // the middle of a send.
        await(() -> (Boolean) get(EventUploader.class, null, "v5Idle"));
    }

    private void sendNow() {
        set(EventUploader.class, uploader, "lastSendTime", 0L);
        // With lastSendTime cleared just above, the two-second gap can't block this FLUSH.
        uploader.sendData(EventUploader.FLUSH);
    }

    /** Robolectric's clock, which the uploader's delayed tasks follow, moves only when told. */
    private static void passOneSecond() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private long storedEvents() {
        return EventDatabase.open(context).getEventCount();
    }

    @Test
    public void initSendsTheV3DataUntilAcknowledgedThenDeletesItsFile() throws Exception {
        V3Database v3 = V3Database.open(context);
        v3.saveEvent("event", new JSONObject().put("name", "old"));
        v3.close();
        // The first V3 post fails, so the batch must be cached and retried.
        collector.status = 500;

        uploader.init(context);
        await(() -> collector.received.size() == 1);
        String events = "[{\"name\":\"old\"}]";
        // The V3 body is a number, "#", the MD5 hex of the array text, "#", and then the array
        // text itself.
        String content = HashUtil.hash(events) + "#" + events;
        assertTrue(collector.received.get(0).matches("/V3DATA/" + APP_ID + " \\d+#" + Pattern.quote(content)));
        // While the batch is unacknowledged, the hash#events text waits under data_cache.
        assertEquals(content, preferences.getString("data_cache"));

        collector.status = 200;
        // Once a 200 arrives, the uploader deletes the V3 file; the second post resent the same
        // content, and the cache entry is gone.
        await(() -> !EventDatabase.open(context).hasV3Database(context));
        assertEquals(2, collector.received.size());
        assertTrue(collector.received.get(1).endsWith("#" + content));
        assertNull(preferences.getString("data_cache"));
    }

    @Test
    public void passAndFilterRulesDecideWhichEventsAreSaved() throws Exception {
        uploader.init(context);
        // Country must be US or CA when it is present; the empty list for store lets any value in.
        rules.passRules.put("country", List.of("US", "CA"));
        rules.passRules.put("store", List.of());
        // Filter values are compared as text: the integer 0 in "filtered-prop" matches "0" and
        // drops that event, and "name" filters on the event's own name, dropping "debug".
        rules.filterRules.put("level", List.of("0"));
        rules.filterRules.put("name", List.of("debug"));

        add("in-list", Map.of("country", "US"));
        // FR is not on the country list, so this event is dropped.
        add("out-of-list", Map.of("country", "FR"));
        add("field-absent", Map.of());
        add("empty-list", Map.of("store", "any"));
        add("filtered-prop", Map.of("level", 0));
        add("debug", Map.of());
        EventData user = new EventData();
        user.appKey = APP_ID;
        user.name = "user";
        uploader.addUser(user);
        awaitSaves(++saves);

        // getEventDatas drains the table, and each saved record keeps the "type" and "name" that
        // EventJsonBuilder wrote.
        JSONArray saved = new JSONArray(EventDatabase.open(context).getEventDatas());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < saved.length(); i++) {
            names.add(saved.getJSONObject(i).getString("type") + ":" + saved.getJSONObject(i).getString("name"));
        }
        names.sort(null);
        assertEquals(List.of("event:empty-list", "event:field-absent", "event:in-list", "user:user"), names);
    }

    @Test
    public void reachingTheThresholdSends() throws Exception {
        uploader.init(context);
        AppConfig.sendThreshold = 2;
        add("first", Map.of());
        // One stored event is below the threshold of 2, so nothing is posted yet.
        assertTrue(collector.received.isEmpty());

        add("second", Map.of());
        awaitPosts(1);
        // Both events travel in the same post.
        assertTrue(collector.received.get(0).contains("\"first\""));
        assertTrue(collector.received.get(0).contains("\"second\""));
    }

    @Test
    public void v5SendRetriesTheSameBatchUntilAcknowledged() throws Exception {
        uploader.init(context);
        // Body: the id prefix, a number, then attempt count::last acknowledged hash::this batch's
        // hash, then the batch.
        Pattern post = Pattern.compile("/V5DATA/" + APP_ID + " 123456#play#\\d+#(\\d+)::(\\w+)::(\\w+)#(.*)");
        add("first", Map.of());

        collector.status = 500;
        uploader.flushData();
        passOneSecond();
        awaitPosts(1);
        Matcher first = post.matcher(collector.received.get(0));
        assertTrue(first.matches());
        assertEquals("1", first.group(1));
        // UNKNOWN stands where no batch has been acknowledged yet.
        assertEquals("UNKNOWN", first.group(2));
        String hash = first.group(3);
        assertEquals(HashUtil.hash(first.group(4)), hash);
        // After the failed first attempt, the stored count is already 2, the number the next try
        // will carry.
        assertEquals(2, preferences.getInt("__requestsum_yf", 0));

        // The success callback turns away codes over 300, and takes 300 itself.
        for (int status : new int[]{301, 300}) {
            collector.status = status;
            sendNow();
            awaitPosts(collector.received.size() + 1);
        }
        // Each retry resends the same batch and hash with the count one higher: 2 for the 301 and
        // 3 for the 300.
        assertTrue(collector.received.get(1).endsWith("#2::UNKNOWN::" + hash + "#" + first.group(4)));
        assertTrue(collector.received.get(2).endsWith("#3::UNKNOWN::" + hash + "#" + first.group(4)));
        assertNull(preferences.getString("data_cache_yf"));
        // Acknowledgement clears the cached batch, resets the count to 0 and records the batch's
        // hash as the last success.
        assertEquals(0, preferences.getInt("__requestsum_yf", -1));
        assertEquals(hash, preferences.getString("__sucessMd_yf"));

        add("second", Map.of());
        sendNow();
        awaitPosts(4);
        Matcher next = post.matcher(collector.received.get(3));
        assertTrue(next.matches());
        // A new batch starts again at count 1 and names the previous batch's hash as the last
        // acknowledged one.
        assertEquals("1", next.group(1));
        assertEquals(hash, next.group(2));
        assertTrue(next.group(4).contains("\"second\""));
    }

    @Test
    public void aRetriedBatchAlreadyAcknowledgedIsDroppedUnsent() {
        // The cached batch's hash "abc" equals the recorded success hash, so the batch counts as
        // already delivered.
        preferences.putString("data_cache_yf", "abc#[{\"name\":\"sent\"}]");
        preferences.putString("__sucessMd_yf", "abc");
        preferences.putInt("__requestsum_yf", 1);

        // init is never called here, and the checks follow at once with no wait.
        sendNow();

        assertNull(preferences.getString("data_cache_yf"));
        assertTrue(collector.received.isEmpty());
    }

    @Test
    public void nothingIsSentWithoutFidOrCalibratedClockOrNetworkOrWithinTwoSeconds() throws Exception {
        uploader.init(context);
        add("waiting", Map.of());

        // The text "null" blocks sending just as an absent fid does.
        rules.fid = "null";
        sendNow();
        assertEquals(1, storedEvents());

        rules.fid = "fid-1";
        uploader.sendData(EventUploader.TIME_GAP); // within two seconds of the last call
        assertEquals(1, storedEvents());

        set(TimeSync.class, TimeSync.getInstance(), "calibrated", false);
        // With only the calibrated flag cleared, the clock counts as uncalibrated for this call.
        sendNow();
        assertEquals(1, storedEvents());

        TimeSync.getInstance().calibrate(System.currentTimeMillis());
        // With no active network, NetworkMonitor reports false.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        sendNow();
        // After all four blocked attempts, the one event is still stored and nothing was posted.
        assertEquals(1, storedEvents());
        assertTrue(collector.received.isEmpty());
    }

    @Test
    public void cleanDataDeletesEventsOlderThanTheRetention() throws Exception {
        uploader.init(context);
        // The stored time comes from TimeSync, so an offset of minus ten days saves "old" ten days
        // in the past, beyond the seven-day retention.
        TimeSync.getInstance().calibrate(System.currentTimeMillis() - 10 * DAY);
        add("old", Map.of());
        TimeSync.getInstance().calibrate(System.currentTimeMillis());
        add("new", Map.of());

        uploader.cleanData();
        passOneSecond();
        await(() -> storedEvents() == 1);

        // A non-zero defaultRetention wins over retention.
        AppConfig.defaultRetention = 1;
        // Sleeping 5 ms makes "new" older than the 1 ms retention.
        Thread.sleep(5);
        uploader.cleanData();
        passOneSecond();
        await(() -> storedEvents() == 0);
    }

    @Test
    public void idPrefixIsTheLastSixCharactersOfTheAppIdAndTheChannel() {
        // APP_ID ends in "123456", and the channel "play" follows it, each part ending in "#".
        assertEquals("123456#play#", uploader.getIdPrefix());

        AppConfig.get().appId = "abcdef";
        // An app id of exactly six characters gives an empty prefix.
        assertEquals("", uploader.getIdPrefix());
    }
}
