package com.prirono.bio2.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MyWaiterTest {

    @Test
    public void workRunsBehindTheDialogAndItsResultReachesStopOnTheUiThread() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Thread ui = Thread.currentThread();
        final List<String> seen = new CopyOnWriteArrayList<>();
        final Dialog[] dialog = new Dialog[1];
        MyWaiter waiter = new MyWaiter(activity, new MyWaiter.WaiterDelegate() {
            @Override
            public Object OnWaiterWork(MyWaiter w, Object... param) {
                seen.add("work ui=" + (Thread.currentThread() == ui) + " task=" + w.GetTaskId());
                w.UpdateWaiter("Saving...");
                return "result of " + param[0];
            }

            @Override
            public void OnWaiterUpdate(MyWaiter w, Object... param) {
                seen.add("update ui=" + (Thread.currentThread() == ui) + " " + param[0]);
                w.SetTitleAndMessage(null, (String) param[0]);
            }

            @Override
            public void OnWaiterStop(MyWaiter w, Object result) {
                seen.add("stop ui=" + (Thread.currentThread() == ui) + " " + result
                        + " dialog=" + dialog[0].isShowing());
            }
        }, "Loading...", 7);

        waiter.execute("x");
        dialog[0] = ShadowDialog.getLatestDialog();
        assertTrue(dialog[0].isShowing());
        waiter.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(
                "work ui=false task=7",
                "update ui=true Saving...",
                "stop ui=true result of x dialog=false"), seen);
    }
}
