// Stand-in for the WeChat open SDK's WXTextObject: the WeChat app can't run here.
package com.tencent.mm.opensdk.modelmsg;

/**
 * The SDK class implements WXMediaMessage.IMediaObject; this stub implements nothing.
 */
public class WXTextObject {
    public String text;
}
