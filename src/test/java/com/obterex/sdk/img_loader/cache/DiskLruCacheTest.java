/*
 * Tests DiskLruCache directly on a temporary folder. An edit becomes visible only after commit,
 * and abort leaves no file. Once the byte limit is passed, the least recently used entry is
 * evicted. Reopening with the same version finds the kept entries, while a different version drops
 * them.
 */
package com.obterex.sdk.img_loader.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DiskLruCacheTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the value but leaves commit or abort to the caller, so a test can check the state in
     * between.
     */
    private static DiskLruCache.Editor write(DiskLruCache cache, String key, String value) throws IOException {
        DiskLruCache.Editor editor = cache.edit(key);
        try (OutputStream os = editor.newOutputStream()) {
            os.write(value.getBytes(StandardCharsets.UTF_8));
        }
        return editor;
    }

    @Test
    public void commitShowsTheEntryAndAbortLeavesNothing() throws IOException {
        DiskLruCache cache = DiskLruCache.open(tmp.getRoot(), "1.0.0", 100);
        DiskLruCache.Editor editor = write(cache, "a", "hello");
        // Before commit the entry cannot be read, and a second edit of the same key gets null.
        assertNull(cache.getFile("a"));
        assertNull(cache.edit("a"));
        editor.commit();
        // After commit, getOutputFile points at a file that holds exactly the bytes written.
        assertEquals("hello", new String(Files.readAllBytes(editor.getOutputFile().toPath()), StandardCharsets.UTF_8));

        DiskLruCache.Editor aborted = write(cache, "b", "bye");
        aborted.abort();
        assertNull(cache.getFile("b"));
        // After abort the editor has no output file, and the folder holds a single file, with
        // nothing left for b.
        assertNull(aborted.getOutputFile());
        assertEquals(1, tmp.getRoot().list().length);
    }

    @Test
    public void evictsTheLeastRecentlyUsedAndReopensOnlyTheSameVersion() throws IOException {
        // Limit 10 bytes with 4-byte values: a and b make 8, and committing c would make 12, so
        // one entry has to go.
        DiskLruCache cache = DiskLruCache.open(tmp.getRoot(), "1.0.0", 10);
        write(cache, "a", "1234").commit();
        write(cache, "b", "1234").commit();
        // Reading a makes it recently used, so b is the least recent entry; b is evicted and its
        // file is deleted.
        cache.getFile("a");
        write(cache, "c", "1234").commit();
        assertNull(cache.getFile("b"));
        assertEquals(false, new File(tmp.getRoot(), "b").exists());
        cache.flush();

        // flush came before this reopen, which finds a and c under the same version.
        DiskLruCache reopened = DiskLruCache.open(tmp.getRoot(), "1.0.0", 10);
        assertNotNull(reopened.getFile("a"));
        assertNotNull(reopened.getFile("c"));
        // Opening with a new version finds nothing and deletes c's file.
        DiskLruCache newVersion = DiskLruCache.open(tmp.getRoot(), "2.0.0", 10);
        assertNull(newVersion.getFile("a"));
        assertEquals(false, new File(tmp.getRoot(), "c").exists());
    }
}
