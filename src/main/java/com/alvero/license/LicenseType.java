/*
 * Two license kinds mapped by Gson to lowercase names, with one boolean test per kind.
 */
package com.alvero.license;

import com.google.gson.annotations.SerializedName;

public enum LicenseType {
    @SerializedName("perpetual")
    PERPETUAL,

    @SerializedName("subscription")
    SUBSCRIPTION;


    public boolean isPerpetual() {
        return this == PERPETUAL;
    }

    public boolean isSubscription() {
        return this == SUBSCRIPTION;
    }

}
