package com.bramebex.sdk.net;

import org.json.JSONException;

/**
 * json 处理接口
 * <p/>
 * 将json转化为entity
 * 异步AsyncTask和同步都需要调用
 *
 */
public interface HandleJson {
    /**
     * Turns a response body into an entity; malformed JSON surfaces as a JSONException to the
     * caller.
     */
    Object HandlerJsonToEntity(String json) throws JSONException;
}
