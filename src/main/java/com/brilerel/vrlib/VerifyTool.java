/*
 * Binds to an external verification service over its IVerify AIDL interface, sends an app id and
 * public key for asynchronous checking, and delivers integer result codes to the registered
 * NativeVerfyInterface and to a Unity object. The constructor starts a handler thread and sets the
 * static handler, bindVerifyService connects, and onServiceConnected stores the remote interface
 * in static state that verifyAPP and verifyAPPExt read. Each sent request schedules a -5 timeout
 * message, which serviceCallback cancels when a real code arrives. On disconnect a rebind is
 * scheduled, and on reconnection any request still holding credentials is sent again. Without a
 * constructed instance, requests fall back to the activity's static service and handler.
 */
package com.brilerel.vrlib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.prilevik.verify.ICallback;
import com.prilevik.verify.IVerify;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivityPico;

/**
 * Binds to the service in the "com.prilevik.verify" package, sends verification requests to it and
 * reports each result code to both the registered NativeVerfyInterface and the Unity object. A
 * success arrives later through serviceCallback; if no answer comes within TIME_OUT_DELAY (10000
 * ms), -5 is reported instead.
 */
public class VerifyTool {
    /**
     * Set by each request and cleared when serviceCallback receives an answer, so non-null values
     * after a disconnect mean a request is still unanswered and must be sent again on
     * reconnection.
     */
    public static String myappID ;
    public static String mypublicKey;
    /**
     * Set when the service disconnects, so the next onServiceConnected retries the pending request
     * instead of reporting a plain bind success.
     */
    public static boolean iserDied = false;
    /**
     * Shared by all instances; null before the first connection and again after a disconnect,
     * which makes requests report BIND_FAILD (-3).
     */
    private static IVerify verifyService;
    private Context context = null;
    /**
     * Set by the constructor; whether it is null decides if requests use this class's service and
     * handler or the activity's.
     */
    static VerifyTool.VerifyHandler handler;

