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

/**
 * Host stand-in for Android's DnsResolver, whose native resolver Robolectric lacks: a query is
 * answered by the JVM's own resolver (the test JVM's hosts file) on a thread of its own, through
 * the caller's executor, as the system answers it.
 */
@Implements(DnsResolver.class)
public class DnsResolverStandIn {
    @Implementation
    protected void query(Network network, String domain, int flags, Executor executor,
            CancellationSignal signal, DnsResolver.Callback<? super List<InetAddress>> callback) {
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
