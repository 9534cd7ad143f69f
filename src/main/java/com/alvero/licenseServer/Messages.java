package com.alvero.licenseServer;

import com.alvero.license.Product;

import org.jetbrains.annotations.NotNull;

/**
 * User-facing error texts for license server replies. Each text embeds the key uid so the key can
 * be identified.
 */
public final class Messages {

  @NotNull
  public static String notForProductMessage(@NotNull String uid, @NotNull Product p) {
    if (uid == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (p == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    // Only YJP, YNP and YM have product names. Any other Product falls back to its enum name.
    switch (p) {
      case YJP: {
        String message = "License " + uid + " is not for Examplesoft Java Profiler";
        if (message == null) {
          break;
        }
        return message;
      }
      case YNP: {
        String message = "License " + uid + " is not for Examplesoft .NET Profiler";
        if (message == null) {
          break;
        }
        return message;
      }
      case YM: {
        String message = "License " + uid + " is not for Examplesoft Watcher";
        if (message == null) {
          break;
        }
        return message;
      }
      default: {
        String message = "License " + uid + " is not for the product " + p;
        if (message == null) {
          break;
        }
        return message;
      }
    }
    throw new IllegalStateException("Method must not return null");
  }

  @NotNull
  public static String unknownKeyMessage(@NotNull String uid) {
    if (uid == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    String message = "Unknown license key " + uid;
    if (message == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return message;
  }

  @NotNull
  public static String floatingBusyMessage(@NotNull String uid, @NotNull String users) {
    if (uid == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (users == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    // users is appended verbatim after a blank line. The caller formats the list.
    String message = "No floating licenses are available at this moment (key " + uid +
                     ").\n\nThe licenses are currently used by:\n" + users;
    if (message == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return message;
  }

  @NotNull
  public static String emptyUserInfoMessage() {
    return "Empty user info parameter";
  }

  public static String lockedSessionMessage(@NotNull String uid,
                                            @NotNull String sessionId,
                                            @NotNull Product product) {
    if (uid == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (sessionId == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (product == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    return "Unknown locked session (key " + uid + ", ID=" + sessionId + ", " + product.getValue() + ")";
  }
}
