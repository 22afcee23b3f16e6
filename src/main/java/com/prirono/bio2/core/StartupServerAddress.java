/*
 * Resolves the fixed host once in the background, so connection code gets an IPv4 literal instead
 * of blocking on its own lookup. start launches a daemon thread that runs the shared FutureTask,
 * and forConnection calls start itself, so callers need not. await waits only for a bounded time
 * and turns interruption, lookup failure and timeout into one UnknownHostException that carries
 * the original cause. firstIpv4 picks the first IPv4 entry in resolver order.
 */
package com.prirono.bio2.core;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Resolves {@link #HOST} to an IPv4 address on a background daemon thread,
 * so connections to it can {@link #await await} that result.
 */
public final class StartupServerAddress {

    public static final String HOST = "server.vendor.example";

    /**
     * The task runs at most once, so every later get returns the same address or rethrows the same
     * failure; a failed lookup is not retried.
     */
    private static final FutureTask<String> ADDRESS = new FutureTask<>(() ->
            firstIpv4(InetAddress.getAllByName(HOST)));

    /**
     * Read and written only under the class lock in start, so only one thread is ever created to
     * run the task.
     */
    private static boolean started;

    private StartupServerAddress() {
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        Thread thread = new Thread(ADDRESS, "signals-startup-dns");
        thread.setDaemon(true);
        thread.start();
    }

    /** Waits up to 8 seconds for the startup lookup of HOST; other hosts are returned unchanged. */
    public static String forConnection(String host) throws UnknownHostException {
        if (!HOST.equals(host)) {
            return host;
        }
        start();
        return await(ADDRESS, 8000);
    }

    static String await(FutureTask<String> task, long timeoutMillis)
            throws UnknownHostException {
        try {
            return task.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get cleared on the way out, so the caller can still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw failure(e);
        } catch (ExecutionException | TimeoutException e) {
            throw failure(e);
        }
    }

    static String firstIpv4(InetAddress[] addresses) throws UnknownHostException {
        for (InetAddress address : addresses) {
            if (address instanceof Inet4Address) {
                return address.getHostAddress();
            }
        }
        throw new UnknownHostException("No IPv4 address for " + HOST);
    }

    private static UnknownHostException failure(Exception e) {
        UnknownHostException result = new UnknownHostException(
                "Startup DNS unavailable for " + HOST);
        result.initCause(e);
        return result;
    }
}
