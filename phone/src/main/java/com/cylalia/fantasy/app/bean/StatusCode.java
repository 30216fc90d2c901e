package com.cylalia.fantasy.app.bean;

/**
 * 响应状态码
 */
public interface StatusCode {
    /** 正常返回数据 */
    int NORMAL = 1;

    /** 没有数据（达到页数最大值） */
    int NO_DATA = 2;

    /** 后台异常 */
    int SERVICE_EXCEPTION = 3;

    /** 数据未被修改，不需要刷新 */
    int DATA_NO_CHANGE = 4;

    /** 参数异常 */
    int PARAMS_ERROR = 5;

    /** 被屏蔽 */
    int SHIELD = 6;
}
