/*
 * Stand-in for the remote config SDK's request conditions: the client that a config is evaluated for.
 */
package com.volcengine.rc.bean;

public class ConditionInfoDO {

    public int osVersionCode;
    public DevicePlatform devicePlatform;
    // The user's percentile, 0 to 100.
    public double userProportion;
    public String appVersion;
    public String channel;
    public String deviceId;

    public enum DevicePlatform {
        iOS, Android
    }
}
