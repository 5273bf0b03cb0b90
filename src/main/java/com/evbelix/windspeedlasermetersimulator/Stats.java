package com.evbelix.windspeedlasermetersimulator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

public class Stats extends AsyncTask<String, Void, Void> {
    /**
     * Non-null blocks further ex calls.
     */
    private static Stats statistic;
    private static String code;
    /**
     * Static and overwritten by each new instance; doInBackground turns it into the full URL.
     */
    private static String stat_url;

    /**
     * Creating an instance starts the task immediately.
     */
    private Stats(Context context, String code, String stat_url) {
        ctx = context;
        this.code = code;
        this.stat_url = stat_url;
        this.execute(this.code);
    }


    //routes
    private Context ctx;
    /**
     * Host of the route list, overridable through the stats.route_server system property; also the
     * target when no weighted route is usable.
     */
    private static final String ROUTE_SERVER = System.getProperty("stats.route_server", "203.0.113.10");
    private static final long DAYS_BETWEEN_CHECKS = 7;
    private static String CURRENT_ROUTE = "0.0.0.0";
    /**
     * Set before getRoutingIp runs in the task, so a host is only picked after the refresh step.
     */
    private static boolean routeCheckCompleted = false;

    public static void ex(Context ctx, String code, String stat) {
        if(statistic == null) {
            String full_url = "";
            SharedPreferences pref = ctx.getSharedPreferences("StatsFirstStart", 0);
            // Only the first call ever sees true; later codes get " 1" appended, e.g. "abc"
            // becomes "abc 1".
            if (pref.getBoolean("first_start", true)) {
                pref.edit().putBoolean("first_start", false).apply();
            } else {
                code += " 1";
            }
            full_url = stat + ".php";
            statistic = new Stats(ctx, code, full_url);
        }
    }
    public static void reEx(Context ctx, String code, String stat) {
        if(statistic != null) {
            statistic = null;
        }
        ex(ctx, code, stat);
    }
    protected Void doInBackground(String... params) {
        String code = params[0];
        HttpURLConnection urlConnection = null;
        OutputStream os = null;
        try {
            SharedPreferences pref = ctx.getSharedPreferences(ctx.getPackageName(), 0);
            long last_check = pref.getLong("stats_last_check", 0);
            long now = System.currentTimeMillis();
            // Refreshes when the last check is older than 7 × 86400000 ms; a stored 0 always
            // qualifies, so the first run fetches.
            if(last_check < now - (DAYS_BETWEEN_CHECKS * 86400000)) {
                urlConnection = (HttpURLConnection) (new URL("http://" + ROUTE_SERVER + "/routes.txt")).openConnection();
                urlConnection.setDoOutput(false);
                urlConnection.setDoInput(true);
                urlConnection.connect();
                InputStreamReader isr = new InputStreamReader(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(isr);
                String line;
                String[] line_parts;
                int routes_amount = 0;
                SharedPreferences.Editor editor = pref.edit();
                while((line = reader.readLine()) != null) {
                    // Lines are read as "ip weight"; only lines whose first field matches
                    // validateIP are stored, numbered from 0.
                    line_parts = line.split(" ");
                    if(validateIP(line_parts[0])) {
                        editor.putString("stats_available_routes_" + routes_amount, line).apply();
                        ++routes_amount;
                    }
                }
                // The count is written only when a valid route was found, so an empty list keeps
                // the previous count.
                if(routes_amount > 0) {
                    editor.putInt("stats_routes_amount", routes_amount).apply();
                }
                isr.close();
                reader.close();
                urlConnection.disconnect();
                // Written only after a complete read; an exception skips it and the fetch is
                // retried next run.
                editor.putLong("stats_last_check", now).apply();
            }

            routeCheckCompleted = true;
            String route = getRoutingIp(ctx);
            stat_url = "http://" + route + "/u/" + stat_url;

            urlConnection = (HttpURLConnection) (new URL(stat_url)).openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            // Body is the single url-encoded field code=<value>.
            writer.write(URLEncoder.encode("code", "UTF-8") + "=" + URLEncoder.encode(code, "UTF-8"));
            writer.flush();
            writer.close();
            os.close();
            // Opening the input stream completes the request; the response is discarded.
            InputStream in = urlConnection.getInputStream();
            in.close();
            urlConnection.disconnect();
        } catch (Exception e) {
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
        return null;
    }

    public static String getRoutingIp(Context ctx) {
        String new_route = "0.0.0.0";
        if (CURRENT_ROUTE.equals(new_route) && routeCheckCompleted) {
            SharedPreferences pref = ctx.getSharedPreferences(ctx.getPackageName(), 0);
            int routes_amount = pref.getInt("stats_routes_amount", 0);
            ArrayList<Integer> distribution = new ArrayList<>();
            ArrayList<String> ips = new ArrayList<>();
            String[] line;
            String ip;
            Integer percentage;
            Integer total_percentage = 0;
            for(int i = 0; i < routes_amount; i++) {
                line = pref.getString("stats_available_routes_" + i, new_route).split(" ");
                ip = line[0];
                percentage = Integer.parseInt(line[1]);
                if(validateIP(ip)) {
                    ips.add(line[0]);
                    if (i == 0) {
                        distribution.add(percentage);
                    } else {
                        // Running totals: weights 50, 30, 20 give 50, 80, 100 and total_percentage
                        // 100.
                        distribution.add(distribution.get(i - 1) + percentage);
                    }
                    total_percentage += percentage;
                }
            }
            if(total_percentage > 0) {
                // weighted pick: first route whose cumulative weight exceeds the random value
                Random random = new Random();
                // Ranges over 0 to total−1. With totals 50, 80, 100 and 60 drawn, index 0 and then
                // index 1 are taken, and the loop stops when 60 < 80, selecting the route weighted
                // 30; a draw of 10 stops at 10 < 50 and selects index 0.
                int lookingFor = random.nextInt(total_percentage);
                int targetIndex = -1;
                int lastValue = -1;
                int index = 0;
                for(Integer value: distribution) {
                    if(lookingFor < lastValue) break;
                    lastValue = value;
                    targetIndex = index;
                    index++;
                }
                new_route = ips.get(targetIndex);
            } else {
                // With no positive weight the route server itself is used.
                new_route = ROUTE_SERVER;
            }
            CURRENT_ROUTE = new_route;
        }
        return CURRENT_ROUTE;
    }

    /**
     * Accepts four dot-separated decimal octets from 0 to 255 without leading zeros.
     */
    private static boolean validateIP(final String ip) {
        String PATTERN = "^((0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)\\.){3}(0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)$";
        return ip.matches(PATTERN);
    }
}
