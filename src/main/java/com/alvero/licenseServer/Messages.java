/*
 * Builds the user-facing error texts for license checks, each embedding the key's uid along with a
 * product, host or user list. Every method is a standalone static helper and they share no state.
 * Null arguments are rejected with IllegalArgumentException before any text is built.
 */
package com.alvero.licenseServer;

import com.alvero.license.Product;

import org.jetbrains.annotations.NotNull;

public final class Messages {

  @NotNull
  public static String notForProductMessage(@NotNull String uid, @NotNull Product product) {
    if (uid == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (product == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    // YJP, YNP and YM get display names; every other Product value falls back to the enum's own
    // string form.
    switch (product) {
      case YJP:
        return "License " + uid + " is not for Examplesoft Java Profiler";
      case YNP:
        return "License " + uid + " is not for Examplesoft .NET Profiler";
      case YM:
        return "License " + uid + " is not for Examplesoft Watcher";
      default:
        return "License " + uid + " is not for the product " + product;
    }
  }

  @NotNull
  public static String unknownKeyMessage(@NotNull String uid) {
    if (uid == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    return "Unknown license key " + uid;
  }

  @NotNull
  public static String floatingBusyMessage(@NotNull String uid, @NotNull String users) {
    if (uid == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (users == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    // users is appended verbatim after a blank line, so any formatting of the list has to be done
    // by the caller.
    return "No floating licenses are available at this moment (key " + uid +
           ").\n\nThe licenses are currently used by:\n" + users;
  }

  @NotNull
  public static String emptyUserInfoMessage() {
    return "Empty user info parameter";
  }

  public static String lockedSessionMessage(@NotNull String uid,
                                            @NotNull String hostId,
                                            @NotNull Product product) {
    if (uid == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (hostId == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (product == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    // Uses product.getValue() here, not the display names that notForProductMessage uses.
    return "Unknown locked session (key " + uid + ", ID=" + hostId + ", " + product.getValue() + ")";
  }
}
