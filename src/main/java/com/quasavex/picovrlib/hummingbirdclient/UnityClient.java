/*
 * Chooses between two controller services using a hardware config id and Android system properties
 * read through the getprop command. bindService and unbindService both refresh the three static
 * fields and then apply the same rule. As long as the properties have not changed, a service is
 * therefore unbound by the same path that bound it. HbServiceConnection later reads the stored
 * config id and tracking mode when the service connects.
 */
package com.quasavex.picovrlib.hummingbirdclient;

import android.content.Context;
import android.util.Log;

import com.quasavex.picovrlib.cvcontrollerclient.ControllerClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class UnityClient{
    /**
     * Holds the tracking mode read from persist.pvr.sdk.trackingmode, or 0 when unset. It is
     * passed on to setPlatformAbility.
     */
    public static int mysysproc;
    /**
     * A value of 1 forces the HbClientActivity path whatever the config id is.
     */
    public static int myHBControllermode;
    /**
     * Holds the last config id passed to bindService or unbindService.
     */
    public static int myconfigfile;
    public static void bindService(Context mContext,int HardwareConfigID)
    {
        myconfigfile = HardwareConfigID;
        mysysproc = getSysproc();
        myHBControllermode = getProp_HBControllermode();
        Log.i("UnityClient","System proc = "+ mysysproc +" configfile =  "+ myconfigfile + "myHBControllermode = "+myHBControllermode);

        // Mode 1 wins. Otherwise config 0 or 1, or config 3 with tracking mode 1 or 3, binds
        // through HbClientActivity. For example, config 3 with tracking mode 2, or config 2, falls
        // through to ControllerClient. The condition calls getSysproc again, which starts another
        // getprop process instead of reusing mysysproc.
        if(myHBControllermode == 1)
        {
            Log.i("UnityClient" , "bind HBservice by myHBControllermode");
            HbClientActivity.bindHbService(mContext);
        }
        else if(myconfigfile == 0 ||myconfigfile == 1||(myconfigfile==3&&UnityClient.getSysproc()==1)||(myconfigfile==3&&UnityClient.getSysproc()==3))
        {
            Log.i("UnityClient" , "bind HBservice");
            HbClientActivity.bindHbService(mContext);
        }
        else
        {
            Log.i("UnityClient" , "bind CVservice");
            ControllerClient.bindControllerService(mContext);

        }
    }

    /**
     * Runs getprop and parses the first output line. No output, an empty line or an IOException
     * yields 0, while non-numeric text makes Integer.parseInt throw NumberFormatException to the
     * caller. The process is destroyed in finally after the read.
     */
    public static int getProp_HBControllermode() {
        String line = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("getprop persist.pvr.sdk.hbControllermode");
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            BufferedReader input = new BufferedReader(ir);
            line = input.readLine();

        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        if (line == null || line.isEmpty()) {
            return 0;
        }
        return Integer.parseInt(line);
    }

    /**
     * Uses the same read-and-parse steps as getProp_HBControllermode, for the tracking mode
     * property.
     */
    public static int getSysproc() {
        String line = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("getprop persist.pvr.sdk.trackingmode");
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            BufferedReader input = new BufferedReader(ir);
            line = input.readLine();

        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        if (line == null || line.isEmpty()) {
            return 0;
        }
        return Integer.parseInt(line);
    }
    /**
     * Returns the raw first line for any property name, without parsing it. The result is null
     * when the name is null, when getprop prints nothing, or when an IOException occurs.
     */
    public static String getSysproc(String prop) {
        String systemproc = null;
        if (prop == null) {
            Log.i("UnityClient","systemproc is null");
            return systemproc;
        }
        else {
            Process process = null;
            try {
                process = Runtime.getRuntime()
                        .exec("getprop " + prop);

                InputStreamReader inputreader = new InputStreamReader(
                        process.getInputStream());
                BufferedReader bufferedreader = new BufferedReader(inputreader);

                systemproc = bufferedreader.readLine();
                Log.i("UnityClient","systemproc is "+systemproc);
                return systemproc;

            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                if (process != null) {
                    process.destroy();
                }
            }
        }
        return systemproc;
    }


    /**
     * Picks the service to check with the config id and tracking-mode rule from bindService;
     * hbControllermode is not read here.
     */
    public static boolean isServiceExisted(Context mContext,int HardwareConfigID)
    {
        // This is only a default, since each branch overwrites it.
        boolean existed = true;
        if( HardwareConfigID == 0 ||HardwareConfigID == 1||(HardwareConfigID==3&&UnityClient.getSysproc()==1)||(HardwareConfigID==3&&UnityClient.getSysproc()==3)) {
            Log.i("UnityClient" , "start HBservice");
            existed = HbClientActivity.isHbServiceExisted(mContext);
        }
        else{
            Log.i("UnityClient" , "start CVservice");
            existed = ControllerClient.isControllerServiceExisted(mContext);
        }
        return existed;
    }

    /**
     * Rereads both properties and overwrites the stored fields before choosing, so the same rule
     * as bindService selects which service is unbound.
     */
    public static void unbindService(Context mContext,int HardwareConfigID)
    {
        myconfigfile = HardwareConfigID;
        mysysproc = getSysproc();
        myHBControllermode = getProp_HBControllermode();
        Log.i("UnityClient","System proc = "+ mysysproc +" configfile =  "+ myconfigfile + "myHBControllermode = "+myHBControllermode);

        if(myHBControllermode == 1)
        {
            Log.i("UnityClient" , "unbind HBservice by myHBControllermode");
            HbClientActivity.unbindHbService(mContext);
        }
        else if(myconfigfile == 0 ||myconfigfile == 1||(myconfigfile==3&&UnityClient.getSysproc()==1)||(myconfigfile==3&&UnityClient.getSysproc()==3))
        {
            Log.i("UnityClient" , "unbind HBservice");
            HbClientActivity.unbindHbService(mContext);
        }
        else
        {
            Log.i("UnityClient" , "unbind CVservice");
            ControllerClient.unbindControllerService(mContext);
        }
    }
}
