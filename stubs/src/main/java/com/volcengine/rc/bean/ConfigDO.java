/*
 * Stand-in for the remote config SDK's config, as evaluated for one client.
 */
package com.volcengine.rc.bean;

import java.util.Map;

public class ConfigDO {

    public ConfigInfoDO configInfo;
    // Parameter name to parameter, in the store's order.
    public Map<String, ParameterDO> parameters;

    public static class ConfigInfoDO {
        public long configVersion;
    }
}
