package com.alvero.licenseServer;

import com.alvero.common.HostId;
import com.alvero.license.Product;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One license with the sessions known for it. Both locked and unlocked sessions live in sessions.
 */
final class KeyGroup {
    @NotNull
    public final License license;
    @NotNull
    public final ArrayList<UserSession> sessions = new ArrayList<UserSession>();

    public KeyGroup(@NotNull License license) {
        if (license == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        this.license = license;
    }

    /**
     * Returns the first session whose product matches and whose host id is equal, or null when
     * there is none.
     */
    @Nullable
    public UserSession findSession(@NotNull final HostId hostId, @NotNull final Product product) {
        if (hostId == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (product == null) throw new IllegalArgumentException("Parameter 2 must not be null");

        for (final UserSession session : sessions)
            if (session.product == product && session.os.id.equals(hostId.id))
                return session;
        return null;
    }

}
