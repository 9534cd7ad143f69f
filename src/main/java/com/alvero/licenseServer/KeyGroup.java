package com.alvero.licenseServer;

import com.alvero.license.Product;
import com.alvero.license.ProductCode;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One license with the sessions known for it. Both locked and unlocked sessions live in locks.
 */
final class KeyGroup {
    @NotNull
    public final License target;
    @NotNull
    public final ArrayList<UserSession> locks = new ArrayList<UserSession>();

    public KeyGroup(@NotNull License target) {
        if (target == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        this.target = target;
    }

    /**
     * Returns the first session whose product matches and whose code is equal, or null when there
     * is none.
     */
    @Nullable
    public UserSession find(@NotNull final Product product, @NotNull final ProductCode code) {
        if (product == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (code == null) throw new IllegalArgumentException("Parameter 2 must not be null");

        for (final UserSession l : locks)
            if (l.product.matches(product) && l.license.equals(code))
                return l;
        return null;
    }

}
