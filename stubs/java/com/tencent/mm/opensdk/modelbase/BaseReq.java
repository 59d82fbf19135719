// Stand-in for the WeChat open SDK's BaseReq: the WeChat app can't run here.
package com.tencent.mm.opensdk.modelbase;

/**
 * The SDK's BaseReq declares abstract getType and checkArgs; this stub has none.
 */
public abstract class BaseReq {
    public String transaction;
}
