/*
 * Checks small helpers one by one under Robolectric. RuntimePermissions should ask only for
 * missing permissions, and MapValueHelper should convert map values or fall back. SystemUtils
 * reads manifest metadata, ReadRNVersion parses a version file, and OneHttpClient.isWiFi judges
 * the active network. Each test builds its own inputs, so none depends on another.
 */
package com.dormenix.agentapp.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dormenix.agentapp.app.RuntimePermissions;
import com.dormenix.agentapp.network.OneHttpClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void runtimePermissionsRequestOnlyWhatIsNotGranted() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only storage is granted, so phone state is the one permission left to ask for.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        RuntimePermissions permissions = new RuntimePermissions(activity);
        assertTrue(permissions.check(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertFalse(permissions.check(Manifest.permission.READ_PHONE_STATE));
        // request returns true when it had to ask, and the request sent with code 4 lists only
        // READ_PHONE_STATE even though both permissions were added.
        assertTrue(permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .add(Manifest.permission.READ_PHONE_STATE).request(activity, 4));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(4, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);

        // When every added permission is already granted, request asks for nothing and returns
        // false.
        assertFalse(new RuntimePermissions(activity).add(Manifest.permission.WRITE_EXTERNAL_STORAGE).request(activity, 2));

        // An empty result array counts as not granted; otherwise every entry must be
        // PERMISSION_GRANTED, so a single denial gives false.
        assertFalse(RuntimePermissions.verifyPermissions(new int[0]));
        assertTrue(RuntimePermissions.verifyPermissions(new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}));
        assertFalse(RuntimePermissions.verifyPermissions(new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
    }

    @Test
    public void mapValuesConvertOrFallBack() {
        Map<String, Object> map = new HashMap<>();
        map.put("number", 7);
        // Strings are trimmed before parsing, so " 12 " reads as the int 12 and as the string
        // "12".
        map.put("text", " 12 ");
        map.put("word", "twelve");
        map.put("decimal", "1.5");
        map.put("flag", true);
        map.put("flagText", "true");
        MapValueHelper helper = new MapValueHelper(map);

        assertEquals(7, helper.getInt("number"));
        assertEquals(12, helper.getInt("text"));
        // A value that doesn't parse, such as "twelve", and a missing key both give 0, or the
        // given default when one is passed.
        assertEquals(0, helper.getInt("word"));
        assertEquals(0, helper.getInt("missing"));
        assertEquals(7, helper.getInt("number", 3));
        assertEquals(3, helper.getInt("word", 3));
        assertEquals(3, helper.getInt("missing", 3));
        assertEquals(1.5f, helper.getFloat("decimal"), 0f);

        assertEquals("12", helper.getString("text"));
        assertEquals("7", helper.getString("number"));
        // getString turns a number into its text but gives null for a Boolean and for a missing
        // key.
        assertNull(helper.getString("flag"));
        assertNull(helper.getString("missing"));

        assertTrue(helper.getBool("flag"));
        // getBool is true only for a real Boolean true; the string "true" and a missing key both
        // give false.
        assertFalse(helper.getBool("flagText"));
        assertFalse(helper.getBool("missing"));
    }

    @Test
    public void metaDataReadsFallBackWhenAKeyIsMissing() {
        Context app = RuntimeEnvironment.getApplication();
        // The application's manifest metadata is read as an int or a string; a missing key gives 0
        // for ints and null for strings.
        assertEquals(2, SystemUtils.getIntMeta(app, "BUNDLE_VERSION"));
        assertEquals(0, SystemUtils.getIntMeta(app, "MISSING"));
        assertEquals("R1IgI0AGXbQ3Y", SystemUtils.getStringMeta(app, "AGENT_ID"));
        assertNull(SystemUtils.getStringMeta(app, "MISSING"));
        assertEquals("R1IgI0AGXbQ3Y", SystemUtils.getMetaInApplication(app, "AGENT_ID"));
        // A plain Activity declares no metadata of its own, so even a key the application has
        // comes back null here.
        assertNull(SystemUtils.metaDataInActivity(Robolectric.buildActivity(Activity.class).setup().get(), "AGENT_ID"));
    }

    @Test
    public void rnVersionIsTheFirstNonBlankLineElseZero() throws Exception {
        File file = new File(temporaryFolder.getRoot(), "version.txt");
        // A file that doesn't exist yet gives 0.
        assertEquals(0, ReadRNVersion.getRnVersion(file.getPath()));
        // Empty and space-only lines are skipped, and the first non-blank line, 42, wins over the
        // 43 below it.
        Files.write(file.toPath(), "\n  \n42\n43\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(42, ReadRNVersion.getRnVersion(file.getPath()));
        // A first non-blank line that isn't a plain number, such as "v42", gives 0.
        Files.write(file.toPath(), "v42\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, ReadRNVersion.getRnVersion(file.getPath()));
    }

    @Test
    public void wifiOnlyWhenTheActiveNetworkIsAConnectedWifi() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Only a connected WIFI network counts; a connected mobile network, a disconnected Wi-Fi
        // network and no active network each give false.
        shadowOf(manager).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.DetailedState.CONNECTED));
        assertTrue(OneHttpClient.isWiFi(app));
        shadowOf(manager).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, "MOBILE", NetworkInfo.DetailedState.CONNECTED));
        assertFalse(OneHttpClient.isWiFi(app));
        shadowOf(manager).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.DetailedState.DISCONNECTED));
        assertFalse(OneHttpClient.isWiFi(app));
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(OneHttpClient.isWiFi(app));
    }

    /** A network as Android's ConnectivityManager describes it. */
    private static NetworkInfo network(int type, String typeName, NetworkInfo.DetailedState state) {
        // Availability is always true and the connected flag follows the state; the type name is
        // set by reflection because newInstance takes no name.
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, type, 0, true, state == NetworkInfo.DetailedState.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        return info;
    }
}
