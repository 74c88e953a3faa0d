/*
 * Exercises DiskLruCache in a TemporaryFolder. edit gives an Editor whose stream 0 is written and
 * then committed or aborted, getFile returns the committed file for a key or null, and open takes
 * a byte limit past which least recently used entries are evicted. The write helper leaves the
 * editor unfinished so each test chooses commit or abort. The last test flushes and reopens the
 * same directory.
 */
package com.lorlabex.tools.imgloader.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DiskLruCacheTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the value to stream 0 and closes the stream but neither commits nor aborts; the
     * caller must finish the returned editor.
     */
    private static DiskLruCache.Editor write(DiskLruCache cache, String key, String value) throws IOException {
        DiskLruCache.Editor editor = cache.edit(key);
        OutputStream os = editor.newOutputStream(0);
        os.write(value.getBytes(StandardCharsets.UTF_8));
        os.close();
        return editor;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void commitMakesEntryReadable() throws IOException {
        DiskLruCache cache = DiskLruCache.open(tmp.getRoot(), 100);
        DiskLruCache.Editor editor = write(cache, "a", "hello");
        // Until commit, the written data is not visible through getFile.
        assertNull(cache.getFile("a"));
        editor.commit();

        assertEquals("hello", read(cache.getFile("a")));
        // After commit, the editor's output file is the same file getFile returns.
        assertEquals(cache.getFile("a"), editor.getOutputFile(0));
    }

    @Test
    public void abortLeavesNothing() throws IOException {
        DiskLruCache cache = DiskLruCache.open(tmp.getRoot(), 100);
        DiskLruCache.Editor editor = write(cache, "a", "hello");
        editor.abort();

        assertNull(cache.getFile("a"));
        assertNull(editor.getOutputFile(0));
        // Abort deletes the written file, leaving the directory empty, and frees the key so a new
        // edit can start.
        assertEquals(0, tmp.getRoot().list().length);
        assertNotNull(cache.edit("a"));
    }

    @Test
    public void evictsLeastRecentlyUsedPastMaxSize() throws IOException {
        // The limit is 10 bytes and each value is 4: a and b total 8, and adding c makes 12, so
        // one entry must go.
        DiskLruCache cache = DiskLruCache.open(tmp.getRoot(), 10);
        write(cache, "a", "1234").commit();
        write(cache, "b", "1234").commit();
        // Reading a makes it most recently used, which leaves b as the one evicted.
        cache.getFile("a");
        write(cache, "c", "1234").commit();

        assertNull(cache.getFile("b"));
        assertFalse(new File(tmp.getRoot(), "b").exists());
        assertNotNull(cache.getFile("a"));
        assertNotNull(cache.getFile("c"));
    }

    @Test
    public void entriesAndOrderSurviveReopen() throws IOException {
        DiskLruCache cache = DiskLruCache.open(tmp.getRoot(), 10);
        write(cache, "a", "1234").commit();
        write(cache, "b", "1234").commit();
        cache.getFile("a");
        // flush persists the entries and a's later access, so a reopened cache knows b is the
        // least recently used.
        cache.flush();

        DiskLruCache reopened = DiskLruCache.open(tmp.getRoot(), 10);
        assertEquals("1234", read(reopened.getFile("a")));
        // c pushes the reopened cache past 10 bytes, and b, the least recently used entry, is the
        // one evicted.
        write(reopened, "c", "1234").commit();
        assertNull(reopened.getFile("b"));
        assertNotNull(reopened.getFile("c"));
    }
}
