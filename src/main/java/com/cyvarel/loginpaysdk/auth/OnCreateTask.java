package com.cyvarel.loginpaysdk.auth;

/**
 * OnNewIntentTask for the intent TransferStationActivity was started with.
 */
class OnCreateTask implements Runnable {
    private final TransferStationActivity activity;

    OnCreateTask(TransferStationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        new OnNewIntentTask(activity, activity.getIntent()).run();
    }
}
