package com.alvero.license;

import com.google.gson.annotations.SerializedName;

/**
 * Seller of a license; SerializedName values are the Gson wire codes.
 */
public enum Vendor {
    @SerializedName("dr")
    DIGITAL_RIVER,

    @SerializedName("yk")
    ALVERO
}
