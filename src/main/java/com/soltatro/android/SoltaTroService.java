/*
 * Runs the VPN in this order: onStartCommand either stops everything or bumps a session number and
 * queues connect on one worker thread. connect builds the engine config, optionally starts the
 * xray engine behind a loopback SOCKS port, establishes the TUN from the box config's first
 * inbound and starts the box engine on it. Results and engine deaths are posted to the main thread
 * and dropped unless their captured session still equals the current one, so work from an older
 * start or stop cannot change the status. A network callback keeps the chosen physical network in
 * a static field and sets it as the underlying network. Static mode and end-reason fields let the
 * activity read the state without binding.
 */
package com.soltatro.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The VPN service: owns the TUN and runs the selected location through the engines, each in its
 * own process. Box configs go to the TUN engine; an XHTTP node goes to the xray engine, which
 * serves a local SOCKS port that a box config then routes the TUN to.
 */
public final class SoltaTroService extends VpnService {
    static final String CONNECT = "com.soltatro.android.CONNECT";
    static final String DISCONNECT = "com.soltatro.android.DISCONNECT";
    /**
     * Extra holding the raw location JSON; a start intent without it is handled as a disconnect.
     */
    static final String CONFIG = "config";
    static final String CHANNEL = "kaa_vpn";
    /** The activity that shows the status. */
    static final VpnStatusOwner OWNER = new VpnStatusOwner();
    /**
     * Posted work runs on the main thread, where session, stopping and status are read and
     * changed.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Written by network callbacks and by follow, and read on the worker in establish, so it is
     * volatile; onDestroy resets it to null.
     */
    private static volatile Network physical;
    /**
     * One of PowerConnectView's OFF, CONNECTING or ON, read by the activity through mode().
     */
    private static volatile int mode = PowerConnectView.OFF;
    /**
     * Holds the last non-empty reason passed to status until takeEnded clears it.
     */
    private static volatile String ended = "";

    /**
     * A single thread runs connect and teardown in submission order, so a stop queued after a
     * start tears down only after that connect has finished.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private ConnectivityManager.NetworkCallback networks;
    private ParcelFileDescriptor tun;
    private EngineClient xray, box;
    /**
     * Incremented on every start, stop, end and destroy; posted work compares the value it
     * captured and returns when they differ.
     */
    private long session;
    /**
     * Set before a deliberate stop so engine deaths caused by teardown are not reported as
     * failures.
     */
    private boolean stopping;

    /** The physical network the service tracks, or null when it tracks none. */
    static Network physicalNetworkSnapshot() { return physical; }

    static int mode() { return mode; }

    /** Why the last connection ended, once; "" when it was ended by the user or not at all. */
    static String takeEnded() {
        String value = ended;
        ended = "";
        return value;
    }

