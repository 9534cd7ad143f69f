package com.alvero.licenseServer;

import com.alvero.common.HostId;
import com.alvero.license.Product;

import org.jetbrains.annotations.NotNull;

/**
 * One user session for a host id and product. locked tells whether it is recorded in the lock
 * file; LockStore flips it.
 */
final class UserSession {
    @NotNull
    public final String user;
    @NotNull
    public final String host;
    @NotNull
    public final Product product;
    @NotNull
    public final HostId os;
    public long timestamp;
    public boolean locked;

    public UserSession(@NotNull final String user, @NotNull final String host, @NotNull final Product product, @NotNull final HostId os, final boolean locked) {
        if (user == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (host == null) throw new IllegalArgumentException("Parameter 2 must not be null");
        if (product == null) throw new IllegalArgumentException("Parameter 3 must not be null");
        if (os == null) throw new IllegalArgumentException("Parameter 4 must not be null");

        this.user = user;
        this.host = host;
        this.product = product;
        this.os = os;
        this.locked = locked;
        // Every construction stamps the current wall-clock time, including sessions read back from
        // a lock file.
        renewLease();
    }

    /**
     * Sets timestamp to the current time in milliseconds.
     */
    public void renewLease() {
        timestamp = System.currentTimeMillis();
    }
}
