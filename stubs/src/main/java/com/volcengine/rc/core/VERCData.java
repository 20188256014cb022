/*
 * Stand-in for the remote config SDK's config data and for the server that it asks. The server's
 * stand-in is a JSON store read from InitArgs.storeUrl (a file or a loopback address):
 *
 *   { "<config>": { "version": 3, "parameters": { "<parameter>": { "default": <value>,
 *       "rules": [ { "when": { "devicePlatform": "iOS", "appVersion": "2.0", "channel": "beta",
 *                              "userProportion": 50 }, "value": <value> } ] } } } }
 *
 * A rule holds when all its conditions do: devicePlatform, appVersion and channel equal the
 * request's, and the request's percentile is below the userProportion bound. The first rule that
 * holds gives the parameter's value, else its default does.
 */
package com.volcengine.rc.core;

import android.content.Context;
import android.os.Build;

import com.volcengine.rc.VEConfigManager;
import com.volcengine.rc.base.AppUtils;
import com.volcengine.rc.bean.ConditionInfoDO;
import com.volcengine.rc.bean.ConfigDO;
import com.volcengine.rc.bean.ParameterDO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VERCData {

    public static final int ERROR_READ = 1;
    public static final int ERROR_PARSE = 2;

    private final Context context;
    private final VEConfigManager.InitArgs initArgs;
    // Filled by a worker while the UI thread reads it.
    private final Map<String, ConfigDO> configs = new ConcurrentHashMap<>();

    VERCData(Context context, VEConfigManager.InitArgs initArgs) {
        this.context = context;
        this.initArgs = initArgs;
    }

    public ConfigDO getConfig(String name) {
        return name == null ? null : configs.get(name);
    }

    public void clearConfigs() {
        configs.clear();
    }

    /**
     * Evaluates the store's config of that name for conditionInfo and caches it. A name the store
     * doesn't hold caches nothing and still succeeds.
     */
    public void fetchTestSingleConfig(String name, ConditionInfoDO conditionInfo,
                                      VEConfigManager.IFetchCallback callback) {
        load(name, false, conditionInfo, callback);
    }

    /**
     * Refetches every config of the store for this client's own conditions.
     */
    public void fetch(VEConfigManager.IFetchCallback callback) {
        ConditionInfoDO own = new ConditionInfoDO();
        own.osVersionCode = Build.VERSION.SDK_INT;
        own.devicePlatform = ConditionInfoDO.DevicePlatform.Android;
        own.appVersion = AppUtils.getVersionName(context);
        own.channel = initArgs.channel;
        own.deviceId = initArgs.deviceId;
        load(null, true, own, callback);
    }

    private void load(String name, boolean all, ConditionInfoDO conditionInfo,
                      VEConfigManager.IFetchCallback callback) {
        try {
            JSONObject store = new JSONObject(readStore());
            for (Iterator<String> names = store.keys(); names.hasNext(); ) {
                String next = names.next();
                if (all || next.equals(name)) {
                    configs.put(next, evaluate(store.getJSONObject(next), conditionInfo));
                }
            }
        } catch (IOException e) {
            if (callback != null) {
                callback.onError(ERROR_READ, e.getMessage());
            }
            return;
        } catch (JSONException e) {
            if (callback != null) {
                callback.onError(ERROR_PARSE, e.getMessage());
            }
            return;
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    private String readStore() throws IOException {
        try (InputStream in = new URL(initArgs.storeUrl).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    private static ConfigDO evaluate(JSONObject config, ConditionInfoDO conditionInfo) throws JSONException {
        ConfigDO result = new ConfigDO();
        result.configInfo = new ConfigDO.ConfigInfoDO();
        result.configInfo.configVersion = config.getLong("version");
        result.parameters = new LinkedHashMap<>();
        JSONObject parameters = config.getJSONObject("parameters");
        for (Iterator<String> names = parameters.keys(); names.hasNext(); ) {
            ParameterDO parameter = new ParameterDO();
            parameter.key = names.next();
            parameter.value = valueOf(parameters.getJSONObject(parameter.key), conditionInfo);
            result.parameters.put(parameter.key, parameter);
        }
        return result;
    }

    private static Object valueOf(JSONObject parameter, ConditionInfoDO conditionInfo) throws JSONException {
        JSONArray rules = parameter.optJSONArray("rules");
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            if (holds(rule.getJSONObject("when"), conditionInfo)) {
                return rule.get("value");
            }
        }
        return parameter.get("default");
    }

    private static boolean holds(JSONObject when, ConditionInfoDO conditionInfo) throws JSONException {
        for (Iterator<String> names = when.keys(); names.hasNext(); ) {
            String name = names.next();
            boolean holds;
            switch (name) {
                case "devicePlatform":
                    holds = when.getString(name).equals(String.valueOf(conditionInfo.devicePlatform));
                    break;
                case "appVersion":
                    holds = when.getString(name).equals(conditionInfo.appVersion);
                    break;
                case "channel":
                    holds = when.getString(name).equals(conditionInfo.channel);
                    break;
                case "userProportion":
                    holds = conditionInfo.userProportion < when.getDouble(name);
                    break;
                default:
                    // A condition on something the request doesn't carry can't hold.
                    holds = false;
            }
            if (!holds) {
                return false;
            }
        }
        return true;
    }
}
