package com.ea.android.eadroid.plugin.gcf;

import android.telephony.SmsManager;
import com.android.internal.telephony.ISms;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class SmsbDebugTest {
    @Test
    public void dbg() throws Exception {
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
                (proxy, method, args) -> method.getReturnType() == int.class ? 1
                        : method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        System.out.println("DBG binder=" + android.os.ServiceManager.getService("isms"));
        try {
            System.out.println("DBG sub=" + SmsManager.getDefault().getSubscriptionId());
            System.out.println("DBG parts=" + SmsManager.getDefault().divideMessage("PAY 10"));
        } catch (Throwable t) { t.printStackTrace(System.out); }
    }
}
