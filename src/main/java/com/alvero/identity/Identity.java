package com.alvero.identity;

import org.jetbrains.annotations.NotNull;

/**
 * Something that requests name by a value, such as the product a license request is for; the
 * license server reads the value back as a Product.
 */
public interface Identity {
    @NotNull
    String getValue();
}
