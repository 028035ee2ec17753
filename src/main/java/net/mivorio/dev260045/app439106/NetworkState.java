/*
 * Static checks that need no Context: a scan of the device's network interfaces, and two fixed
 * switches for caching.
 */
package net.mivorio.dev260045.app439106;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Answers whether the network can be used and whether tracks are cached, without a Context.
 */
public final class NetworkState {
    private NetworkState() {
    }

    /**
     * True when a network interface other than the loopback one is up.
     */
    public static boolean isAvailable() {
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration counts as no interface.
            while(interfaces != null && interfaces.hasMoreElements()) {
                final NetworkInterface networkInterface = interfaces.nextElement();
                // An interface that is up says nothing of internet reach; a connected Wi-Fi with
                // no route still returns true.
                if(networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failure to list interfaces is logged and reported as no network.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Downloaded tracks are kept and played from the cache.
     */
    public static boolean isCachingEnabled() {
        return true;
    }

    /**
     * Queued tracks are not downloaded ahead of playing.
     */
    public static boolean isPreCachingEnabled() {
        return false;
    }
}
