/*
 * Bridges Android connectivity and Wi-Fi state to native code. The static entry points forward to
 * one eagerly created instance. Its NetworkCallbacks update volatile mode, SSID, BSSID and
 * availability fields, and push each change through the native methods. Queries read those cached
 * fields, and the SSID and BSSID getters fall back to a direct WifiInfo lookup when the cache is
 * empty. Scanning and DNS lookup report back asynchronously as backslash-joined lists. Callers
 * should pair register with deregister, and start scanning with stop scanning, on the same
 * activity.
 */
package com.torvivex.fbwifi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class WifiInterface {
    private static final String TAG = "WifiInterface";

    /**
     * Set lazily by _startScanningWifi and then read by WifiReceiver and startWifiScanLegacy, so
     * scan results need a prior start call.
     */
    public WifiManager m_wifiManager = null;
    /**
     * Non-null only while the scan receiver is registered; _stopScanningWifi sets it back to null
     * so a later start registers a fresh receiver.
     */
    public WifiReceiver m_wifiReceiver = null;

    /**
     * Built when the class loads, so getInstance hands out the same object on every call and all
     * static wrappers share its state.
     */
    private static final WifiInterface s_instance = new WifiInterface();
    public static WifiInterface getInstance() {
        return s_instance;
    }

    // Wifi broadcast receiver class
    class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent){
            // Only scan-result broadcasts are handled; any other action falls through and does
            // nothing.
            if(intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                List<ScanResult> results = m_wifiManager.getScanResults();

                // Keeps SSIDs in first-seen order and drops repeats, such as one network name
                // heard from several access points, with a linear contains check.
                List<String> ssid_list = new ArrayList<>();
                for (int i = 0; i < results.size(); i++) {
                    // On API 33 and up a result with a null WifiSsid contributes the empty string;
                    // deduplication keeps at most one such entry.
                    String ssid = "";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        WifiSsid wifiSsid = results.get(i).getWifiSsid();
                        if (wifiSsid != null) {
                            ssid = wifiSsid.toString();
                        }
                    } else {
                        ssid = results.get(i).SSID; // deprecated
                    }
                    if (!ssid_list.contains(ssid)) {
                        ssid_list.add(ssid);
                    }
                }

                if (WifiInterface.getInstance() != null) {
                    // The Java literal is one backslash character, so results "A", "B", "A" are
                    // sent as A\B; an empty scan sends an empty string.
                    WifiInterface.getInstance().availableWifis(String.join("\\", ssid_list));
                }
            }
        }
    }

    // connectivity change callback
    private NetworkCallback m_defaultCallback = null;
    /**
     * Each callback is stored in its field as it is registered, so _deregisterNetworkCallbacks can
     * unregister the same objects later.
     */
    private NetworkCallback m_wifiCallback = null;
    private NetworkCallback m_cellularCallback = null;
    private NetworkCallback m_dnsCallback = null;
    // 0 = none, 1 = wifi, 2 = cellular
    private volatile int m_wifiMode = 0;
    /**
     * Written both from callback threads and from the getters; SSID and BSSID are separate
     * volatile writes, so they are updated one after the other rather than as a pair.
     */
    private volatile String m_wifiSSID = "";
    private volatile String m_wifiBSSID = "";
    /**
     * Both availability flags start false, so the denied queries answer true until the matching
     * onAvailable callback fires.
     */
    private volatile boolean m_wifiAvailable = false;
    private volatile boolean m_mobileDataAvailable = false;

    /**
     * Registers three callbacks: the default-network one sets m_wifiMode, the Wi-Fi-transport one
     * tracks availability plus SSID and BSSID, and the cellular one tracks mobile data. Every
     * event is forwarded to the native side at once.
     */
    public void _registerNetworkCallbacks(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            Log.d(TAG, "_registerNetworkCallbacks");

            connectivityManager.registerDefaultNetworkCallback(m_defaultCallback = new NetworkCallback() {
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    // Wi-Fi is tested first, so a default network carrying both Wi-Fi and cellular
                    // transports reports mode 1.
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        m_wifiMode = 1;
                    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        m_wifiMode = 2;
                    } else {
                        m_wifiMode = 0;
                    }

                    wifiModeChanged(m_wifiMode);
                }

                @Override
                public void onLost(Network network) {
                    // Losing the default network reports mode 0; when a new default network
                    // appears, onCapabilitiesChanged sets the mode again.
                    m_wifiMode = 0;
                    wifiModeChanged(m_wifiMode);
                }
            });

            connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
                    m_wifiCallback = new NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            // On availability the SSID and BSSID are cleared and reported empty;
                            // the real values only arrive with the later onCapabilitiesChanged
                            // call.
                            m_wifiAvailable = true;

                            m_wifiSSID = "";
                            m_wifiBSSID = "";
                            wifiDeniedChanged(!m_wifiAvailable);
                            wifiSsidChanged(m_wifiSSID);
                            wifiBssidChanged(m_wifiBSSID);
                        }

                        @Override
                        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                            Log.d(TAG, "onCapabilitiesChanged");
                            WifiInfo connectionInfo = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                Log.d(TAG, "onCapabilitiesChanged getTransportInfo");
                                // From API 31 the WifiInfo comes from this network's capabilities.
                                // Below that it comes from WifiManager, which describes the
                                // current Wi-Fi connection whatever network triggered the
                                // callback.
                                connectionInfo = (WifiInfo) networkCapabilities.getTransportInfo();
                            } else { // deprecated
                                Log.d(TAG, "onCapabilitiesChanged getConnectionInfo");
                                WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
                                connectionInfo = wifiManager.getConnectionInfo();
                            }
                            if (connectionInfo != null) {
                                // Only a BSSID accepted by isValidBssid is kept. Otherwise both
                                // values are reset and reported empty, so the native side sees
                                // cleared values instead of stale ones.
                                if (isValidBssid(connectionInfo.getBSSID())) {
                                    m_wifiSSID = connectionInfo.getSSID();
                                    m_wifiBSSID = connectionInfo.getBSSID();
                                    Log.d(TAG, "onCapabilitiesChanged:" + m_wifiSSID + "/" + m_wifiBSSID);
                                } else {
                                    m_wifiSSID = "";
                                    m_wifiBSSID = "";
                                    Log.d(TAG, "onCapabilitiesChanged: SSID/BSSID not available!");
                                }
                                wifiSsidChanged(m_wifiSSID);
                                wifiBssidChanged(m_wifiBSSID);
                            } else {
                                // With no WifiInfo the cached values and the native side are left
                                // as they were.
                                Log.d(TAG, "onCapabilitiesChanged: getConnectionInfo() failed!");
                            }
                        }

                        @Override
                        public void onLost(Network network) {
                            m_wifiAvailable = false;

                            m_wifiSSID = "";
                            m_wifiBSSID = "";
                            wifiDeniedChanged(!m_wifiAvailable);
                            wifiSsidChanged(m_wifiSSID);
                            wifiBssidChanged(m_wifiBSSID);
                        }
                    });

            // The cellular request also requires the INTERNET capability, so a cellular network
            // without it never sets m_mobileDataAvailable.
            NetworkRequest networkRequest = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build();
            if (networkRequest != null) {
                connectivityManager.registerNetworkCallback(networkRequest, m_cellularCallback = new NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        m_mobileDataAvailable = true;

                        mobileDataDeniedChanged(!m_mobileDataAvailable);
                    }

                    @Override
                    public void onLost(Network network) {
                        m_mobileDataAvailable = false;

                        mobileDataDeniedChanged(!m_mobileDataAvailable);
                    }
                });
            }
        }
    }

    /**
     * Null checks skip callbacks that were never registered; the DNS callback is not touched here.
     */
    public void _deregisterNetworkCallbacks(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            Log.d(TAG, "_deregisterNetworkCallbacks");

            if (m_cellularCallback != null) {
                connectivityManager.unregisterNetworkCallback(m_cellularCallback);
            }

            if (m_wifiCallback != null) {
                connectivityManager.unregisterNetworkCallback(m_wifiCallback);
            }

            if (m_defaultCallback != null) {
                connectivityManager.unregisterNetworkCallback(m_defaultCallback);
            }
        }
    }

    /**
     * Returns the value cached by the default-network callback: 0 none, 1 Wi-Fi, 2 cellular. It
     * stays 0 until a callback has fired after registration.
     */
    public int _currentNetworkConnection(Activity activity) {
        return m_wifiMode;
    }

    public String _currentWifiSsid(Activity activity) {
        Log.d(TAG, "currentWifiSsid"+m_wifiSSID+"/"+m_wifiBSSID);
        // Only an empty or null cache triggers a live lookup. A valid result fills both SSID and
        // BSSID, so a following _currentWifiBssid call returns without another lookup.
        if ((m_wifiSSID == null) || (m_wifiSSID.isEmpty())) {
            WifiInfo connectionInfo = getWifiInfo(activity);
            Log.d(TAG, "currentWifiSsid1"+m_wifiSSID+"/"+m_wifiBSSID);
            // An invalid or missing BSSID leaves the cache empty, and the method then returns the
            // empty or null value it started with.
            if ((connectionInfo != null) && (isValidBssid(connectionInfo.getBSSID()))) {
                m_wifiSSID = connectionInfo.getSSID();
                m_wifiBSSID = connectionInfo.getBSSID();
                Log.d(TAG, "currentWifiSsid2"+m_wifiSSID+"/"+m_wifiBSSID);
            }
        }

        return m_wifiSSID;
    }

    public String _currentWifiBssid(Activity activity) {
        // Same lazy fill as _currentWifiSsid, keyed on the BSSID cache instead; it also refreshes
        // the SSID.
        if ((m_wifiBSSID == null) || (m_wifiBSSID.isEmpty())) {
            WifiInfo connectionInfo = getWifiInfo(activity);
            if ((connectionInfo != null) && (isValidBssid(connectionInfo.getBSSID()))) {
                m_wifiSSID = connectionInfo.getSSID();
                m_wifiBSSID = connectionInfo.getBSSID();
                Log.d(TAG, "currentWifiSsid:"+m_wifiSSID+"/"+m_wifiBSSID);
            }
        }
        return m_wifiBSSID;
    }

    /**
     * From API 31 this returns null unless an active network exists and carries WifiInfo; a VPN
     * over WiFi has the WiFi transport but the VPN's info. Below that it returns WifiManager's info
     * regardless of which network is active.
     */
    private WifiInfo getWifiInfo(Activity activity) {
        WifiInfo connectionInfo = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return null;
            }
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                return null;
            }
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            if ((networkCapabilities != null) && (networkCapabilities.getTransportInfo() instanceof WifiInfo)) {
                connectionInfo = (WifiInfo) networkCapabilities.getTransportInfo();
            }
        } else { // deprecated
            WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                connectionInfo = wifiManager.getConnectionInfo();
            } else {
                return null;
            }
        }

        return connectionInfo;
    }

    private void startWifiScanLegacy() {
        // Called only below API 31, where this method still requests a scan.
        m_wifiManager.startScan(); // deprecated
    }

    public void _startScanningWifi(Activity activity) {
        if (m_wifiManager == null)
            m_wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi switched off, nothing is registered and no scan is started.
        if ((m_wifiManager == null) || (!m_wifiManager.isWifiEnabled())) {
            return;
        }

        Log.d(TAG, "startScanningWifi");

        // The receiver is registered once per start and stop pair; repeated start calls below API
        // 31 just request another scan.
        if (m_wifiReceiver == null) {
            Log.d(TAG, "registerReceiver");
            m_wifiReceiver = new WifiReceiver();
            activity.registerReceiver(m_wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }

        // From API 31 no scan is requested here, so the receiver only gets broadcasts for scans
        // the system runs itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            startWifiScanLegacy();
        }
    }

    public void _stopScanningWifi(Activity activity) {
        if (m_wifiReceiver != null) {
            Log.d(TAG, "stopScanningWifi");
            // Needs the same activity that registered the receiver; unregisterReceiver throws
            // IllegalArgumentException for a receiver it does not know.
            activity.unregisterReceiver(m_wifiReceiver);
            m_wifiReceiver = null;
        }
    }

    public void _openWifiSettings(Activity activity) {
        // No intent flags are added, so the settings screen opens on top of the given activity's
        // task.
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        activity.startActivity(intent);
    }

    public void _openWirelessSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        activity.startActivity(intent);
    }

    /**
     * Mirrors the cellular callback: it stays true until a cellular network with internet
     * capability becomes available, and turns true again when that network is lost.
     */
    public boolean _cellularDenied(Activity activity) {
        return !m_mobileDataAvailable;
    }

    public boolean _wifiDenied(Activity activity) {
        // Mirrors the Wi-Fi-transport callback, not the current default network, so Wi-Fi can
        // count as available while cellular is the default.
        return !m_wifiAvailable;
    }

    /**
     * Returns the negation of NET_CAPABILITY_VALIDATED only when the active network uses Ethernet
     * transport. In every other case, including a missing connectivity service, it returns false.
     */
    public boolean _localNetworkDenied(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
        }
        return false;
    }

    public void _getDnsServers(Activity activity) {
        // The result is not returned; it arrives later through availableDnsServers. Unlike
        // registerNetworkCallback, requestNetwork asks the system to bring up or keep a matching
        // network.
        Log.d(TAG, "getDnsServers");
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            NetworkRequest networkRequest = builder.build();
            // Matches a network with either transport. Each call replaces the previous request, and
            // the callback reports on every link-property change of that network, not just once.
            if (m_dnsCallback != null) {
                connectivityManager.unregisterNetworkCallback(m_dnsCallback);
            }
            connectivityManager.requestNetwork(networkRequest, m_dnsCallback = new NetworkCallback() {
                // works both for cellular and wifi
                @Override
                public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                    Log.d(TAG, "onLinkPropertiesChanged");
                    // Addresses are turned into text with getHostAddress, deduplicated in
                    // first-seen order and sent as one backslash-joined string; a network with no
                    // DNS servers sends an empty string.
                    List<InetAddress> dnsServers = linkProperties.getDnsServers();
                    List<String> serverList = new ArrayList<>();
                    for (int i = 0; i < dnsServers.size(); i++) {
                        String server = dnsServers.get(i).getHostAddress();
                        Log.d(TAG,"DNS: " + server);

                        if (!serverList.contains(server)) {
                            serverList.add(server);
                        }
                    }
                    if (WifiInterface.getInstance() != null) {
                        WifiInterface.getInstance().availableDnsServers(String.join("\\", serverList));
                    }
                }
            });
        }
    }

    // static methods for jni access
    public static void registerNetworkCallbacks(Activity activity) {
        // Each static wrapper forwards to the shared instance; if no instance is available, each
        // falls back to a neutral value: 0, an empty string or false.
        Log.d(TAG, "registerNetworkCallbacks");
        if (WifiInterface.getInstance() != null) {
            WifiInterface.getInstance()._registerNetworkCallbacks(activity);
        }
    }

    public static void deregisterNetworkCallbacks(Activity activity) {
        Log.d(TAG, "deregisterNetworkCallbacks");
        if (WifiInterface.getInstance() != null) {
            WifiInterface.getInstance()._deregisterNetworkCallbacks(activity);
        }
    }

    public static int currentNetworkConnection(Activity activity) {
        if (WifiInterface.getInstance() != null) {
            return WifiInterface.getInstance()._currentNetworkConnection(activity);
        }
        // The fallback 0 is the same value _currentNetworkConnection uses for no connection.
        return 0; // none
    }

    public static String currentWifiSsid(Activity activity) {
        Log.d(TAG, "currentWifiSsid");
        if (WifiInterface.getInstance() != null) {
            return WifiInterface.getInstance()._currentWifiSsid(activity);
        }
        return "";
    }

    public static String currentWifiBssid(Activity activity) {
        if (WifiInterface.getInstance() != null) {
            return WifiInterface.getInstance()._currentWifiBssid(activity);
        }
        return "";
    }

    public static void startScanningWifi(Activity activity) {
        if (WifiInterface.getInstance() != null) {
            WifiInterface.getInstance()._startScanningWifi(activity);
        }
    }

    public static void stopScanningWifi(Activity activity) {
        if (WifiInterface.getInstance() != null) {
            WifiInterface.getInstance()._stopScanningWifi(activity);
        }
    }

    public static void openWifiSettings(Activity activity) {
        if (WifiInterface.getInstance() != null) {
            WifiInterface.getInstance()._openWifiSettings(activity);
        }
    }

    public static void openWirelessSettings(Activity activity) {
        if (WifiInterface.getInstance() != null) {
            WifiInterface.getInstance()._openWirelessSettings(activity);
        }
    }

    public static boolean cellularDenied(Activity activity) {
        if (WifiInterface.getInstance() != null) {
            return WifiInterface.getInstance()._cellularDenied(activity);
        }
        // Falling back to false means "not denied", the opposite of the instance's starting
        // answer, which is true until cellular becomes available.
        return false;
    }

    public static boolean wifiDenied(Activity activity) {
        if (WifiInterface.getInstance() != null) {
            return WifiInterface.getInstance()._wifiDenied(activity);
        }
        return false;
    }

    public static boolean localNetworkDenied(Activity activity) {
        if (WifiInterface.getInstance() != null) {
            return WifiInterface.getInstance()._localNetworkDenied(activity);
        }
        return false;
    }

    public static void getDnsServers(Activity activity) {
        if (WifiInterface.getInstance() != null) {
            WifiInterface.getInstance()._getDnsServers(activity);
        }
    }

    // native callbacks
    public native void wifiSsidChanged(String ssid);
    /**
     * Implemented in native code and called from the network callbacks and the scan receiver, so
     * they run on those callback threads rather than on the thread that called the static methods.
     */
    public native void wifiBssidChanged(String bssid);
    public native void wifiModeChanged(int mode);
    public native void availableWifis(String ssidList);
    public native void wifiDeniedChanged(boolean denied);
    public native void mobileDataDeniedChanged(boolean denied);
    public native void availableDnsServers(String dnsList);

    /**
     * Needs six colon-separated hex pairs in either case, and rejects the two listed fixed
     * addresses. For example, "AA:bb:01:02:03:04" passes, while "AA-BB-01-02-03-04", null and
     * "02:00:00:00:00:00" fail.
     */
    public static boolean isValidBssid(String bssid) {
        return bssid != null && bssid.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}") &&
                !"02:00:00:00:00:00".equals(bssid) && !"00:00:00:00:00:00".equals(bssid);
    }
}
