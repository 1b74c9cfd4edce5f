package com.soltatro.android;

import java.lang.ref.WeakReference;

/** Holds a weak reference to the object that currently owns the VPN status. */
final class VpnStatusOwner {
    private WeakReference<Object> owner = new WeakReference<>(null);

    synchronized void claim(Object value) {
        owner = new WeakReference<>(value);
    }

    synchronized Object current() {
        return owner.get();
    }

    /**
     * Compares identity, so a previous owner cannot release a newer claim.
     */
    synchronized boolean release(Object value) {
        if (owner.get() != value) return false;
        owner.clear();
        return true;
    }
}
