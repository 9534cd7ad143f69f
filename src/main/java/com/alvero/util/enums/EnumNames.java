package com.alvero.util.enums;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Names of enum constants as they are written: a constant's SerializedName, else its Java name. */
public final class EnumNames {
  public static @NotNull String nameOf(@NotNull Enum<?> value) {
    try {
      SerializedName name = value.getDeclaringClass().getField(value.name()).getAnnotation(SerializedName.class);
      return name != null ? name.value() : value.name();
    } catch (NoSuchFieldException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The constant written as name, by its written or its Java name; null for a null name, and a
   * name that no constant has is an error.
   */
  public static <E extends Enum<E>> @Nullable E fromName(@Nullable String name, @NotNull Class<E> type) {
    if (name == null) {
      return null;
    }
    for (E value : type.getEnumConstants()) {
      if (value.name().equals(name) || nameOf(value).equals(name)) {
        return value;
      }
    }
    throw new IllegalArgumentException("Unknown " + type.getSimpleName() + ": " + name);
  }
}
