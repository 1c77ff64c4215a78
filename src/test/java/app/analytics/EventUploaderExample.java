/*
 * Drives the uploader end to end the way a host app would. It configures AppConfig and the app's
 * rules, calibrates the clock and calls init. It then adds three events and one user, flushes, and
 * waits for the collector to record a post. The rule on "level" drops the "trace" event, so three
 * records are stored. The threshold of 10 keeps those adds from starting a send on their own,
 * which leaves the flush to do it.
 */
package app.analytics;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.core.AppConfig;
import app.core.EventData;
import app.core.RulesRegistry;
import app.util.TimeSync;

import collector.CollectorServer;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library as its caller uses it, against the collector stand-in on 127.0.0.1, which prints
 * each post it receives. Run: mvn -B test -Dtest=EventUploaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class EventUploaderExample {
    @Test
    public void run() throws Exception {
        CollectorServer collector = new CollectorServer(0);
        Context context = RuntimeEnvironment.getApplication();
        AppConfig config = AppConfig.get();
        config.context = context;
        config.appId = "demo-app-000001";
        config.appChannel = "play";
        config.serverUrl = collector.url();
        AppConfig.sendThreshold = 10;
        RulesRegistry rules = RulesRegistry.get(config.appId);
        // A fid must be set, or nothing is sent.
        rules.fid = "fid-0001";
        rules.filterRules.put("level", List.of("debug"));
        // Sends need a calibrated clock; calibrating with the device time gives an offset of about
        // zero.
        TimeSync.getInstance().calibrate(System.currentTimeMillis());

        EventUploader uploader = EventUploader.getInstance();
        uploader.init(context);
        for (String[] nameAndLevel : new String[][]{{"start", "info"}, {"trace", "debug"}, {"purchase", "info"}}) {
            EventData event = new EventData();
            event.appKey = config.appId;
            event.name = nameAndLevel[0];
            event.props.put("level", nameAndLevel[1]);
            event.time = TimeSync.getInstance().now();
            uploader.addEvent(event);
        }
        EventData user = new EventData();
        user.appKey = config.appId;
        user.name = "profile";
        user.props.put("country", "US");
        user.time = TimeSync.getInstance().now();
        uploader.addUser(user);
        Thread.sleep(500); // the saves run off this thread

        uploader.flushData();
        // The flush waits one second on Robolectric's clock, which moves only when told.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Polls at most 100 times 50 ms, five seconds in all, then prints whatever count was
        // reached.
        for (int i = 0; i < 100 && collector.received.isEmpty(); i++) {
            Thread.sleep(50);
        }
        System.out.println("the collector received " + collector.received.size() + " post(s)");
        collector.stop();
    }
}