    public static final int INVALID_PARAMS = -1;
    //验证服务不存在
    public static final int SERVICE_NOT_EXIST = -2;
    public static final int BIND_FAILD = -3;
    //调用接口异常
    public static final int EXCEPTION  = -4;
    /**
     * Delays are in milliseconds: 10 s for the verification timeout and 5 s before rebinding after
     * the service dies.
     */
    public static final int TIME_OUT_DELAY = 10000;
    public static final int TIME_BIND_DELAY = 5000;
    public static final int SERIVACE_DIED = -6;
    // Receives the asynchronous verification result and cancels the pending timeout (-5)
    private static ICallback serviceCallback = new ICallback.Stub()
    {
        public void callback(int code)
        {
            Log.i("VerifyTool", "callback# " + Thread.currentThread().toString());
            Log.i("VerifyTool", "callback# code:" + code);
            // Clearing the credentials stops a later reconnection from re-sending a request that
            // has already been answered.
            myappID = null;
            mypublicKey = null;
            if( VerifyTool.handler != null)
            {
                // The timeout is removed from the same handler that the request scheduled it on,
                // since both places use the same null test on VerifyTool.handler, so -5 is not
                // reported after a real code.
                VerifyTool.handler.removeMessages(-5);
            }else
            {
                UnityPlayerNativeActivityPico.mhandler.removeMessages(-5);
            }

            if( verfyCallback != null)
            {
                verfyCallback.verifyCallback(code);
            }
            // Unity is notified only when an object name is set; the code goes as a decimal
            // string, for example 0 becomes "0".
            if(HomeKeyReceiver.unityObjectName !=null && !HomeKeyReceiver.unityObjectName.equals(""))
            {
                Log.d("VerifyTool","callback verify result");
                UnityPlayer.UnitySendMessage(HomeKeyReceiver.unityObjectName, "verifyAPPCallback", "" + code);
            }
        }
    };
    ServiceConnection serviceConnection =  new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            verifyService = IVerify.Stub.asInterface(service);
            Log.d("VerifyTool", "connect ok");
            // A reconnection after the service died, with a request still unanswered, sends that
            // request again rather than signalling bind success.
            if( iserDied == true && mypublicKey !=null && myappID!= null)
            {
               int res = verifyAPPExt(context, myappID, mypublicKey);
                if( res != CALL_SUCCESS )
                {
                    if( verfyCallback != null)
                    {
                        verfyCallback.verifyCallback(res);
                    }
                    if(HomeKeyReceiver.unityObjectName !=null && !HomeKeyReceiver.unityObjectName.equals(""))
                    {
                        Log.d("VerifyTool","callback verify result");
                        UnityPlayer.UnitySendMessage(HomeKeyReceiver.unityObjectName, "verifyAPPCallback", "" + res);
                    }
                    // Cleared only when the retry failed, so a later connection reports bind
                    // success instead of retrying again.
                    iserDied = false;
                }
            }else
            {
                // The normal path for a first connection, or when nothing is pending: the listener
                // learns it may now call verifyAPP.
                if( verfyCallback != null)
                    verfyCallback.bindSuccessCallback();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            verifyService = null;
            iserDied = true;
            if(VerifyTool.handler != null)
            {
                VerifyHandler handler = VerifyTool.handler;
                // The pending timeout is dropped because the request will be re-sent on
                // reconnection; SERIVACE_DIED, 5000 ms later, calls bindVerifyService on the
                // handler thread.
                handler.removeMessages(-5);
                handler.sendEmptyMessageDelayed(SERIVACE_DIED,TIME_BIND_DELAY);
            }else
            {
                Log.i("VerifyTool","verify service died and  handler is null");
            }

            Log.d("VerifyTool", "disconnected");
        }
    };

    /**
     * Inner, non-static class, so it can call bindVerifyService with the outer instance's context
     * and serviceConnection; messages run on the thread started by the constructor.
     */
    private class VerifyHandler extends Handler
    {
        public VerifyHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                // Reached when no answer arrived within TIME_OUT_DELAY: -5 goes to both the
                // listener and Unity.
                case -5:
                    if( verfyCallback != null)
                        verfyCallback.verifyCallback(-5);
                    if(HomeKeyReceiver.unityObjectName !=null && !HomeKeyReceiver.unityObjectName.equals(""))
                    {
                        Log.d("VerifyTool","callback verify result");
                        UnityPlayer.UnitySendMessage(HomeKeyReceiver.unityObjectName, "verifyAPPCallback", "-5");
                    }
                    break;
                case SERIVACE_DIED:
                    bindVerifyService();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only one listener is held; registering replaces any earlier one.
     */
    public  static void registerCallback(NativeVerfyInterface nvi)
    {
        verfyCallback = nvi;
    }

    public static void unRegisterCallback(NativeVerfyInterface nvi)
    {
        // Clears the listener whatever argument is passed.
        verfyCallback = null;
    }

    /**
     * Each construction starts a new HandlerThread and overwrites the static handler, so the
     * latest instance's thread handles timeouts and rebinds.
     */
    public VerifyTool(Context context)
    {
        this.context = context;
        HandlerThread hthread = new HandlerThread("handler_thread");
        hthread.start();
        handler =  new VerifyHandler(hthread.getLooper());
    }

    public static NativeVerfyInterface verfyCallback = null;
    public final static int CALL_SUCCESS = 0;
    /**
     * Results go to the listeners, not to the returned boolean: failure codes right away, and
     * success or -5 later.
     */
    public static boolean verifyAPP(Context context, String appid, String publickey)
    {
        int result = VerifyTool.CALL_SUCCESS;
        if( appid == null && publickey == null)
        {
            Log.d("VerifyTool", "invalid params");
            return false;
        }else
        {
            // Kept so that onServiceConnected can send this request again if the service dies
            // before answering.
            myappID = appid;
            mypublicKey = publickey;

            // The installed-package check comes first; if the package is missing, -2 is reported
            // without touching the service.
            boolean res = VRDataUtils.checkAppInstalled(context, "com.prilevik.verify");
            if( res == false){
                Log.d("VerifyTool", "verify service not exist");
                result = VerifyTool.SERVICE_NOT_EXIST;
            }
            else
            {
                IVerify vservice = null;
                if(VerifyTool.handler != null)
                {
                    vservice = VerifyTool.verifyService;
                }
                else{
                    vservice = UnityPlayerNativeActivityPico.getVerifyService();
                    Log.d("VerifyTool", "verify service timeout");
                }
                if (vservice != null)
                {
                    try
                    {
                        vservice.verifyAsync(appid, context.getPackageName(), publickey, serviceCallback);
                        // The timeout is scheduled only after verifyAsync returns, so a failed
                        // call yields -4 with no later -5.
                        if( VerifyTool.handler !=  null)
                        {
                            VerifyTool.handler.sendEmptyMessageDelayed(-5,TIME_OUT_DELAY);
                        }else
                        {
                            UnityPlayerNativeActivityPico.mhandler.sendEmptyMessageDelayed(-5,TIME_OUT_DELAY);
                        }
                        Log.d("VerifyTool", "result = " + result);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        // Any exception from the remote call, such as a RemoteException when the
                        // service process is gone, becomes EXCEPTION (-4).
                        result = VerifyTool.EXCEPTION;
                    }
                }
                else
                {
                    Log.d("VerifyTool", "verify service is null");
                    result = VerifyTool.BIND_FAILD;
                }
            }
        }
        // Only failures are reported here. Zero means the request was sent, and its real code
        // arrives later through serviceCallback or the -5 timeout; for example, an uninstalled
        // service gives -2 at once.
        if(verfyCallback != null)
        {
            if( result !=  VerifyTool.CALL_SUCCESS)
            {
                verfyCallback.verifyCallback(result);
            }
        }

        if(HomeKeyReceiver.unityObjectName !=null && !HomeKeyReceiver.unityObjectName.equals(""))
        {
                if(result != VerifyTool.CALL_SUCCESS)
                {
                        Log.d("VerifyTool","callback verify result");
                        UnityPlayer.UnitySendMessage(HomeKeyReceiver.unityObjectName, "verifyAPPCallback", "" + result);
                }
        }
        return false;
    }

    /**
     * Same flow as verifyAPP without the parameter check, but the code is returned, letting
     * onServiceConnected see whether the retry was sent (0) or failed (-2, -3 or -4).
     */
    public static int verifyAPPExt(Context context, String appid, String publickey)
    {
        int result = VerifyTool.CALL_SUCCESS;

            myappID = appid;
            mypublicKey = publickey;

            boolean res = VRDataUtils.checkAppInstalled(context, "com.prilevik.verify");
            if( res == false){
                Log.d("VerifyTool", "verify service not exist");
                result = VerifyTool.SERVICE_NOT_EXIST;
            }
            else
            {
                IVerify vservice = null;
                if(VerifyTool.handler != null)
                {
                    vservice = VerifyTool.verifyService;
                }
                else{
                    vservice = UnityPlayerNativeActivityPico.getVerifyService();
                    Log.d("VerifyTool", "verify service timeout");
                }
                if (vservice != null)
                {
                    try
                    {
                        vservice.verifyAsync(appid, context.getPackageName(), publickey, serviceCallback);
                        if( VerifyTool.handler !=  null)
                        {
                            VerifyTool.handler.sendEmptyMessageDelayed(-5,TIME_OUT_DELAY);
                        }else
                        {
                            UnityPlayerNativeActivityPico.mhandler.sendEmptyMessageDelayed(-5,TIME_OUT_DELAY);
                        }
                        Log.d("VerifyTool", "result = " + result);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        result = VerifyTool.EXCEPTION;
                    }
                }
                else
                {
                    Log.d("VerifyTool", "verify service is null");
                    result = VerifyTool.BIND_FAILD;
                }
            }

        if(verfyCallback != null)
        {
            if( result !=  VerifyTool.CALL_SUCCESS)
            {
                verfyCallback.verifyCallback(result);
            }
        }

        if(HomeKeyReceiver.unityObjectName !=null && !HomeKeyReceiver.unityObjectName.equals(""))
        {
            if(result != VerifyTool.CALL_SUCCESS)
            {
                Log.d("VerifyTool","callback verify result");
                UnityPlayer.UnitySendMessage(HomeKeyReceiver.unityObjectName, "verifyAPPCallback", "" + result);
            }
        }


        return result;
    }

    /**
     * Binds with an explicit intent carrying both the action and the target package;
     * BIND_AUTO_CREATE starts the service if needed. The return value only says whether binding
     * began, and the connection itself arrives later in onServiceConnected. It returns false when
     * there is no context or binding throws.
     */
    public boolean bindVerifyService()
    {
        if(context == null)
        {
            return false;
        }

        boolean ret = false;
        Intent intent = new Intent("com.prilevik.verify.VERIFY_APP");
        intent.setPackage("com.prilevik.verify");

        try
        {
            ret = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }catch (Exception e)
        {
            Log.d("VerifyTool", "bind " +e.toString());
        }

        return  ret;
    }

    public void unbindVerifyService()
    {
        if( context == null)
        {
            return ;
        }

        try {
            // Android throws IllegalArgumentException when the connection is not registered, for
            // example after a failed bind; it is caught and logged here.
            context.unbindService(serviceConnection);
        }catch (Exception e)
        {
            Log.d("VerifyTool", "unbind " +e.toString());
        }

        return  ;
    }
}
