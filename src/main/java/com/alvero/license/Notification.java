/*
 * A Gson-mapped notice with HTML text and a priority, defaulting to an empty string and NORMAL.
 */
package com.alvero.license;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("ConstantConditions")
public final class Notification {
    @Expose
    @SerializedName("html")
    @NotNull
    private String html = "";

    @Expose
    @SerializedName("priority")
    @NotNull
    private Priority priority = Priority.NORMAL;


    @NotNull
    @Contract(pure = true)
    public String getHtml() {
        final String result = html;
        assert result != null;
        return result;
    }

    public void setHtml(@NotNull final String html) {
        assert html != null;
        this.html = html;
    }


    @NotNull
    @Contract(pure = true)
    public Priority getPriority() {
        final Priority result = priority;

        assert result != null;
        return result;
    }

    public void setPriority(@NotNull final Priority priority) {
        assert priority != null;
        this.priority = priority;
    }

}
