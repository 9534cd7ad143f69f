/*
 * Maps the numeric product code stored in legacy keys to the comma-separated flag string that
 * License keeps in its flags field. Each listed code yields product and edition flags followed by
 * an "_id_<code>" entry, and any other code yields only that entry. The three constants name the
 * floating codes, which featuresFor matches as literals.
 */
package com.alvero.licenseServer;

import org.jetbrains.annotations.NotNull;

class ProductCodes {
  public static final int YNP_FLOATING = 5050;
  public static final int YJP_FLOATING = 4050;
  public static final int YJP_YNP_FLOATING = 6050;

  @NotNull
  public static String featuresFor(int code) {
    // E.g. 5050 gives "ynp,floating,shls,shls_no_host_id,_id_5050"; only 4050, 5050 and 6050 carry
    // the "floating" and "shls" entries that checkFloatingValid requires.
    switch (code) {
      case 4000:
        { String s = "yjp,ynp,eap," + fallbackId(code); if (s == null) { break; } return s; }
      case 4001:
        { String s = "yjp," + fallbackId(code); if (s == null) { break; } return s; }
      case 4002:
        { String s = "yjp,ynp," + fallbackId(code); if (s == null) { break; } return s; }
      case 4050:
        { String s = "yjp,floating,shls,shls_no_host_id," + fallbackId(code);  if (s == null) { break; } return s; }
      case 4051:
        { String s = "yjp,site," + fallbackId(code);  if (s == null) { break; } return s; }
      case 4004:   // Personal
        { String s = "yjp,personal," + fallbackId(code);  if (s == null) { break; } return s; }
      case 4003: // academic
        { String s = "yjp,academic," + fallbackId(code);  if (s == null) { break; } return s; }
      case 4005:
        { String s = "yjp,free," + fallbackId(code);  if (s == null) { break; } return s; }
      case 5002:
        { String s = "ynp," + fallbackId(code);  if (s == null) { break; } return s; }
      case 6050:
        { String s = "yjp,ynp,floating,shls,shls_no_host_id," + fallbackId(code);  if (s == null) { break; } return s; }
      case 5050:
        { String s = "ynp,floating,shls,shls_no_host_id," + fallbackId(code);  if (s == null) { break; } return s; }
      case 5001:
        { String s = "ynp," + fallbackId(code);  if (s == null) { break; } return s; }
      case 5051:
        { String s = "ynp,site," + fallbackId(code);  if (s == null) { break; } return s; }
      case 5004: // Personal
        { String s = "ynp,personal," + fallbackId(code);  if (s == null) { break; } return s; }
      case 5003: // Academic
        { String s = "ynp,academic," + fallbackId(code);  if (s == null) { break; } return s; }

      case 5005:
        { String s = "ynp,free," + fallbackId(code);  if (s == null) { break; } return s; }
      // An unlisted code, e.g. 1234, yields just "_id_1234", so isFloating and isLocked are false
      // for such keys.
      default:
        { String s = fallbackId(code);  if (s == null) { break; } return s; }
    }

    throw new IllegalStateException("Method must not return null");
  }

  @NotNull
  private static String fallbackId(int code) {
    // The "_id_" entry keeps the raw code visible in the flags, e.g. 4001 gives "_id_4001".
    String s = "_id_" + code;
    if (s == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return s;
  }
}
