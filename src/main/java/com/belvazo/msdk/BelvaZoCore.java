/*
 * Writes a message to the Android debug log under the tag BelvaZoCore.
 */
package com.belvazo.msdk;

import android.util.Log;

public class BelvaZoCore {
    public static void sendLog(String msg) {
        Log.d("BelvaZoCore", msg);
    }
}
