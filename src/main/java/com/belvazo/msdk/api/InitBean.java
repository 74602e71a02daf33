/*
 * Holds the app id and app key; Platform keeps the instance it was built with for its subclasses.
 */
package com.belvazo.msdk.api;

public class InitBean {
    private String appid;
    private String appkey;

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }
}
