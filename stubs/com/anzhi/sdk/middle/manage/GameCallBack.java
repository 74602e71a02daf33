// Stand-in for the Anzhi store SDK's callback type (no registry serves the SDK).
package com.anzhi.sdk.middle.manage;

public interface GameCallBack {
    void callBack(int type, String result);
}
