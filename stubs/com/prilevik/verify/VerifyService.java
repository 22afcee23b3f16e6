// Stand-in for the headset's app verify service (action com.prilevik.verify.VERIFY_APP):
// it keeps the requests it is sent and always refuses them, answering later on the main thread.
package com.prilevik.verify;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class VerifyService extends Service {
    /** The code every request is answered with: not verified. */
    public static final int REFUSED = 1;
    public final List<String> requests = new ArrayList<>();

    public final IVerify.Stub binder = new IVerify.Stub() {
        @Override
        public void verifyAsync(String appId, String packageName, String publicKey, ICallback callback) {
            synchronized (requests) {
                requests.add(packageName + "/" + appId);
            }
            if (callback == null) return;
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    callback.callback(REFUSED);
                } catch (RemoteException e) {
                    // the caller has gone
                }
            });
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