    /**
     * The best non-VPN network with internet: validated, the system's default, then Ethernet,
     * Wi-Fi, cellular, then the current one.
     */
    static Network physicalNetwork(ConnectivityManager manager, Network current) {
        Network active = manager.getActiveNetwork();
        Map<String, Network> byId = new HashMap<>();
        List<PhysicalNetworkSelection.Candidate> candidates = new ArrayList<>();
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            // Skips networks whose capabilities are gone, lack internet, or are VPNs, including
            // this service's own TUN, which must never carry its own traffic.
            if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue;
            // Transport rank for the selection: Ethernet 3, Wi-Fi 2, cellular 1, anything else 0.
            int transport = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? 3
                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 2
                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 1 : 0;
            // The network handle is the id the selection works on; byId maps the chosen id back,
            // and a null or unknown choice yields null.
            String id = Long.toString(network.getNetworkHandle());
            byId.put(id, network);
            candidates.add(new PhysicalNetworkSelection.Candidate(id,
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                network.equals(active), transport, network.equals(current)));
        }
        return byId.get(PhysicalNetworkSelection.choose(candidates));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        // Any change to a matching network re-runs the whole choice rather than reacting to the
        // one network reported.
        networks = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) { follow(); }
            @Override public void onLost(Network network) { follow(); }
            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) { follow(); }
        };
        manager.registerNetworkCallback(new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), networks);
        // Sets physical immediately instead of waiting for the first callback.
        follow();
    }

    private void follow() {
        // The current choice is passed in so the selection can prefer keeping it.
        Network chosen = physicalNetwork(getSystemService(ConnectivityManager.class), physical);
        physical = chosen;
        // Passing null instead of an array lets the system use its default network when nothing
        // qualifies.
        setUnderlyingNetworks(chosen == null ? null : new Network[] {chosen});
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String config = intent == null ? null : intent.getStringExtra(CONFIG);
        // A null intent, a DISCONNECT action or a missing config all take the stop path.
        if (intent == null || DISCONNECT.equals(intent.getAction()) || config == null) {
            stopping = true;
            // An empty reason leaves any earlier end reason untouched.
            status(PowerConnectView.OFF, "");
            // The new session makes any connect still running ignore its own result.
            long current = ++session;
            worker.execute(() -> {
                teardown();
                // stopSelf is skipped if a newer start arrived while teardown was running.
                MAIN.post(() -> { if (current == session) stopSelf(); });
            });
            return START_NOT_STICKY;
        }
        stopping = false;
        // Goes foreground before the slow work begins; notification id 1 is updated in place once
        // connected.
        startForeground(1, notification(R.string.kaa_vpn_connecting));
        status(PowerConnectView.CONNECTING, "");
        long current = ++session;
        worker.execute(() -> connect(config, current));
        return START_NOT_STICKY;
    }

    private void connect(String raw, long current) {
        // Releases engines and TUN from any earlier connection before starting new ones.
        teardown();
        try {
            String built = Configs.build(new JSONObject(raw));
            JSONObject wrapper = new JSONObject(built);
            String boxConfig = built;
            if ("xray".equals(wrapper.optString("_kaa_engine"))) {
                // Credentials are fresh for each connection, so the box config built below can
                // authenticate to this xray instance's SOCKS inbound.
                int port = ProtocolProfiles.localPort();
                String user = ProtocolProfiles.secret(), pass = ProtocolProfiles.secret();
                // The death callback captures this session, so a death after a newer start is
                // ignored.
                xray = new EngineClient(this, XrayEngineService.class, this::protect, () -> died(current));
                // The xray engine gets no TUN; it only serves the loopback SOCKS port.
                xray.start(ProtocolProfiles.xray(wrapper.getJSONObject("node"), port, user, pass),
                    getFilesDir().getPath(), null);
                // The TUN is then routed to that SOCKS port instead of the node config.
                boxConfig = Configs.boxForSocks(port, user, pass);
            }
            // The TUN must exist before the box engine starts, because the engine is handed its
            // descriptor.
            tun = establish(new JSONObject(boxConfig).getJSONArray("inbounds").getJSONObject(0));
            box = new EngineClient(this, BoxEngineService.class, this::protect, () -> died(current));
            box.start(boxConfig, getFilesDir().getPath(), tun);
            MAIN.post(() -> {
                if (current != session) return;
                getSystemService(NotificationManager.class).notify(1, notification(R.string.kaa_vpn_connected));
                status(PowerConnectView.ON, "");
            });
        } catch (Exception failure) {
            teardown();
            MAIN.post(() -> { if (current == session) end(R.string.kaa_vpn_start_failed); });
        }
    }

    /** The TUN with the addresses and MTU of the box config's tun inbound. */
    private ParcelFileDescriptor establish(JSONObject inbound) throws Exception {
        Builder builder = new Builder().setSession("KAA").setMtu(inbound.getInt("mtu"));
        JSONArray addresses = inbound.getJSONArray("address");
        for (int index = 0; index < addresses.length(); index++) {
            // Each address must carry a prefix; with none, address[1] is out of range and connect
            // ends with start failed.
            String[] address = addresses.getString(index).split("/");
            builder.addAddress(address[0], Integer.parseInt(address[1]));
            boolean ip6 = address[0].contains(":");
            // Every address family present gets a default route, so all traffic of that family
            // enters the TUN.
            builder.addRoute(ip6 ? "::" : "0.0.0.0", 0);
            // The engine hijacks DNS; the peer address of the tun is where the system sends it.
            if (!ip6) builder.addDnsServer(address[0].substring(0, address[0].lastIndexOf('.') + 1)
                + (Integer.parseInt(address[0].substring(address[0].lastIndexOf('.') + 1)) + 1));
        }
        Network network = physical;
        // Set here as well so the TUN starts on the tracked network.
        if (network != null) builder.setUnderlyingNetworks(new Network[] {network});
        ParcelFileDescriptor descriptor = builder.establish();
        // establish returns null when the app holds no VPN permission; throwing sends connect into
        // its failure path.
        if (descriptor == null) throw new IllegalStateException("VPN not permitted");
        return descriptor;
    }

    private void died(long current) {
        // Ignored when the session moved on or a stop is in progress, since the engine then died
        // because it was closed.
        MAIN.post(() -> { if (current == session && !stopping) end(R.string.kaa_vpn_start_failed); });
    }

    private synchronized void teardown() {
        // The box engine closes before xray, so the TUN engine stops before the SOCKS engine it
        // may route to.
        if (box != null) box.close();
        if (xray != null) xray.close();
        box = null;
        xray = null;
        try {
            if (tun != null) tun.close();
        } catch (Exception ignored) {
        }
        tun = null;
    }

    /** Ends the connection with the reason the user is told. */
    private void end(int reason) {
        // Set first so engine deaths during this teardown are not reported again.
        stopping = true;
        // Drops any pending connect result or death report from the ended session.
        session++;
        status(PowerConnectView.OFF, I18n.text(reason));
        worker.execute(this::teardown);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onRevoke() {
        end(R.string.kaa_vpn_revoked);
    }

    @Override
    public void onDestroy() {
        // Reports a system stop only when the service was neither stopping nor already off.
        if (!stopping && mode != PowerConnectView.OFF) status(PowerConnectView.OFF, I18n.text(R.string.kaa_vpn_system_stopped));
        session++;
        getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networks);
        // shutdown lets this queued teardown still run before the worker ends.
        worker.execute(this::teardown);
        worker.shutdown();
        // Makes physicalNetworkSnapshot report no network once the service is gone.
        physical = null;
        super.onDestroy();
    }

    private static void status(int value, String reason) {
        mode = value;
        // An empty reason never overwrites a stored one.
        if (!reason.isEmpty()) ended = reason;
        Object owner = OWNER.current();
        // Only a MainActivity owner is refreshed; any other owner or none is left alone.
        if (owner instanceof MainActivity) ((MainActivity) owner).vpnStatus();
    }

    private Notification notification(int text) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists is allowed, so every notification can call this.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
            I18n.text(R.string.kaa_vpn_channel), NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE);
        // Request code 1 keeps this intent distinct from the open intent's code 0.
        PendingIntent disconnect = PendingIntent.getService(this, 1,
            new Intent(this, SoltaTroService.class).setAction(DISCONNECT), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.kaa_mark)
            .setContentTitle(I18n.text(R.string.kaa_message_8486098fca)).setContentText(I18n.text(text))
            .setContentIntent(open).setOngoing(true)
            .addAction(new Notification.Action.Builder(null, I18n.text(R.string.kaa_action_disconnect), disconnect).build())
            .build();
    }
}
