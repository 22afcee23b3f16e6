package com.prilevik;

import android.os.Bundle;

/**
 * Receives the pvr_manager events that PvrManager.addPvrCallback registers for: the bundle holds
 * "eventType" and "eventMessage".
 */
public interface PvrCallback {
    void onEventChanged(Bundle bundle);
}
