package com.alvero.util;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;

import org.jetbrains.annotations.NotNull;

/** File helpers; file text is read and written as UTF-8. */
public final class PathUtils {
  /** The absolute, normalized path, as shown in messages. */
  public static @NotNull String describe(@NotNull File file) {
    return file.toPath().toAbsolutePath().normalize().toString();
  }

  public static @NotNull File toFile(@NotNull String path) {
    return new File(path);
  }

  public static @NotNull String readFile(@NotNull File file) throws IOException {
    return Strings.decodeUtf8(Files.readAllBytes(file.toPath()));
  }

  public static void writeFile(@NotNull File file, @NotNull String text) throws IOException {
    Files.write(file.toPath(), Strings.encodeUtf8(text));
  }

  public static void mkdirs(@NotNull File dir) throws IOException {
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("Cannot create directory " + describe(dir));
    }
  }

  /** Fills the whole buffer, failing if the reader ends first. */
  public static void readFully(@NotNull Reader reader, @NotNull char[] buffer) throws IOException {
    int offset = 0;
    while (offset < buffer.length) {
      int read = reader.read(buffer, offset, buffer.length - offset);
      if (read < 0) {
        throw new EOFException("read " + offset + " of " + buffer.length + " characters");
      }
      offset += read;
    }
  }
}
