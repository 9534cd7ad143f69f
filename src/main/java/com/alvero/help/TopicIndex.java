/*
 * Builds a tree of help topics from a directory: a playlist file lists topic ids, and each id is
 * resolved to an XML file, parsed and linked as a TopicNode under its parent. loadTopics starts
 * from a sentinel root and recurses through loadPlaylist, which calls registerTopic for each id.
 * registerTopic parses the file via parseTopicXml and records the id in topicIds. topicIds is
 * never cleared, so a second loadTopics on one instance fails on its first id as a redefinition.
 */
package com.alvero.help;

import com.alvero.util.Preconditions;
import com.alvero.util.PathUtils;
import com.alvero.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class TopicIndex {
  @NotNull
  protected final File directory;
  /**
   * Maps each registered topic id to the absolute path of the file that defined it; that path is
   * quoted when a later playlist entry reuses the id.
   */
  @NotNull
  protected final HashMap<String, String> topicIds = new HashMap<String, String>();

  public TopicIndex(@NotNull final File directory) {
    if (directory == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    if (!directory.isDirectory())
      throw new RuntimeException(directory + " isn't a directory");
    this.directory = directory;
  }

  @NotNull
  public Set<String> getIds() {
    // keySet is a view backed by the HashMap, so callers see ids added by later loads, and
    // removing from the set removes map entries.
    final Set<String> set = topicIds.keySet();
    if (set == null) throw new IllegalStateException("Method must not return null");

    return set;
  }

  @NotNull
  public TopicNode loadTopics() throws IOException {
    final TopicNode root = new TopicNode(null, null, null, null);
    loadPlaylist(root, directory);
    // Added after loading, so it shows in getIds but is not checked against playlist ids while
    // registerTopic runs.
    topicIds.put("index", "pseudo ID for help index");
    return root;
  }

  @NotNull
  private TopicNode registerTopic(@NotNull final String id, @NotNull final TopicNode parentNode, @NotNull final File file) throws IOException {
    if (id == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (parentNode == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    if (file == null) throw new IllegalArgumentException("Parameter 3 must not be null");

    final Document document = parseTopicXml(file);
    final Element root = document.getDocumentElement();
    if (!root.getTagName().equals("topic")) Preconditions.fail();
    if (topicIds.containsKey(id)) {
      final String location = topicIds.get(id);
      throw new RuntimeException("Redefinition of ID = " + id + "; location = " + file.getAbsolutePath() + "; initially defined = " + location);
    }
    topicIds.put(id, file.getAbsolutePath());
    // The TopicNode constructor appends the node to parentNode.children, so children keep playlist
    // order.
    return new TopicNode(parentNode, file, root, id);
  }


  protected static final class TopicNode {
    final TopicNode parent;
    final ArrayList<TopicNode> children = new ArrayList<TopicNode>();
    final File file;
    final Element element;
    final String id;
    private int cachedDepth = -1;

    TopicNode(final TopicNode parent, final File file, final Element element, final String id) {
      this.parent = parent;
      if (this.parent != null)
        this.parent.children.add(this);
      this.file = file;
      this.element = element;
      this.id = id;
    }

    /**
     * Returns the ancestors below the root, top-most first, because the array is filled from its
     * end while walking up. For root, A, B, this: depth is 3, the array has 2 slots, i = 1 gets B
     * and i = 0 gets A. A top-level topic gets an empty array.
     */
    TopicNode[] getAncestors() {
      final int depth = getDepth() - 1;
      final TopicNode[] results = new TopicNode[depth];
      TopicNode node = parent;
      for (int i = depth - 1; i >= 0; i--) {
        results[i] = node;
        node = node.parent;
      }
      Preconditions.validate(results);
      return results;
    }

    @NotNull
    public String getName() {
      final String attr = element.getAttribute("name");
      if (attr == null) throw new IllegalStateException("Method must not return null");
      return attr;
    }

    @NotNull
    String getAlias() {
      final String alias = element.getAttribute("alias");
      if (alias == null) throw new IllegalStateException("Method must not return null");
      return alias;
    }

    /**
     * Recursion computes and caches the depth of every ancestor on the way up; the cache stays
     * valid because parent is final.
     */
    public int getDepth() {
      if (cachedDepth != -1)
        return cachedDepth;
      if (parent != null)
        cachedDepth = parent.getDepth() + 1;
      else
        cachedDepth = 0;
      return cachedDepth;
    }
  }

  /**
   * For each id, a file named id plus .xml in the same directory wins. Otherwise a subdirectory
   * named id must hold that XML file and its own playlist. For id setup this tries setup.xml, then
   * setup/setup.xml with setup/playlist. Anything else aborts the whole load with an exception.
   */
  private void loadPlaylist(@NotNull final TopicNode parentNode, @NotNull final File directory) throws IOException {
    if (parentNode == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (directory == null) throw new IllegalArgumentException("Parameter 2 must not be null");

    final File playlistFile = new File(directory, "playlist");
    final List<String> ids = readPlaylist(playlistFile);

    for (final String id : ids) {
      // first try to look for <ID>.xml file
      File file = new File(directory, id + ".xml");
      if (file.isFile()) {
        registerTopic(id, parentNode, file);
        continue;
      }
      // try to look for <ID> directory with <ID>.xml file inside
      file = new File(directory, id);
      if (file.isDirectory()) {
        file = new File(file, id + ".xml");
        if (file.isFile()) {
          final TopicNode newNode = registerTopic(id, parentNode, file);
          // getParentFile is the id directory, so the child playlist is read from there; a topic
          // directory without a playlist file makes readPlaylist throw.
          loadPlaylist(newNode, file.getParentFile()); // parse child topics
          continue;
        } else {
          throw new RuntimeException("[ERROR] index file <directory_name> + '.xml' doesn't exist: " + file.getAbsolutePath());
        }
      }
      throw new RuntimeException("[ERROR] unknown ID \"" + id + "\" in playlist " + playlistFile.getAbsolutePath());
    }
  }

  @NotNull
  static List<String> readPlaylist(@NotNull final File playlistFile) throws IOException {
    if (playlistFile == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    if (!playlistFile.isFile())
      throw new RuntimeException("Cannot read playlist: " + playlistFile.getAbsolutePath());

    final List<String> lines;
    // Lines are trimmed, and blank lines and lines starting with # are dropped, so "  # intro" is
    // skipped and " basics " yields basics. Repeated ids pass here and fail later in
    // registerTopic.
    try (Stream<String> stream = Files.lines(playlistFile.toPath(), Strings.CHARSET)) {
      lines = stream
        .map(String::trim)
        .filter(s -> !s.isEmpty() && !s.startsWith("#"))
        .collect(Collectors.toList());
    }

    if (lines == null) throw new IllegalStateException("Method must not return null");

    return lines;
  }

  /**
   * Rewrites each code span before parsing. Spans of one character, spans containing no_expand and
   * spans covering several lines are copied unchanged. Other spans get class nobr and have escaped
   * angle pairs and braces turned into italic placeholders, so a span holding run {file} ends up
   * holding run <i>&lt;file&gt;</i>. Only the literal opening tag without attributes is matched.
   */
  static Document parseTopicXml(final File file) throws IOException {
    final String path = file.getAbsolutePath().replace('\\', '/');
    final String textContent = PathUtils.readFile(file);
    final StringBuilder sb = new StringBuilder();
    int pos = 0;
    while (true) {
      final int openPos = textContent.indexOf("<code>", pos);
      if (openPos == -1)
        break;
      // Searching from pos rather than openPos lets a stray closing tag ahead of the opening one
      // be caught by the next check.
      final int closePos = textContent.indexOf("</code>", pos);
      if (closePos == -1)
        throw new RuntimeException("unclosed: " + textContent.substring(pos));
      if (closePos < openPos)
        throw new RuntimeException("</code> before <code ...> in " + path);

      sb.append(textContent, pos, openPos);
      String snippet = textContent.substring(openPos + "<code>".length(), closePos);
      if (snippet.length() == 1 ||
          snippet.contains("no_expand") ||
          snippet.contains("\n")) {
        sb.append("<code>");
        sb.append(snippet);
        sb.append("</code>");
      } else {
        // The &lt; and &gt; replacements run before the brace ones, so the &lt; and &gt; that
        // braces introduce are not wrapped a second time.
        snippet = snippet.replace("&lt;", "<i>&lt;");
        snippet = snippet.replace("&gt;", "&gt;</i>");
        snippet = snippet.replace("{", "<i>&lt;");
        snippet = snippet.replace("}", "&gt;</i>");
        sb.append("<code class='nobr'>");
        sb.append(snippet);
        sb.append("</code>");
      }
      pos = closePos + "</code>".length();
    }
    sb.append(textContent.substring(pos));
    final String contentWithFixedCode = sb.toString();

    try {
      // Any parser or configuration error is rethrown as a RuntimeException naming the file.
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(contentWithFixedCode)));
    } catch (final Exception e) {
      throw new RuntimeException("error parsing " + file, e);
    }
  }
}
