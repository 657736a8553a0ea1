/*
 * Keeps the app's server configuration as a nested map parsed from JSON and resolves values by key
 * path. reload fills it from the cached file in app-private storage, falling back to the bundled
 * asset of the same name. refreshFromServer fetches a fresh copy only when the stored last-update
 * time is older than the configured refresh interval; a successful fetch is written back to the
 * cache file and stamps the update time, so later reloads start from it. Until one of these runs,
 * the map is empty.
 */
package com.melvetra.pushcard.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.melvetra.pushcard.api.PushCardApiClient;
import com.melvetra.pushcard.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {

    private final Context context;

    private SharedPreferences preferences;

    /**
     * Replaced wholesale rather than edited; it is null after a reload or refresh in which every
     * source returned null.
     */
    private Map<String, Object> config;

    public ConfigManager(Context context) {
        this.context = context;
        preferences = CommonUtils.getPreferences(this.context);
        this.config = new HashMap<>();

    }

    public void reload() {
        // Two concurrent reload calls are serialised on this instance's monitor.
        synchronized (this) {
            config = loadFromFile();
            if (config == null) {
                config = loadFromAssets();
            }
        }
    }

    /**
     * false until reload or refreshFromServer assigns a loaded map, and while none was found.
     */
    public boolean hasConfig() {
        return config != null && !config.isEmpty();
    }

    public void refreshFromServer() {
        // Sources are tried in the order server, cached file, bundled asset; the first to return a
        // map replaces config.
        if (isRefreshDue()) {
            Map<String, Object> updatedConfig = fetchFromServer();
            if (updatedConfig == null) {
                updatedConfig = loadFromFile();
            } else {
                writeCache(updatedConfig);
                final long currentTime = System.currentTimeMillis();
                // Only a successful fetch stamps the time, so after a failed fetch the next call
                // is due again at once and retries the server.
                preferences.edit().putLong("com.melvetra.pushcard.preferences.CONFIG_LAST_UPDATE_TIME", currentTime).apply();
            }
            if (updatedConfig == null) {
                updatedConfig = loadFromAssets();
            }
            config = updatedConfig;
        }
    }

    private boolean isRefreshDue() {
        long lastUpdateTime = preferences.getLong("com.melvetra.pushcard.preferences.CONFIG_LAST_UPDATE_TIME", 0);
        // Example: with the default interval of 3,600,000 ms, a refresh stamped at time T is due
        // once more than an hour has passed; the stored default of 0 makes the very first call
        // due.
        return System.currentTimeMillis() - lastUpdateTime > getRefreshInterval();
    }

    public long getRefreshInterval() {
        String refreshInterval;
        try {
            // A missing "config" level makes findValue dereference null; catching that exception
            // selects the one-hour default, which DurationParser turns into 3,600,000 ms.
            refreshInterval = (String) getValue(ConfigKeys.getRootKeys());
        } catch (NullPointerException e) {
            refreshInterval = "60m0s";
        }
        return DurationParser.parseDuration(refreshInterval);
    }

    private Map<String, Object> loadFromAssets() {
        InputStream assetIn = null;
        Map<String, Object> map = null;
        try {
            assetIn = context.getAssets().open("server_configs.json");
            map = readConfig(assetIn);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (assetIn != null) {
                try {
                    assetIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return map;
    }

    private Map<String, Object> loadFromFile() {
        InputStream cacheInputStream = null;
        Map<String, Object> map = null;
        try {
            // Null when no cache file exists yet, in which case this method returns null and the
            // caller moves on to the next source.
            cacheInputStream = openCacheStream();
            if (cacheInputStream != null) {
                map = readConfig(cacheInputStream);
            }
        } finally {
            if (cacheInputStream != null) {
                try {
                    cacheInputStream.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
        return map;
    }

    private InputStream openCacheStream() {
        InputStream cacheInputStream = null;
        try {
            cacheInputStream = context.openFileInput("server_configs.json");
        } catch (FileNotFoundException e) {
            // No cached config yet.
        }
        return cacheInputStream;
    }

    private Map<String, Object> fetchFromServer() {
        HttpURLConnection connection = null;
        Map<String, Object> serverConfig = null;
        try {
            String baseUrl = PushCardApiClient.buildUrl("/v2");
            URL serverUrl = new URL(baseUrl + "/config/get");
            connection = (HttpURLConnection) serverUrl.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.addRequestProperty("token", CommonUtils.getToken(context));
            connection.addRequestProperty("Content-Type", "application/json");
            connection.connect();
            // getInputStream throws IOException for an HTTP error status, so a non-success
            // response ends as a null return just like a network failure.
            InputStream inputStream = connection.getInputStream();
            serverConfig = readConfig(inputStream);
        } catch (IOException e) {
            // Do nothing for this one.
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return serverConfig;
    }

    private void writeCache(Map<String, Object> updatedConfig) {
        OutputStreamWriter writer = null;
        try {
            // The cast holds because toJson turns any Map into a JSONObject; entries whose value
            // is null are dropped here, since JSONObject.put with a null value removes the key.
            JSONObject configToSave = (JSONObject) JsonConverter.toJson(updatedConfig);
            writer = new OutputStreamWriter(
                    context.openFileOutput("server_configs.json", Context.MODE_PRIVATE));
            writer.write(configToSave.toString());
            writer.flush();
        } catch (IOException | JSONException e) {
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Reads the whole stream as text and converts it with JsonConverter.toMap; returns null if
     * reading or parsing fails, and closing the reader in finally also closes the stream passed
     * in.
     */
    private Map<String, Object> readConfig(InputStream stream) {
        LineNumberReader reader = new LineNumberReader(new InputStreamReader(stream));
        try {
            StringBuilder sb = new StringBuilder();
            String line;

            // Lines are joined without separators; JSON ignores the lost line breaks between
            // tokens, so parsing is unaffected.
            while((line = reader.readLine()) != null) {
                sb.append(line);
            }

            return JsonConverter.toMap(new JSONObject(sb.toString()));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public Object getValue(List<String> keys) {
        return findValue(config, keys);
    }

    /**
     * Walks one map level per key and recurses on the rest of the list: for ["config","refresh"]
     * it calls itself with config.get("config") and ["refresh"], then returns that map's "refresh"
     * value. A missing intermediate level throws NullPointerException, a non-map intermediate
     * value throws ClassCastException, and a missing leaf returns null; the list must hold at
     * least one key.
     */
    private Object findValue(Map<String, Object> map, List<String> keys) {
        int keysCount = keys.size();
        if (keysCount > 1) {
            return findValue((Map<String, Object>) map.get(keys.get(0)), keys.subList(1, keysCount));
        } else {
            return map.get(keys.get(0));
        }
    }
}
