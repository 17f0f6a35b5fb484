/*
 * Robolectric tests of two native modules, reached as JS would reach them. AlipayModule.pay is
 * checked both with the real payment task and with a shadow whose payV2 returns a fixed result;
 * each check waits on the main looper for the callback's first argument.
 * ConfigModule.getBusinessId is checked with and without the AGENT_ID meta-data entry, read from
 * the map it resolves with.
 */
package com.dormenix.agentapp.module;

import com.alipay.sdk.app.PayTask;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.dormenix.agentapp.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest {

    /** Test code alone makes Alipay answer paid. */
    @Implements(PayTask.class)
    public static class PaidPayTask {
        @Implementation
        public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
            Map<String, String> result = new HashMap<>();
            result.put("resultStatus", "9000");
            return result;
        }
    }

    @Test
    public void unpaidOrderCallsBackFalse() throws Exception {
        // Without the shadow the real PayTask runs, and the module calls back false.
        assertEquals(false, pay());
    }

    @Test
    @Config(shadows = PaidPayTask.class)
    public void paidOrderCallsBackTrue() throws Exception {
        assertEquals(true, pay());
    }

    private static Object pay() throws Exception {
        WritableMap params = Arguments.createMap();
        params.putString("orderInfo", "app_id=1&biz_content=order");
        final Object[] result = {null};
        Host.nativeModule(AlipayModule.class).pay(params, args -> result[0] = args[0]);
        // Runs the main looper until the callback has stored its argument.
        Host.idleUntil(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void businessIdIsTheAgentIdMetaDataElseTheDefault() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // Edits the package manager's own meta-data bundle, so the module sees each change on its
        // next call.
        android.os.Bundle metaData = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(packageName).applicationInfo.metaData;
        ConfigModule module = Host.nativeModule(ConfigModule.class);

        metaData.putString("AGENT_ID", "agent-7");
        assertEquals("agent-7", businessId(module));
        metaData.remove("AGENT_ID");
        // With the entry removed, the module falls back to its built-in default id.
        assertEquals("R1IgI0AGXbQ3Y", businessId(module));
    }

    private static String businessId(ConfigModule module) {
        final ReadableMap[] resolved = {null};
        // The value is read right after the call returns, so the module must resolve before
        // returning.
        module.getBusinessId(value -> resolved[0] = (ReadableMap) value);
        return resolved[0].getString("businessId");
    }
}
