// Stand-in for the WeChat SDK's BaseReq (com.tencent.mm.sdk, not served by Maven Central): a
// request handed to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();
}
