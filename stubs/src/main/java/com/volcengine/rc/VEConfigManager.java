/*
 * Stand-in for the remote config SDK's manager, which cannot be had here. It keeps one manager
 * per sdk key and, once initialised, a controller that reads configs from the store that
 * InitArgs.storeUrl names (see stubs/store.json).
 */
package com.volcengine.rc;

import android.content.Context;

import com.volcengine.rc.core.VERCController;

import java.util.HashMap;
import java.util.Map;

public class VEConfigManager {

    private static final VEConfigManager DEFAULT = new VEConfigManager();
    private static final Map<String, VEConfigManager> MANAGERS = new HashMap<>();

    // Null until init: the debug screen reads it by reflection.
    private VERCController controller;

    public static VEConfigManager getInstance() {
        return DEFAULT;
    }

    public static synchronized VEConfigManager obtainManager(String sdkKey) {
        VEConfigManager manager = MANAGERS.get(sdkKey);
        if (manager == null) {
            manager = new VEConfigManager();
            MANAGERS.put(sdkKey, manager);
        }
        return manager;
    }

    public void init(Context context, InitArgs initArgs) {
        controller = new VERCController(context.getApplicationContext(), initArgs);
    }

    public static class InitArgs {
        public String deviceId;
        public String channel;
        // The stand-in's own setting: where the server's stand-in, the store, is read from.
        public String storeUrl;
    }

    public interface IFetchCallback {
        void onSuccess();

        void onError(int errorCode, String errorMessage);
    }
}
