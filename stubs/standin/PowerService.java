// Stand-in for the headset's system power service ("power", android.os.IPowerManager): keeps
// whether shutdown or sleep was asked for. A host registers asInterface() under "power".
package standin;

import android.os.IPowerManager;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class PowerService implements InvocationHandler {
    public boolean shutDown;
    public boolean asleep;
    public long sleepTime;

    public IPowerManager asInterface() {
        return (IPowerManager) Proxy.newProxyInstance(IPowerManager.class.getClassLoader(),
                new Class<?>[]{IPowerManager.class}, this);
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "shutdown":
                shutDown = true;
                return null;
            case "goToSleep":
                asleep = true;
                sleepTime = (Long) args[0];
                return null;
            case "wakeUp":
                asleep = false;
                return null;
            case "isInteractive":
                return !asleep && !shutDown;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            default:
                Class<?> type = method.getReturnType();
                return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
        }
    }
}
