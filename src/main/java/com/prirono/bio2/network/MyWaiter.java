package com.prirono.bio2.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs a delegate's work off the UI thread while a progress dialog shows. Progress updates and the
 * work's result reach the delegate on the UI thread; the dialog closes before OnWaiterStop runs.
 */
public class MyWaiter extends AsyncTask<Object, Object, Object> {

    public static abstract class WaiterDelegate {
        /** Runs on a background thread with the arguments given to execute. */
        public abstract Object OnWaiterWork(MyWaiter waiter, Object... param);

        /** Runs on the UI thread with what OnWaiterWork returned. */
        public abstract void OnWaiterStop(MyWaiter waiter, Object result);

        /** Runs on the UI thread for each UpdateWaiter call. */
        public void OnWaiterUpdate(MyWaiter waiter, Object... param) {
        }
    }

    private final Context mContext;
    private final WaiterDelegate mDelegate;
    private final String mMessage;
    private final int mTaskId;
    private ProgressDialog mDialog;

    public MyWaiter(Context context, WaiterDelegate delegate, String message) {
        this(context, delegate, message, 0);
    }

    public MyWaiter(Context context, WaiterDelegate delegate, String message, int taskId) {
        mContext = context;
        mDelegate = delegate;
        mMessage = message;
        mTaskId = taskId;
    }

    public int GetTaskId() {
        return mTaskId;
    }

    /** Called from OnWaiterWork to pass a message to OnWaiterUpdate. */
    public void UpdateWaiter(String message) {
        publishProgress(message);
    }

    /** A null title or message leaves that part of the dialog as it is. */
    public void SetTitleAndMessage(String title, String message) {
        if (mDialog == null) return;
        if (title != null) mDialog.setTitle(title);
        if (message != null) mDialog.setMessage(message);
    }

    @Override
    protected void onPreExecute() {
        mDialog = ProgressDialog.show(mContext, null, mMessage);
    }

    @Override
    protected Object doInBackground(Object... params) {
        return mDelegate.OnWaiterWork(this, params);
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        mDelegate.OnWaiterUpdate(this, values);
    }

    @Override
    protected void onPostExecute(Object result) {
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
        mDelegate.OnWaiterStop(this, result);
    }
}
