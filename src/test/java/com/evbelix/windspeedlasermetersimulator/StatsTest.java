/*
 * Runs StatServer as a separate Java process listening on three loopback addresses. It then checks
 * that Stats fetches routes from the stats.route_server address and posts the code to an allowed
 * route. The server's output arrives through a queue, so each check waits with a timeout.
 */
package com.evbelix.windspeedlasermetersimulator;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    static {
        // A static block sets the property before Stats is first used.
        System.setProperty("stats.route_server", "127.0.0.2");
    }

    @Test
    public void postsEachCodeToARouteThatTheWeightsAllow() throws Exception {
        // weight 0 is never picked and "localhost" is no valid route, so every code goes to 127.0.0.3
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StatServer.java",
                "127.0.0.2", "0", "127.0.0.3", "1", "localhost", "9").redirectErrorStream(true).start();
        BlockingQueue<String> printed = new LinkedBlockingQueue<>();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Reading on another thread drains the pipe and lets poll time out. With stderr merged in,
        // a failed start prints its error where "listening" is expected.
        new Thread(() -> out.lines().forEach(printed::add)).start();
        try {
            assertEquals("listening", printed.poll(60, TimeUnit.SECONDS));
            Context ctx = RuntimeEnvironment.getApplication();
            Stats.ex(ctx, "abc", "stat");
            assertEquals("127.0.0.3 /u/stat.php abc", printed.poll(30, TimeUnit.SECONDS));
            assertEquals(2, ctx.getSharedPreferences(ctx.getPackageName(), 0).getInt("stats_routes_amount", 0));
            Stats.reEx(ctx, "abc", "stat");
            assertEquals("127.0.0.3 /u/stat.php abc 1", printed.poll(30, TimeUnit.SECONDS));
        } finally {
            // In finally, so port 80 on all three addresses is freed even when an assertion fails.
            server.destroy();
        }
    }
}
