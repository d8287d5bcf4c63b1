/*
 * Starts and stops the native tun2socks library through JNI, handing it the VPN interface's file
 * descriptor and network settings. start copies its arguments into static fields, then, if a
 * descriptor was given, detaches the raw fd and passes it and those fields to the native
 * runTun2Socks. stop calls the native terminate. All state is static, so each call to start
 * overwrites the settings stored by the one before.
 */
package org.jalsaro.tulingx.android.vpn;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.ParcelFileDescriptor;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class Tun2Socks {
    private static final String TAG = Tun2Socks.class.getSimpleName();
    /**
     * Guards the load call in start so that call runs at most once per process.
     */
    private static boolean libraryLoaded = false;

    // -- TUN2SOCKS -- //
    private static ParcelFileDescriptor tunFd;
    private static int mtu;
    private static String socksAddress;
    private static String netmask;
    private static String dnsServer;
    private static String ipAddress;
    private static boolean udpEnabled;

    // -- STARTUP TUN2SOCKS -- //
    public static void start(ParcelFileDescriptor tunFd,
                             int mtu,
                             String socksAddress,
                             String netmask,
                             String dnsServer,
                             String ipAddress,
                             boolean udpEnabled) {
        if(!libraryLoaded) {
            System.loadLibrary("tun2socks");
            libraryLoaded = true;
        }

        Tun2Socks.tunFd = tunFd;
        Tun2Socks.mtu = mtu;
        Tun2Socks.socksAddress = socksAddress;
        Tun2Socks.netmask = netmask;
        Tun2Socks.dnsServer = dnsServer;
        Tun2Socks.ipAddress = ipAddress;
        Tun2Socks.udpEnabled = udpEnabled;

        // With a null descriptor the settings are still stored, but nothing native is started.
        if(Tun2Socks.tunFd != null) {
            // detachFd returns the raw int and leaves the ParcelFileDescriptor no longer owning
            // it, so closing that object later won't close the fd the native side uses. The
            // boolean goes over as 1 or 0 because the native method takes an int.
            runTun2Socks(Tun2Socks.tunFd.detachFd(),
                    Tun2Socks.mtu,
                    Tun2Socks.socksAddress,
                    Tun2Socks.netmask,
                    Tun2Socks.dnsServer,
                    Tun2Socks.ipAddress,
                    Tun2Socks.udpEnabled ? 1 : 0);
        }
    }

    // -- STOP TUN2SOCKS -- //
    public static void stop() {
        terminateTun2Socks();
    }

    // JNI methods
    private static native int runTun2Socks(int vpnInterfaceFileDescriptor,
                                           int vpnInterfaceMTU,
                                           String vpnIpAddress,
                                           String vpnNetMask,
                                           String socksServerAddress,
                                           String udpgwServerAddress,
                                           int udpgwTransparentDNS);
    private static native void terminateTun2Socks();

    static {
        // Runs when the class is first initialized, before any of its native methods can be
        // called.
        System.loadLibrary("tun2socks");
    }
}
