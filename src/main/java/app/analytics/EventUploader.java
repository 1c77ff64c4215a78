/*
 * Buffers analytics records in a local store and uploads them in hashed batches. addEvent and
 * addUser tag each record and queue it on a thread pool, where SaveTask builds its JSON, applies
 * the per-app pass and filter rules, stores it, and starts a bulk send once the stored count
 * reaches the threshold. sendData keeps the outgoing batch and its hash in preferences, so a
 * failed upload resends the same content and a batch already confirmed can be dropped. init opens
 * the static store that saving and sending use, and it also starts a timer that drains a separate
 * V3 store through sendV3Data with its own cache and busy flag.
 */
package app.analytics;

import app.core.AppConfig;
import app.core.EventData;
import app.core.RulesRegistry;

import app.util.EventJsonBuilder;
import app.util.HashUtil;
import app.util.NetworkClient;
import app.util.NetworkMonitor;
import app.util.PreferenceStore;
import app.util.StringUtil;
import app.util.TimeSync;

import app.log.Logger;

import android.content.Context;
import android.os.Handler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class EventUploader {

    /**
     * Runs at most 5 threads with a 50-slot queue; once both are full, execute throws under the
     * default abort policy, and submitSave catches that and drops the record.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 5, 1, TimeUnit.SECONDS, new LinkedBlockingDeque<>(50));

    /**
     * Set once by init and never cleared, so only the first init call opens stores and starts the
     * V3 timer.
     */
    private static boolean started;
    private static EventUploader instance;
    private static EventDatabase eventStore;

    private static V3Database v3Store;

    /**
     * Single-flight flag for V5 uploads: false from the moment sendData claims a batch until a
     * callback or exception path sets it back; volatile because pool, timer and handler threads
     * read it.
     */
    private static volatile boolean v5Idle = true;

    /**
     * Same single-flight role for sendV3Data uploads.
     */
    private static volatile boolean v3Idle = true;

    Timer timer = null;

    private android.os.HandlerThread handlerThread = null;
    private android.os.Handler handler = null;

    private EventUploader() {}

    /**
     * All stores and flags are static, so every caller shares one upload pipeline through this
     * instance.
     */
    public static EventUploader getInstance() {
        if (instance == null) {
            instance = new EventUploader();
        }
        return instance;
    }
    /**
     * Flattens top-level fields and the attributes inside "props" into one map of non-empty string
     * values, then returns true if any rule key is present and its list holds that value. For
     * example, rules {"channel":["test"]} and an event with channel "test" give true. A props
     * attribute and a top-level field with the same name share one slot, and the one read later
     * wins.
     */
    private boolean isFiltered(Map filterRules, JSONObject data) {
        Map audit = new HashMap();

        Iterator<String> keys = data.keys();
        String key;
        while(keys.hasNext()) {
            key = keys.next();
            if (key.equals("props")) {
                JSONObject propsJson = new JSONObject();
                try {
                    propsJson = data.getJSONObject("props");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Iterator<String> attrs = propsJson.keys();
                String attr;
                while(attrs.hasNext()) {
                    attr = attrs.next();
                    String attrValue = null;
                    try {
                        attrValue = propsJson.getString(attr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (attrValue != null && !attrValue.equals("")) {
                        audit.put(attr, attrValue);
                    }
                }
            } else {
                String attrValue = null;
                try {
                    attrValue = data.getString(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (attrValue != null && !attrValue.equals("")) {
                    audit.put(key, attrValue);
                }
            }
        }

        String key1;
        List value;
        for (Iterator<Map.Entry> it = filterRules.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = it.next();
            key1 = (String) entry.getKey();
            value = (List) entry.getValue();
            if (audit.containsKey(key1)) {
                // List.contains uses equals against a String, so rule entries must be Strings to
                // match; an Integer 5 never matches the value "5".
                if (value.contains(audit.get(key1))) {
                    Logger.info("filteringRules不进行打点 当前含过滤字段 key:" + key1 + " value:" + audit.get(key1));
                    return true;

                }
            }
        }
        return false;
    }

    /**
     * Rejects when a field or props attribute has a non-empty rule list that does not contain its
     * value. Fields without rules pass, and rule names missing from the event never reject. With
     * rules {"os":["android"]}, an event with os "ios" is rejected and one without os is kept.
     * Unlike isFiltered, an unreadable value stays null and fails contains, so it is rejected.
     */
    private boolean isRejectedByPassRules(Map passRules, JSONObject data) {
        // 准入规则检查逻辑
        Logger.info("进行入库规则判断 PaseFiltering：" + passRules.toString());
        Iterator<String> keys = data.keys();
        String key;
        while(keys.hasNext()) {
            key = keys.next();
            if (key.equals("props")) {
                JSONObject propsJson = new JSONObject();
                try {
                    propsJson = data.getJSONObject("props");
                } catch (JSONException e) {
                }

                Iterator<String> attrs = propsJson.keys();
                String attr;
                while(attrs.hasNext()) {
                    attr = attrs.next();
                    String attrValue = null;
                    try {
                        attrValue = propsJson.getString(attr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    List attrPassRules = (List) passRules.get(attr);
                    if (attrPassRules != null && attrPassRules.size() != 0 && !attrPassRules.contains(attrValue)) {
                        Logger.info(" passRules不进行打点 当前不含pass字段 key:" + attr + " passRules:" + attrPassRules + " value:" + attrValue);
                        return true;
                    }
                }
            } else {
                String attrValue = null;
                try {
                    attrValue = data.getString(key);
                } catch (JSONException e) {
                }
                List attrPassRules = (List) passRules.get(key);
                if (attrPassRules != null && attrPassRules.size() != 0 && !attrPassRules.contains(attrValue)) {
                    Logger.info(" passRules不进行打点 当前不含pass字段 key:" + key + " passRules:" + attrPassRules + " value:" + attrValue);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs on the pool, so JSON building, rule checks and the database write stay off the caller's
     * thread.
     */
    private class SaveTask implements Runnable {

        private EventData eventData;

        public SaveTask(EventData data) {
            this.eventData = data;
        }

        @Override
        public void run() {
            try {
                // Pass rules are checked first, then filter rules; a record is stored only if it
                // survives both.
                JSONObject json = EventJsonBuilder.build(eventData);
                //入库规则
                if (isRejectedByPassRules(RulesRegistry.get(eventData.appKey).passRules,json)) return;
                //过滤规则
                if (isFiltered(RulesRegistry.get(eventData.appKey).filterRules,json)) return;
                eventStore.saveEvent(eventData.type, json);
                try {
                    // Triggers a bulk upload only when none is running; sendData repeats the busy
                    // and two-second checks itself.
                    if (eventStore.getEventCount() >= AppConfig.sendThreshold && v5Idle) {
                        sendData(SEND_BULK);
                    }
                } catch (Exception ex) {
                    Logger.error("getEventCount failed exception: " + ex.getMessage());
                }
            } catch (Exception ex) {
                Logger.error("Save data failed exception: " + ex.getMessage());
            }
        }
    }

    private void submitSave(EventData data) {
        try {
            executor.execute(new SaveTask(data));
        } catch (Exception ex) {
            Logger.error("Save data threadPoolExecutor execute failed exception: " + ex.getMessage());
        }
    }

    /**
     * Uploads one V3 batch per call when the network is up and the clock is calibrated. A payload
     * left in "data_cache" by an earlier attempt is resent unchanged; otherwise the V3 store is
     * read and prefixed with its hash, and an empty store leads to the V3 data being deleted.
     */
    private void sendV3Data(final Context context) {

        boolean isNetworkAvailable = NetworkMonitor.getInstance().isAvailable();
        boolean isCalibrated = TimeSync.getInstance().isCalibrated();

        Logger.info("Test--DBV3--send check v3 isNetworkAvailable:" + isNetworkAvailable + ",isCalibrated:" + isCalibrated + " ,hasSendv3: " + v3Idle);
        if (!isNetworkAvailable || !isCalibrated)
            return;


        if (!v3Idle)
            return;

        // Claimed before reading any data, so a later timer tick returns at the check above while
        // this batch is in flight.
        v3Idle = false;

        String cacheData = PreferenceStore.getInstance().getString("data_cache");
        String dataContent = cacheData;

        if (StringUtil.isBlank(cacheData)) {
            if (v3Store == null)
                return;

            String eventData = v3Store.readData();
            if (!StringUtil.isBlank(eventData)) {
                dataContent = HashUtil.hash(eventData) + "#" + eventData;
            } else {
                eventStore.deleteV3Data(context);
                v3Idle = true;
                return;
            }
        }

        if (StringUtil.isBlank(dataContent)) {
            eventStore.deleteV3Data(context);
            v3Idle = true;
            return;
        }

        // Written before posting so the exact payload survives a failed request and is reused next
        // time; only onSuccess removes it.
        PreferenceStore.getInstance().putString("data_cache", dataContent);

        long sendTime = TimeSync.getInstance().now() / 1000;

        // Wire format is "<seconds>#<hash>#<data>", with the seconds taken from the calibrated
        // clock.
        final String params = sendTime + "#" + dataContent;

        try {
            NetworkClient.post(NetworkClient.buildUrl("V3DATA", AppConfig.get().appId), null, params, false,
                    new NetworkClient.ResponseCallback() {
                        @Override
                        public void onSuccess(NetworkClient.HttpResponse response) {
                            PreferenceStore.getInstance().remove("data_cache");
                            Logger.info("Test--DBV3--send success:" + params);
                            v3Idle = true;
                        }

                        @Override
                        public void onFailure(NetworkClient.HttpResponse response) {
                            Logger.info("Test--DBV3--send error:" + response.code + ":" + response.message);
                            v3Idle = true;
                        }
                    });
        } catch (Exception ex) {
            Logger.error("Test--DBV3--send error:" + ex.getMessage());
            v3Idle = true;
        }
    }

    /**
     * Runs one second later on the background handler. When handler is still null, postDelayed
     * throws and the outer catch logs it, so ensureHandler or init must run first.
     */
    public void cleanData() {
        try {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A non-zero defaultRetention overrides retention. Example: now 10,000,000
                        // ms, defaultRetention 0 and retention 3,600,000 delete everything stored
                        // before 6,400,000.
                        long continuity = AppConfig.defaultRetention == 0 ? TimeSync.getInstance().now() - AppConfig.retention : TimeSync.getInstance().now() - AppConfig.defaultRetention;
                        Date date = new Date(continuity);
                        DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd/HH:mm:ss.SSS");
                        Logger.info("clean data befor time:" + formatter.format(date));
                        eventStore.deleteBefore(continuity);
                    } catch (Exception ex) {
                        Logger.error("cleanupEvents Exception");
                    }
                }
            }, 1000);
        } catch (Exception ex) {
            Logger.error("cleanData threadPoolExecutor");
        }
    }

    /**
     * Keeps the last six characters of appId plus the channel, e.g. "abcdefgh12" becomes
     * "efgh12#<channel>#"; an appId that is null or six characters or shorter yields an empty
     * prefix.
     */
    public String getIdPrefix() {
        String appId = AppConfig.get().appId;
        if (appId != null && appId.length() > 6) {
            return  appId.substring(appId.length() - 6) + "#" + AppConfig.get().appChannel + "#";
        }
        return "";
    }

    protected EventDatabase createEventStore(Context context) {
        return EventDatabase.open(context);
    }

    protected V3Database createV3Store(Context context) {
        return V3Database.open(context);
    }

    /**
     * started is set before the store opens, so a later call never retries even if opening fails.
     */
    public void init(final Context context) {
        if (!started) {
            started = true;
            eventStore = createEventStore(context);

            ensureHandler();


            if (eventStore.hasV3Database(context)) {
                v3Store = createV3Store(context);

                try {

                    // Local timer, separate from the timer field, so startPeriodicSend never
                    // cancels it. It first fires after 5 seconds and then every sendInterval
                    // seconds, and it cancels itself once the V3 database no longer exists.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        public void run() {
                            if(!eventStore.hasV3Database(context)) {
                                Logger.info("senddata v3 db file not find timer cancel");
                                if (timer != null) {
                                    timer.cancel();
                                }
                                return;
                            }
                            try {
                                sendV3Data(context);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        //延迟时间
                        //循环周期
                    }, 5000, AppConfig.sendInterval * 1000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }
    }
    /**
     * One looper thread serves the delayed cleanup and flush tasks; it is created only once per
     * instance.
     */
    public void ensureHandler(){
        if(handlerThread==null){
            handlerThread = new android.os.HandlerThread("BackgroundHandlerThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
    }

    public boolean isInitialized() {
        return started;
    }

    /**
     * Sets type on the caller's object before queuing; SaveTask reads the object later on a pool
     * thread and stores the record under that type.
     */
    public void addEvent(EventData eventData) {
        eventData.type = "event";
        submitSave(eventData);
    }

    public void addUser(EventData eventData) {
        eventData.type = "user";
        submitSave(eventData);
    }

    /**
     * Persistent attempt counter for the current V5 batch; sendData puts it into the payload, and
     * a successful response resets it to 0.
     */
    public void increaseSendFailCount(){
        int sum=PreferenceStore.getInstance().getInt("__requestsum_yf", 0)+1;
        PreferenceStore.getInstance().putInt("__requestsum_yf", sum);
        Logger.info("sendCountAdd 发送数据失败 重复次数加1："+sum);
    }

    /**
     * The send type only selects a log line; every type passes through the same gates in sendData.
     */
    public static final int TIME_GAP = 1;
    public static final int SEND_BULK = 2;
    public static final int PAUSE = 3;

    public static final int FLUSH = 4;

    private long lastSendTime = 0;

    /**
     * Gates in order: two-second spacing, network and calibrated time, a usable fid, and no upload
     * in flight. Any gate that fails returns without posting.
     */
    public synchronized void sendData(int type) {
        switch (type){
            case TIME_GAP:
                Logger.info("duplicate sendData type is time gap");
                break;
            case SEND_BULK:
                Logger.info("duplicate sendData type is limit");
                break;
            case PAUSE:
                Logger.info("duplicate sendData type is pause");
                break;
            case FLUSH:
                Logger.info("duplicate sendData type is flush");
                break;
        }

        // lastSendTime is updated before the network check, so any call that gets past this point
        // opens a new window. A flush at t=0 followed by a bulk send at t=1500 ms drops the bulk
        // send.
        if(System.currentTimeMillis()-lastSendTime<2000){
            Logger.info(" two seconds dones't sendData type:"+type);
            return;
        }
        lastSendTime = System.currentTimeMillis();
        boolean isNetworkAvailable = NetworkMonitor.getInstance().isAvailable();
        boolean isCalibrated = TimeSync.getInstance().isCalibrated();
        Logger.info("send check v5 isNetworkAvailable:" + isNetworkAvailable + ",isCalibrated:" + isCalibrated + " ,hasSend: " + v5Idle);
        if (!isNetworkAvailable || !isCalibrated) {
            return;
        }
        // The fid is looked up by appId, whereas SaveTask looks up rules by the record's appKey;
        // the literal text "null" counts as missing.
        String fid = RulesRegistry.get(AppConfig.get().appId).fid;
        if(StringUtil.isEmpty(fid) || fid.equals("null")){
            Logger.info("send check v5 fid is null");
            return;
        }

        if (!v5Idle)
            return;

        v5Idle = false;

        String dataCache = PreferenceStore.getInstance().getString("data_cache_yf");
        String cacheMd ;
        int sum=PreferenceStore.getInstance().getInt("__requestsum_yf", 0);

        // A fresh batch is hashed, and both the hash and "hash#data" are persisted before sending,
        // so __cacheMd_yf always describes the batch in data_cache_yf.
        if (StringUtil.isBlank(dataCache)) {
            String eventData = eventStore.getEventDatas();
            if (!StringUtil.isBlank(eventData)) {
                cacheMd = HashUtil.hash(eventData);
                dataCache = cacheMd + "#" + eventData;
                PreferenceStore.getInstance().putString("__cacheMd_yf", cacheMd);
                PreferenceStore.getInstance().putString("data_cache_yf", dataCache);
            } else {
                Logger.info("eventData and getEventDatas isBlank");
                v5Idle = true;
                return;
            }
        } else {
            // A cached batch with a stored count of 1 had an attempt whose failure was never
            // counted, so it is marked as attempt 2 for this request; the 2 is not written back.
            if (sum == 1){
                sum=2;
            }
        }
        final long sendTime = TimeSync.getInstance().now() / 1000;
        // After a success reset, the new batch starts as attempt 1, and that value is persisted.
        if (sum <= 0){
            sum=1;
            PreferenceStore.getInstance().putInt("__requestsum_yf", sum);
        }
        // Hash of the last batch the server confirmed, or "UNKNOWN" when none has been confirmed.
        String sucessMd =  PreferenceStore.getInstance().getString("__sucessMd_yf");
        if(StringUtil.isBlank(sucessMd)){
            sucessMd = "UNKNOWN";
        }
        String cacheHashStr = dataCache.split("#")[0];

        // A cached batch whose hash equals the confirmed hash is discarded without posting unless
        // this is attempt 1. Example: confirmed "h1", cache "h1#...", count 2 → cache removed,
        // nothing sent.
        if(cacheHashStr.equals(sucessMd)&&sum!=1){
            Logger.info("发送成功 但是重复发送");
            PreferenceStore.getInstance().remove("data_cache_yf");
            v5Idle = true;
            return;
        }



        // Example payload: "efgh12#ch#<seconds>#2::UNKNOWN::h1#<events>", i.e. prefix, send time,
        // attempt count, last confirmed hash, then the cached hash and data.
        final String params = getIdPrefix() +sendTime+"#"+ sum+"::"+sucessMd+"::"+dataCache;
        try {
            NetworkClient.post(NetworkClient.buildUrl("V5DATA", AppConfig.get().appId), null, params, false,
                    new NetworkClient.ResponseCallback() {
                        @Override
                        public void onSuccess(NetworkClient.HttpResponse response) {

                            // A response delivered to onSuccess still counts as a failure when its
                            // code is below 200 or above 300, and the cache is kept for a resend;
                            // 300 itself is treated as success.
                            if(response.code < 200){
                                increaseSendFailCount();
                                Logger.info("Test--请求码小于200--send error:"+response.code+":"+response.message);
                                v5Idle = true;
                                return;
                            }
                            if(response.code > 300){
                                increaseSendFailCount();
                                v5Idle = true;
                                return;
                            }

                            // On success, the cached batch is dropped, the attempt counter resets,
                            // and the batch hash becomes the confirmed hash used by the duplicate
                            // check.
                            PreferenceStore.getInstance().remove("data_cache_yf");
                            PreferenceStore.getInstance().putInt("__requestsum_yf", 0);

                            String sucessMd=PreferenceStore.getInstance().getString("__cacheMd_yf");
                            PreferenceStore.getInstance().putString("__sucessMd_yf", sucessMd);

                            Logger.info("Test--duplicate--onSuccess--sucessMd："+sucessMd+"\nparams："+params);
                            v5Idle = true;
                        }

                        @Override
                        public void onFailure(NetworkClient.HttpResponse response) {
                            increaseSendFailCount();
                            Logger.info("Test--duplicate--send error:" + response.code + ":" + response.message);

                            v5Idle = true;
                        }
                    });
        } catch (Exception ex) {
            increaseSendFailCount();

            Logger.error("send error:" + ex.getMessage());
            v5Idle = true;
        }
    }

    /**
     * Schedules a send one second later only when no V5 upload is in flight; sendData's two-second
     * spacing can still drop it.
     */
    public void flushData() {
        if( handlerThread==null || handler==null){
            ensureHandler();
        }
        if (v5Idle){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendData(FLUSH);
                    } catch (Exception ex) {
                        Logger.error("sendData threadPoolExecutor execute failed exception: " + ex.getMessage());
                    }
                }
            }, 1000);

        }
    }

    /**
     * Replaces any earlier periodic timer from this method, so only one runs at a time. It first
     * fires after 5 seconds and then every sendInterval seconds, and scheduling errors are
     * swallowed.
     */
    public void startPeriodicSend(){
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            final TimerTask task = new TimerTask() {
                public void run() {
                    try {
                        sendData(TIME_GAP);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            timer = new Timer();
            timer.schedule(task, 5000, AppConfig.sendInterval * 1000);
        }catch (Exception ex){

        }
    }
}
