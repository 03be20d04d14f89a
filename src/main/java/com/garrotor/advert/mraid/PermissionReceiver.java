/*
 * Handles the answer to the storage-permission request that a share with an image started. A
 * granted permission makes the bridge download the image and share it; a denied one shares the
 * rest without the image. The receiver then unregisters itself.
 */
package com.garrotor.advert.mraid;

import android.content.Context;
import android.content.Intent;

class PermissionReceiver extends VrvSdkBridge.PendingShare {
    final VrvSdkBridge bridge;

    PermissionReceiver(VrvSdkBridge bridge) {
        // PendingShare is an inner class of VrvSdkBridge, so its constructor has to be tied to an
        // enclosing bridge instance with this qualified call.
        bridge.super();
        this.bridge = bridge;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 60003 is the request code that share passes to PermissionChecker.requestPermission. A
        // broadcast with any other code is ignored, but it still unregisters the receiver below.
        if (intent.getIntExtra("RequestPermissionActivity.BroadCast.RequestCode", 0) == 60003) {
            if (intent.getBooleanExtra("RequestPermissionActivity.BroadCast.Result", false)) {
                bridge.jsInterface.handleDownload(service, text, action, imageUrl, callbackId);
            } else {
                bridge.jsInterface.runShareIntent(service, text, action, null, callbackId);
            }
        }
        bridge.unregisterPermissionReceiver();
    }
}
