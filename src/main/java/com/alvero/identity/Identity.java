package com.alvero.identity;

import org.jetbrains.annotations.NotNull;

/**
 * A value that requests send to say what they are for, such as the product of a license request;
 * the license server reads it back as a Product.
 */
public interface Identity {
    @NotNull
    String getValue();
}
