/* Stand-in for the Tencent VOD player SDK (not served): only the members the feed calls. */
package com.tencent.rtmp;

/** A VOD source named by file id, app id and play signature. */
public class TXPlayerAuthBuilder {
    String fileId;
    int appId;
    String sign;

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
