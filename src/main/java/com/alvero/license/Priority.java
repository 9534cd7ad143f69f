/*
 * Notification priority levels, read and written by Gson as lowercase names.
 */
package com.alvero.license;

import com.google.gson.annotations.SerializedName;

public enum Priority {
    @SerializedName("high")
    HIGH,

    @SerializedName("normal")
    NORMAL,

    @SerializedName("urgent")
    URGENT
}
