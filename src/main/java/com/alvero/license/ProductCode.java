package com.alvero.license;

import com.google.gson.annotations.SerializedName;
import com.alvero.util.enums.EnumNames;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Product identifiers; the SerializedName values are their Gson wire form.
 */
public enum ProductCode {
    @SerializedName("yjp")
    YJP,

    @SerializedName("ym")
    YM,

    @SerializedName("ynp")
    YNP;

    public boolean isYjp() {
        return this == YJP;
    }

    public boolean isYm() {
        return this == YM;
    }

    public boolean isYnp() {
        return this == YNP;
    }

    /**
     * Wire name as given by EnumNames, asserted to exist for every constant.
     */
    @NotNull
    public String toWireValue() {
        @Nullable final String str = EnumNames.nameOf(this);
        assert str != null;
        return str;
    }

}
