/*
 * Stand-in for the remote config SDK's controller: it holds the init arguments and the config data.
 */
package com.volcengine.rc.core;

import android.content.Context;

import com.volcengine.rc.VEConfigManager;

public class VERCController {

    private final VEConfigManager.InitArgs initArgs;
    private final VERCData remoteConfigData;

    public VERCController(Context context, VEConfigManager.InitArgs initArgs) {
        this.initArgs = initArgs;
        this.remoteConfigData = new VERCData(context, initArgs);
    }
}
