/*
 * Persists which user sessions hold a lock on a license, as one text file per license token.
 * readLocks parses a file back into sessions marked locked. lock and unlock rebuild the whole file
 * from the locked flags in KeyGroup.sessions, adding or leaving out the given session, and only
 * then flip its flag. The file thus mirrors the in-memory flags, and a license with no locked
 * session ends up with no file.
 */
package com.alvero.licenseServer;

import com.alvero.common.HostId;
import com.alvero.license.Product;
import com.alvero.util.PathUtils;
import com.alvero.util.Preconditions;
import com.alvero.util.Strings;
import com.alvero.util.enums.EnumNames;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps one text file per license token, named "locked_" + token, with one line per locked
 * session: host id, product, user, then "host_name=" and the host.
 */
public class LockStore {
    public static final String LOCKED_PREFIX = "locked_";
    /**
     * Marks where the host field starts, since the user field may itself contain spaces.
     */
    private static final String HOST_NAME_KEY = "host_name=";
    @NotNull
    private final File directory;

    public LockStore(@NotNull final File directory) {
        if (directory == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        this.directory = directory;
    }

    @NotNull
    public ArrayList<UserSession> readLocks(@NotNull final String licenseToken) throws Exception {
        if (licenseToken == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        final ArrayList<UserSession> locks = new ArrayList<UserSession>();
        final File f = lockFile(licenseToken);
        if (!f.exists())
            return locks;

        // Trimming each line also strips a trailing carriage return.
        final String[] lines = PathUtils.readFile(f).split("\n");
        for (final String line : lines) {
            final String trimmed = line.trim();
            if (trimmed.isEmpty())
                continue;
            
            final String[] column = trimmed.split(" ");
            if (column.length < 3)
                throw new Exception("Invalid lock file content: " + f);

            final HostId hostId = new HostId(column[0]);
            final String productString = column[1];
            final StringBuilder sb = new StringBuilder();
            // Columns from the third on are joined back with spaces, recovering a user name that
            // contained spaces.
            for (int i = 2; i < column.length; i++) {
                if (sb.length() > 0)
                    sb.append(' ');
                sb.append(column[i]);
            }
            final String tail = sb.toString();
            final int index = tail.indexOf(HOST_NAME_KEY);
            final String key;
            final String hostName;
            // Lines without host_name= keep the whole tail as the user and get an empty host.
            if (index == -1) {
                key = tail;
                hostName = "";
            } else {
                // index - 1 drops the space written before host_name=. For tail "alice
                // host_name=pc1", index is 6, key is alice and hostName is pc1. The user part must
                // be non-empty: with index 0, substring(0, -1) throws.
                key = tail.substring(0, index - 1);
                hostName = Strings.removePrefix(tail.substring(index), HOST_NAME_KEY);
            }
            
            // Sessions read back are created already locked and with a fresh lease timestamp.
            final UserSession session = new UserSession(key, hostName, EnumNames.fromName(productString, Product.class), hostId, true);
            locks.add(session);
        }
        return locks;
    }

    private void appendLine(@NotNull final StringBuilder sb, @NotNull final UserSession session) {
        if (sb == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (session == null) throw new IllegalArgumentException("Parameter 2 must not be null");

        // Field order must match what readLocks parses: host id, product, user, then host_name=
        // and the host, with one line per session.
        sb.append(session.os.id);
        sb.append(' ');
        sb.append(session.product);
        sb.append(' ');
        sb.append(session.user);
        sb.append(' ');
        sb.append(HOST_NAME_KEY);
        sb.append(session.host);
        sb.append('\n');
    }

    /**
     * The file is rewritten whole from the group's locked sessions plus this one. The session must
     * be unlocked and already in kg.sessions. The flag is set only after the write returns, so a
     * failed write leaves the session unlocked.
     */
    public void lock(@NotNull final KeyGroup kg, @NotNull final UserSession session) throws IOException {
        if (kg == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (session == null) throw new IllegalArgumentException("Parameter 2 must not be null");

        if (session.locked)
            Preconditions.fail();
        if (!kg.sessions.contains(session))
            Preconditions.fail();

        final StringBuilder sb = new StringBuilder();
        // Sessions that are already locked come first and the new one comes last. The loop skips
        // the new session because it is still unlocked, so it is not written twice.
        for (final UserSession s : kg.sessions)
            if (s.locked)
                appendLine(sb, s);
        appendLine(sb, session);
        PathUtils.writeFile(lockFile(kg.license.getLicenseToken()), sb.toString());
        session.locked = true;
    }

    /**
     * The file is rewritten without this session. The session must be locked and present in
     * kg.sessions.
     */
    public void unlock(@NotNull final KeyGroup kg, @NotNull final UserSession session) throws IOException {
        if (kg == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (session == null) throw new IllegalArgumentException("Parameter 2 must not be null");

        if (!session.locked)
            Preconditions.fail();
        if (!kg.sessions.contains(session))
            Preconditions.fail();

        final StringBuilder sb = new StringBuilder();
        for (final UserSession s : kg.sessions)
            if (s.locked && s != session)
                appendLine(sb, s);

        final File f = lockFile(kg.license.getLicenseToken());
        final String text = sb.toString();
        PathUtils.writeFile(f, text);
        // Empty text means no locked session remains, so the file is removed and readLocks then
        // returns an empty list.
        if (text.isEmpty())
            f.delete();

        // Cleared only after the write, so a failed write leaves the session locked.
        session.locked = false;
    }

    @NotNull
    private File lockFile(@NotNull final String licenseToken) {
        if (licenseToken == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        // The token is used verbatim in the file name.
        return new File(directory, LOCKED_PREFIX + licenseToken);
    }

}
