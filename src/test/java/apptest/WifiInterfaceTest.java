/*
 * Checks how the Wi-Fi interface tracks connectivity and reports it to native code. The default,
 * Wi-Fi and cellular network callbacks it registers are read from its fields by reflection and
 * driven by hand, and the strings recorded in Native.s_calls are compared along with the answers
 * of its static query methods. When the Wi-Fi callback has lost its network, the queries read the
 * capabilities of the active network instead. Further tests cover BSSID validation, scans reported
 * as distinct SSIDs, opening settings screens, and a DNS request that registers one callback and
 * reports each server once.
 */
package apptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnManager;
import android.net.VpnTransportInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.provider.Settings;

import com.torvivex.fbwifi.WifiInterface;
import com.torvivex.frogSIP.MainActivity;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import nativeside.Native;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.WifiScanResultBuilder;
import org.robolectric.util.ReflectionHelpers;

public class WifiInterfaceTest extends AppTest
{
    /**
     * Network with id 1, passed to every callback as the Wi-Fi network.
     */
    private static final Network WIFI = ShadowNetwork.newInstance(1);

    private ConnectivityManager connectivity()
    {
        return m_app.getSystemService(ConnectivityManager.class);
    }

    /** The callback that the app registered under that name, as the system knows it by request. */
    private NetworkCallback callback(String field)
    {
        // The field is read by reflection, and the assertion makes sure that very object is still
        // registered, so a replaced or removed callback fails the test.
        NetworkCallback callback = ReflectionHelpers.getField(WifiInterface.getInstance(), field);
        assertTrue(shadowOf(connectivity()).getNetworkCallbacks().contains(callback));
        return callback;
    }

