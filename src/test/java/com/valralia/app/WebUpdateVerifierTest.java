/*
 * Calls WebUpdateVerifier.unpack on zip archives built in a temporary folder and checks the
 * exception type and message of each refusal. It also checks that a bundle at the entry limit
 * still unpacks. The archive helper writes each entry's bytes in chunks and can produce a
 * duplicate entry name by patching the finished bytes.
 */
package com.valralia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebUpdateVerifierTest {
    /**
     * The files every bundle must contain; MainActivityTest.publish also builds its releases from
     * these names.
     */
    static final String[] REQUIRED = {"index.html", "config.js", "site-inline-1.js", "native-bridge.js"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An archive of the given entries, each holding size zero bytes. */
    private File archive(long size, String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                // Zeros are written in chunks of at most 1 MiB, so an entry of 200 MiB + 1 byte
                // never needs one array of that size.
                for (long left = size; left > 0; left -= 1 << 20) zip.write(new byte[(int) Math.min(left, 1 << 20)]);
            }
        }
        // ZipOutputStream refuses a repeated name, so "twice-2" is renamed afterwards.
        String zip = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1).replace("twice-2", "twice-1");
        File file = folder.newFile();
        Files.write(file.toPath(), zip.getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }

    private File staging() throws Exception {
        // Each call gives a fresh parent folder and a staging path inside it that does not exist
        // yet.
        return new File(folder.newFolder(), "staging");
    }

    private void assertRefused(Class<? extends Exception> type, String message, File archive) {
        assertEquals(message, assertThrows(type,
            () -> WebUpdateVerifier.unpack(archive, staging())).getMessage());
    }

    @Test
    public void refusesEntriesOutsideTheDestinationOrRepeated() throws Exception {
        // The cases are a parent-folder escape, an absolute path, a backslash separator and a name
        // that appears twice.
        for (String[] names : new String[][] {{"../staging2/a"}, {"/etc/a"}, {"dir\\a"}, {"twice-1", "twice-2"}}) {
            assertRefused(SecurityException.class, "Invalid update path", archive(0, names));
        }
    }

    @Test
    public void refusesAMissingRequiredFileAndBundlesOverItsBounds() throws Exception {
        assertRefused(IOException.class, "Incomplete update", archive(0, Arrays.copyOf(REQUIRED, 3)));

        // 4 required files plus 1996 asset entries make 2000, half of them directory entries
        // ending in "/"; these unpack, and one more entry is refused.
        String[] names = Arrays.copyOf(REQUIRED, 2000);
        for (int i = REQUIRED.length; i < names.length; i++) names[i] = "assets/" + i + (i % 2 == 0 ? "/" : "");
        WebUpdateVerifier.unpack(archive(0, names), staging());
        String[] tooMany = Arrays.copyOf(names, names.length + 1);
        tooMany[names.length] = "one-more";
        assertRefused(IOException.class, "Too many update files", archive(0, tooMany));

        // A single entry one byte over 200 MiB is refused.
        assertRefused(IOException.class, "Update too large", archive(200L * 1024 * 1024 + 1, "big"));
    }
}
