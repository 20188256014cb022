package com.volcengine.rc.test.data;

/**
 * Used by input rows to decide whether a typed value is accepted. It is called on every text
 * change, so it also sees partial input.
 */
public interface ValueCheck {

    /**
     * 校验输入值是否合法
     * @param value 输入值
     * @return 校验结果，true 合法，false 非法
     */
    boolean check(String value);
}