    private static NetworkCapabilities capabilities(int transport, String bssid)
    {
        // Builds capabilities with one transport and a WifiInfo for SSID home and the given BSSID,
        // passed through as given.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(capabilities).setTransportInfo(new WifiInfo.Builder()
                .setSsid("home".getBytes(StandardCharsets.UTF_8)).setBssid(bssid).build());
        return capabilities;
    }

    @Test
    public void networkCallbacksReportModeWifiAndMobileData() throws Exception
    {
        MainActivity activity = start();

        // Wi-Fi on the default network yields mode 1 and clears the Wi-Fi denial; empty SSID and
        // BSSID reports come first, and only the Wi-Fi callback's capabilities fill them in.
        callback("m_defaultCallback").onCapabilitiesChanged(WIFI, capabilities(NetworkCapabilities.TRANSPORT_WIFI, "a4:2b:00:1c:ff:09"));
        callback("m_wifiCallback").onAvailable(WIFI);
        callback("m_wifiCallback").onCapabilitiesChanged(WIFI, capabilities(NetworkCapabilities.TRANSPORT_WIFI, "a4:2b:00:1c:ff:09"));
        // Any cellular network becoming available clears the mobile-data denial.
        callback("m_cellularCallback").onAvailable(ShadowNetwork.newInstance(2));

        assertEquals(Arrays.asList("wifiModeChanged(1)", "wifiDeniedChanged(false)", "wifiSsidChanged()",
                "wifiBssidChanged()", "wifiSsidChanged(\"home\")", "wifiBssidChanged(a4:2b:00:1c:ff:09)",
                "mobileDataDeniedChanged(false)"), Native.s_calls);
        assertEquals(1, WifiInterface.currentNetworkConnection(activity));
        // The SSID is returned in quotes, the BSSID as given.
        assertEquals("\"home\"", WifiInterface.currentWifiSsid(activity));
        assertEquals("a4:2b:00:1c:ff:09", WifiInterface.currentWifiBssid(activity));
        assertFalse(WifiInterface.wifiDenied(activity));
        assertFalse(WifiInterface.cellularDenied(activity));

        // The mode follows the default network's transport: 1 for Wi-Fi, 2 for cellular, 0 once it
        // is lost.
        callback("m_defaultCallback").onCapabilitiesChanged(WIFI, capabilities(NetworkCapabilities.TRANSPORT_CELLULAR, null));
        assertEquals(2, WifiInterface.currentNetworkConnection(activity));
        callback("m_wifiCallback").onLost(WIFI);
        callback("m_defaultCallback").onLost(WIFI);
        assertEquals(0, WifiInterface.currentNetworkConnection(activity));
        // Losing Wi-Fi marks it denied and clears the BSSID, which shows as the second-to-last
        // recorded call.
        assertTrue(WifiInterface.wifiDenied(activity));
        assertEquals("wifiBssidChanged()", Native.s_calls.get(Native.s_calls.size() - 2));

        // Deregistering removes every callback the interface registered.
        WifiInterface.deregisterNetworkCallbacks(activity);
        assertTrue(shadowOf(connectivity()).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void invalidBssidClearsTheWifiIdentity() throws Exception
    {
        start();

        // This BSSID fails isValidBssid, so both SSID and BSSID are reported empty even though an
        // SSID is present.
        callback("m_wifiCallback").onCapabilitiesChanged(WIFI, capabilities(NetworkCapabilities.TRANSPORT_WIFI, "02:00:00:00:00:00"));

        assertEquals(Arrays.asList("wifiSsidChanged()", "wifiBssidChanged()"), Native.s_calls);
    }

    @Test
    public void uncachedWifiIsReadFromTheActiveNetwork() throws Exception
    {
        MainActivity activity = start();
        // Losing Wi-Fi empties the cached state, so the queries below must read the active
        // network.
        callback("m_wifiCallback").onLost(WIFI);
        NetworkCapabilities vpn = capabilities(NetworkCapabilities.TRANSPORT_WIFI, "A4:2B:00:1C:FF:09");
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // A VPN network carries VPN transport info rather than WifiInfo, so no SSID can be read
        // and an empty string is returned.
        shadowOf(vpn).setTransportInfo(new VpnTransportInfo(VpnManager.TYPE_VPN_SERVICE, null));
        shadowOf(connectivity()).setNetworkCapabilities(connectivity().getActiveNetwork(), vpn);
        assertEquals("", WifiInterface.currentWifiSsid(activity));

        shadowOf(connectivity()).setNetworkCapabilities(connectivity().getActiveNetwork(),
                capabilities(NetworkCapabilities.TRANSPORT_WIFI, "A4:2B:00:1C:FF:09"));

        // With plain Wi-Fi capabilities the BSSID comes back as given, uppercase included, and the
        // SSID quoted.
        assertEquals("A4:2B:00:1C:FF:09", WifiInterface.currentWifiBssid(activity));
        assertEquals("\"home\"", WifiInterface.currentWifiSsid(activity));
    }

    @Test
    public void localNetworkIsDeniedOnlyOnUnvalidatedEthernet() throws Exception
    {
        MainActivity activity = start();
        Network active = connectivity().getActiveNetwork();
        NetworkCapabilities ethernet = ShadowNetworkCapabilities.newInstance();
        shadowOf(ethernet).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        // Unvalidated Ethernet counts as denied; adding the validated capability to the same
        // object, or switching to Wi-Fi, lifts the denial.
        shadowOf(connectivity()).setNetworkCapabilities(active, ethernet);
        assertTrue(WifiInterface.localNetworkDenied(activity));

        shadowOf(ethernet).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        assertFalse(WifiInterface.localNetworkDenied(activity));

        shadowOf(connectivity()).setNetworkCapabilities(active, capabilities(NetworkCapabilities.TRANSPORT_WIFI, null));
        assertFalse(WifiInterface.localNetworkDenied(activity));
    }

    @Test
    public void bssidMustBeSixColonPairsAndNoPlaceholder()
    {
        // Letter case does not matter, separators must be colons and six pairs are needed; the two
        // fixed addresses below and null are rejected.
        assertTrue(WifiInterface.isValidBssid("a4:2B:00:1c:FF:09"));
        assertFalse(WifiInterface.isValidBssid("a4-2b-00-1c-ff-09"));
        assertFalse(WifiInterface.isValidBssid("a4:2b:00:1c:ff"));
        assertFalse(WifiInterface.isValidBssid("02:00:00:00:00:00"));
        assertFalse(WifiInterface.isValidBssid("00:00:00:00:00:00"));
        assertFalse(WifiInterface.isValidBssid(null));
    }

    @Test
    public void scanSendsDistinctSsidsInFirstSeenOrder() throws Exception
    {
        MainActivity activity = start();
        WifiManager wifi = m_app.getSystemService(WifiManager.class);
        // Wi-Fi must be enabled, since with it off starting a scan registers nothing, as the next
        // test shows.
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setScanResults(Arrays.asList(
                new WifiScanResultBuilder().setWifiSsid(WifiSsid.fromBytes("home".getBytes())).build(),
                new WifiScanResultBuilder().setWifiSsid(WifiSsid.fromBytes("guest".getBytes())).build(),
                new WifiScanResultBuilder().setWifiSsid(WifiSsid.fromBytes("home".getBytes())).build()));

        // Results arriving between start and stop are sent once; the broadcast after stop adds
        // nothing. The repeated SSID is dropped, first-seen order kept, each SSID quoted and
        // joined by a backslash.
        WifiInterface.startScanningWifi(activity);
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
        WifiInterface.stopScanningWifi(activity);
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();

        assertEquals(Arrays.asList("availableWifis(\"home\"\\\"guest\")"), Native.s_calls);
    }

    @Test
    public void scanWithWifiOffRegistersNothing() throws Exception
    {
        MainActivity activity = start();
        // With Wi-Fi off no receiver is registered, so the broadcast reaches nothing and no call
        // is recorded.
        m_app.getSystemService(WifiManager.class).setWifiEnabled(false);

        WifiInterface.startScanningWifi(activity);
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();

        assertTrue(Native.s_calls.isEmpty());
    }

    @Test
    public void settingsScreensOpen() throws Exception
    {
        MainActivity activity = start();

        WifiInterface.openWifiSettings(activity);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        WifiInterface.openWirelessSettings(activity);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void dnsServersAreSentOnceInFirstSeenOrder() throws Exception
    {
        MainActivity activity = start();
        // Callbacks registered at start are removed first, so the count below sees only the DNS
        // callback.
        WifiInterface.deregisterNetworkCallbacks(activity);

        // Asking twice still registers a single callback.
        WifiInterface.getDnsServers(activity);
        WifiInterface.getDnsServers(activity);
        assertEquals(1, shadowOf(connectivity()).getNetworkCallbacks().size());
        LinkProperties link = new LinkProperties();
        link.setDnsServers(Arrays.asList(InetAddress.getByName("9.9.9.9"), InetAddress.getByName("1.1.1.1"),
                                         InetAddress.getByName("9.9.9.9")));
        // The repeated first server is sent only once; servers are joined by a backslash in
        // first-seen order.
        shadowOf(connectivity()).getNetworkCallbacks().iterator().next().onLinkPropertiesChanged(WIFI, link);

        assertEquals(Arrays.asList("availableDnsServers(9.9.9.9\\1.1.1.1)"), Native.s_calls);
    }
}
