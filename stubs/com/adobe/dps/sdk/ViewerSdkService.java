/*
 * Stand-in for com.adobe.dps.sdk.ViewerSdkService (an Android service of the viewer SDK
 * that can't be had here), with only what the app uses: the service named in the manifest and
 * ApplicationModule, and its binder, which clients get from bindService.
 */
package com.adobe.dps.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class ViewerSdkService extends Service {
    private final SdkBinder _binder = new SdkBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    public static class SdkBinder extends Binder {
    }
}
