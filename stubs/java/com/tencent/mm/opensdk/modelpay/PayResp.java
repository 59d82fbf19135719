// Stand-in for the WeChat open SDK's PayResp: the WeChat payment service can't run here.
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * Empty here, unlike the SDK's PayResp, which adds fields such as prepayId, returnKey and extData.
 */
public class PayResp extends BaseResp {}
