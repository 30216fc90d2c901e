// Stand-in for the WeChat SDK's IWXAPIEventHandler (com.tencent.mm.sdk, not served by Maven
// Central): what IWXAPI.handleIntent hands a WeChat request or response to.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
