// Stand-in for the WeChat open SDK's WXMediaMessage: the WeChat app can't run here.
package com.tencent.mm.opensdk.modelmsg;

public class WXMediaMessage {
    /**
     * Typed as Object here; the SDK uses its IMediaObject interface.
     */
    public Object mediaObject;
    public String description;
}
