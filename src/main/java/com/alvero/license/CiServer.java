package com.alvero.license;

import com.alvero.util.enums.EnumNames;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

/**
 * CI server a license is used on; the SerializedName values are the names License writes.
 */
public enum CiServer {
    @SerializedName("jenkins")
    JENKINS,

    @SerializedName("teamcity")
    TEAMCITY,

    @SerializedName("gitlab")
    GITLAB;

    @NotNull
    public String getName() {
        return EnumNames.nameOf(this);
    }
}
