// Stand-in for the WeChat open SDK's BaseResp: the WeChat app can't run here.
package com.tencent.mm.opensdk.modelbase;

/**
 * The SDK's BaseResp also has errStr and abstract getType; this stub has neither.
 */
public abstract class BaseResp {
    public int errCode;
    public String transaction;
    public String openId;
}
