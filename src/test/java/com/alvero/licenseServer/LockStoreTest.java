/*
 * Checks that LockStore reads a lock file, one line per locked session, back into UserSession
 * objects marked as locked.
 */
package com.alvero.licenseServer;

import com.alvero.license.Product;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class LockStoreTest {
  @Test
  void locksWrittenBeforeARestartReadBackLocked(@TempDir Path dir) throws Exception {
    // The lines as LockStore.lock writes them: host id, product, user, then host_name= and the host.
    Files.writeString(dir.resolve("locked_T1"),
        "linux:box1 YJP alice smith host_name=box1.example\n\n  win:pc2 YNP bob\n");
    LockStore store = new LockStore(dir.toFile());

    // readLocks takes the key id and reads locked_<id>. Blank lines and leading spaces are
    // skipped. The words between the product and host_name= form the user, so "alice smith" keeps
    // its space, and a line without host_name= gets an empty host.
    List<UserSession> sessions = store.readLocks("T1");
    assertEquals(2, sessions.size());
    UserSession first = sessions.get(0);
    assertTrue(first.locked);
    assertEquals("alice smith", first.user);
    assertEquals("box1.example", first.host);
    assertEquals(Product.YJP, first.product);
    assertEquals("linux:box1", first.os.id);
    assertEquals("linux", first.os.getOsName());
    UserSession second = sessions.get(1);
    assertEquals("bob", second.user);
    assertEquals("", second.host);
    assertEquals(Product.YNP, second.product);

    // A missing lock file gives an empty list, while a line with no user after the product makes
    // readLocks throw.
    assertTrue(store.readLocks("T2").isEmpty());
    Files.writeString(dir.resolve("locked_T3"), "linux:box1 YJP\n");
    assertThrows(Exception.class, () -> store.readLocks("T3"));
  }
}
