/*
 * Three products implementing Identity, each with a display name fixed at construction, one
 * predicate per constant, and an Identity value taken from EnumNames.nameOf.
 */
package com.alvero.license;

import com.google.gson.annotations.SerializedName;
import com.alvero.identity.Identity;
import com.alvero.util.enums.EnumNames;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Product identifiers; the SerializedName values are their Gson wire form and the ids that key
 * flags hold.
 */
public enum Product implements Identity {
    @SerializedName("yjp")
    YJP("Examplesoft Java Profiler"),

    @SerializedName("ym")
    YM("Examplesoft Watcher"),

    @SerializedName("ynp")
    YNP("Examplesoft .NET Profiler");

    /**
     * Human-readable label, kept apart from the identifier that getValue returns.
     */
    @NotNull
    private final String displayName;

    Product(@NotNull final String displayName) {
        this.displayName = displayName;
    }

    @NotNull
    public String getDisplayName() {
        return displayName;
    }

    public boolean isYjp() {
        return this == YJP;
    }

    public boolean isYm() {
        return this == YM;
    }

    public boolean isYnp() {
        return this == YNP;
    }

    @Override
    @NotNull
    public String getValue() {
        // nameOf is typed nullable; with assertions enabled, a constant lacking a name fails here
        // before it is returned as the Identity value.
        @Nullable final String str = EnumNames.nameOf(this);
        assert str != null;
        return str;
    }

}
