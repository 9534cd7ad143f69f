/*
 * Builds small help trees in a temporary directory and checks how TopicIndex loads them. A
 * playlist lists topic ids in order, and an id that is a subdirectory is expected to have its own
 * topic file and playlist. Trees with repeated or unknown ids, the wrong root element or broken
 * markup must be refused with an exception.
 */
package com.alvero.help;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import static org.junit.jupiter.api.Assertions.*;

class TopicIndexTest {
  @TempDir
  Path dir;

  /**
   * Creates the parent directories first, so that nested paths such as "guide/playlist" can be
   * written.
   */
  private void write(String path, String text) throws Exception {
    Files.createDirectories(dir.resolve(path).getParent());
    Files.writeString(dir.resolve(path), text);
  }

  @Test
  void nestedPlaylistsBuildTheTopicTree() throws Exception {
    // Besides the two ids, the playlist holds a '#' line and a blank line, yet the root must end
    // up with exactly two children.
    write("playlist", "# topics\nintro\n\nguide\n");
    write("intro.xml", "<topic name='Intro'>Run <code>app {file}</code> or <code>x</code></topic>");
    write("guide/guide.xml", "<topic name='Guide'/>");
    write("guide/playlist", "advanced\n");
    write("guide/advanced.xml", "<topic name='Advanced' alias='adv'/>");

    TopicIndex index = new TopicIndex(dir.toFile());
    TopicIndex.TopicNode root = index.loadTopics();
    // "index" is expected among the ids even though no file of that name is written.
    assertEquals(Set.of("intro", "guide", "advanced", "index"), index.getIds());
    assertEquals(2, root.children.size());
    TopicIndex.TopicNode guide = root.children.get(1);
    TopicIndex.TopicNode advanced = guide.children.get(0);
    assertEquals("Advanced", advanced.getName());
    assertEquals("adv", advanced.getAlias());
    // advanced is two levels deep, yet its only ancestor is guide, so the root does not count as
    // an ancestor.
    assertEquals(2, advanced.getDepth());
    assertArrayEquals(new TopicIndex.TopicNode[]{guide}, advanced.getAncestors());

    // A code element holding {file} must gain class "nobr" and an i child, while the plain one
    // gets no class.
    Element code = (Element) root.children.get(0).element.getElementsByTagName("code").item(0);
    assertEquals("nobr", code.getAttribute("class"));
    assertEquals("i", code.getElementsByTagName("i").item(0).getNodeName());
    assertEquals("", ((Element) root.children.get(0).element.getElementsByTagName("code").item(1)).getAttribute("class"));
  }

  @Test
  void badTreesAreRefused() throws Exception {
    write("playlist", "intro\nguide\n");
    write("intro.xml", "<topic name='Intro'/>");
    write("guide/guide.xml", "<topic name='Guide'/>");
    write("guide/playlist", "intro\n");
    write("guide/intro.xml", "<topic name='Again'/>");
    assertTrue(assertThrows(RuntimeException.class, () -> new TopicIndex(dir.toFile()).loadTopics())
        .getMessage().startsWith("Redefinition of ID = intro"));

    write("guide/playlist", "missing\n");
    assertTrue(assertThrows(RuntimeException.class, () -> new TopicIndex(dir.toFile()).loadTopics())
        .getMessage().startsWith("[ERROR] unknown ID \"missing\""));

    write("guide/playlist", "");
    // A root other than topic fails with IllegalStateException, and a path to a file instead of a
    // directory already fails in the constructor.
    write("intro.xml", "<page name='Intro'/>");
    assertThrows(IllegalStateException.class, () -> new TopicIndex(dir.toFile()).loadTopics());
    write("intro.xml", "<topic>a</code> <code>b</code></topic>");
    assertThrows(RuntimeException.class, () -> new TopicIndex(dir.toFile()).loadTopics());
    assertThrows(RuntimeException.class, () -> new TopicIndex(dir.resolve("intro.xml").toFile()));
  }
}
