package com.soltatro.android.stubs;

import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Host stand-ins for Android's name lookups on a network, whose native resolver Robolectric lacks
 * (Robolectric shadows, named in robolectric.properties): each is answered by the JVM's own
 * resolver, which reads the test JVM's hosts file.
 */
public final class DnsStandIn {
    private DnsStandIn() {}

    /** DnsResolver's query, answered on a thread of its own through the caller's executor. */
    @Implements(DnsResolver.class)
    public static class Resolver {
        @Implementation
        protected void query(android.net.Network network, String domain, int flags, Executor executor,
                CancellationSignal signal, DnsResolver.Callback<? super List<InetAddress>> callback) {
            // The network, flags and cancellation signal are ignored here, unlike Android, which
            // resolves on that network and honours cancellation.
            new Thread(() -> {
                try {
                    List<InetAddress> answer = Arrays.asList(InetAddress.getAllByName(domain));
                    executor.execute(() -> callback.onAnswer(answer, 0));
                } catch (UnknownHostException unknown) {
                    executor.execute(() -> callback.onError(new DnsResolver.DnsException(DnsResolver.ERROR_SYSTEM, unknown)));
                }
            }, "dns-stand-in").start();
        }
    }

    /** Network.getAllByName. */
    @Implements(android.net.Network.class)
    public static class Lookup extends ShadowNetwork {
        @Implementation
        protected InetAddress[] getAllByName(String host) throws UnknownHostException {
            return InetAddress.getAllByName(host);
        }
    }
}
