/*
 * A VpnService whose first start command spawns a thread that builds the tun interface, runs
 * Tun2Socks on a second thread and polls the static keepRunning flag every 100 ms. Clearing
 * keepRunning, from onRevoke, onDestroy or any other code, makes that thread stop Tun2Socks, join
 * it, clear running and stop the service. The two static volatile flags are the only state shared
 * across these threads.
 */
package org.jalsaro.tulingx.vpn;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.net.InetAddress;

import org.jalsaro.tulingx.android.vpn.Tun2Socks;

/**
 * The VPN service: it sets up the tunnel interface and hands it to Tun2Socks, which forwards the
 * traffic to the tunnel core's local SOCKS port. It runs until keepRunning is cleared.
 */
public class Service extends VpnService {
    /**
     * Set by onStartCommand and read by the polling loop; any thread may clear it to end the
     * tunnel.
     */
    public static volatile boolean keepRunning = false;
    /**
     * True from the start command until the tunnel thread finishes, so repeat start commands never
     * build a second tunnel.
     */
    private static volatile boolean running = false;

    private static final int MTU = 1500;
    private static final String ADDRESS = "10.0.0.2";
    private static final String NETMASK = "255.255.255.0";
    private static final String SOCKS_ADDRESS = "127.0.0.1:1080";
    private static final String DNS_SERVER = "10.0.0.1";

    public static boolean isRunning(Context context) {
        return running;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!running) {
            running = true;
            keepRunning = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runTunnel();
                }
            }, "vpn").start();
        }
        return START_STICKY;
    }

    private void runTunnel() {
        try {
            final ParcelFileDescriptor tun = new Builder()
                    .setMtu(MTU)
                    .addAddress(InetAddress.getByName(ADDRESS), 24)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .addDnsServer(InetAddress.getByName(DNS_SERVER))
                    .establish();
            // Tun2Socks.start blocks while it forwards, so it gets a thread of its own.
            Thread forwarder = new Thread(new Runnable() {
                @Override
                public void run() {
                    Tun2Socks.start(tun, MTU, SOCKS_ADDRESS, NETMASK, DNS_SERVER, ADDRESS, true);
                }
            }, "tun2socks");
            forwarder.start();
            while (keepRunning) {
                Thread.sleep(100);
            }
            // Stopping Tun2Socks first lets its blocking start return, so the join can finish.
            Tun2Socks.stop();
            forwarder.join();
        } catch (Exception e) {
            Log.e("Service", "VPN stopped: " + e);
        } finally {
            // Runs on success or failure, so isRunning turns false and a later start command can
            // build a new tunnel.
            running = false;
            stopSelf();
        }
    }

    @Override
    public void onRevoke() {
        keepRunning = false;
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        keepRunning = false;
        super.onDestroy();
    }
}
