/*
 * Stand-in for the remote config SDK's parameter: its name and the value that the rules gave.
 */
package com.volcengine.rc.bean;

public class ParameterDO {

    public String key;
    public Object value;
}
