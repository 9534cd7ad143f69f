/*
 * Period units, read and written by Gson as lowercase names.
 */
package com.alvero.license;

import com.google.gson.annotations.SerializedName;

public enum PeriodUnit {
    @SerializedName("month")
    MONTH,

    @SerializedName("year")
    YEAR,

    @SerializedName("unknown")
    UNKNOWN
}
