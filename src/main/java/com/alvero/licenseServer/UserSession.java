package com.alvero.licenseServer;

import com.alvero.license.Product;
import com.alvero.license.ProductCode;

import org.jetbrains.annotations.NotNull;

/**
 * One user session for a license code and product. locked tells whether it is recorded in the lock
 * file; LockStore flips it.
 */
final class UserSession {
    @NotNull
    public final String key;
    @NotNull
    public final String hostName;
    @NotNull
    public final ProductCode license;
    @NotNull
    public final Product product;
    public long lockTime;
    public boolean locked;

    public UserSession(@NotNull final String key, @NotNull final String hostName, @NotNull final ProductCode license, @NotNull final Product product, final boolean locked) {
        if (key == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (hostName == null) throw new IllegalArgumentException("Parameter 2 must not be null");
        if (license == null) throw new IllegalArgumentException("Parameter 3 must not be null");
        if (product == null) throw new IllegalArgumentException("Parameter 4 must not be null");

        this.key = key;
        this.hostName = hostName;
        this.license = license;
        this.product = product;
        this.locked = locked;
        // Every construction stamps the current wall-clock time, including sessions read back from
        // a lock file.
        renewTimestamp();
    }

    /**
     * Sets lockTime to the current time in milliseconds.
     */
    public void renewTimestamp() {
        lockTime = System.currentTimeMillis();
    }
}
