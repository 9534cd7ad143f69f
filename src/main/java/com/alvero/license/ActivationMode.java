/*
 * Activation modes, mapped by Gson to and from lowercase wire names.
 */
package com.alvero.license;

import com.google.gson.annotations.SerializedName;

public enum ActivationMode {
    @SerializedName("auto")
    AUTO,

    @SerializedName("manual")
    MANUAL,

    @SerializedName("unknown")
    UNKNOWN
}
