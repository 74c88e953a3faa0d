/*
 * Disk cache of whole files under caller keys. open rebuilds the entry map from the index and
 * deletes everything the index does not list. edit hands out an Editor that writes to a temporary
 * file, and commit renames that file into place, records its length and trims old entries. getFile
 * serves lookups and refreshes recency, and flush saves the order for the next open. The instance
 * lock guards the map, the editing set and the byte total.
 */
package com.obterex.sdk.img_loader.cache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * One file per key in a directory, bounded in total bytes. The index file holds the version,
 * then the keys from least to most recently used; flush() rewrites it, and open() keeps only the
 * files it lists, or none when the version differs. A write goes to "key.tmp" and becomes the
 * entry only when commit() renames it to "key", so a reader never sees a half-written file. Keys
 * must be valid file names (the callers pass md5s).
 */
public final class DiskLruCache {

    private static final String INDEX = "index";
    private static final String INDEX_TMP = "index.tmp";
    private static final String TMP = ".tmp";

    private final File mDirectory;
    private final String mVersion;
    private final long mMaxSize;
    // key -> file length; access order, so the first entry is the least recently used
    private final LinkedHashMap<String, Long> mEntries = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Keys with an open Editor; commit or abort releases the key, whether or not the commit
     * succeeds.
     */
    private final Set<String> mEditing = new HashSet<>();
    /**
     * Sum of the lengths recorded in mEntries, kept in step by open, getFile, commitEdit and
     * trimToSize.
     */
    private long mSize;

    private DiskLruCache(File directory, String version, long maxSize) {
        mDirectory = directory;
        mVersion = version;
        mMaxSize = maxSize;
    }

    /**
     * Opens the cache in directory, creating it if needed. Files the index does not list (an
     * unflushed or unfinished write, or another version's entries) are deleted.
     */
    public static DiskLruCache open(File directory, String version, long maxSize) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        DiskLruCache cache = new DiskLruCache(directory, version, maxSize);
        File index = new File(directory, INDEX);
        if (index.exists()) {
            BufferedReader reader = new BufferedReader(new FileReader(index));
            try {
                // String.valueOf on both sides lets a null version match an index that flush wrote
                // with the same null version. On a mismatch the map stays empty, so every file
                // except the index is deleted below.
                if (String.valueOf(version).equals(reader.readLine())) {
                    String key;
                    // Keys are put in index order, least to most recent, so the access-ordered map
                    // ends in the order it was saved in. A listed key whose file is gone is
                    // skipped.
                    while ((key = reader.readLine()) != null) {
                        File file = new File(directory, key);
                        if (file.isFile()) {
                            cache.mEntries.put(key, file.length());
                            cache.mSize += file.length();
                        }
                    }
                }
            } finally {
                reader.close();
            }
        }
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                // The index itself is kept. Leftover index.tmp and key.tmp files are never listed,
                // so they are deleted here.
                if (!INDEX.equals(file.getName()) && !cache.mEntries.containsKey(file.getName())) {
                    file.delete();
                }
            }
        }
        // Trims in case maxSize is now below the saved total: 12 MB of entries reopened with a 10
        // MB limit loses its oldest entries until at most 10 MB remain.
        cache.trimToSize();
        return cache;
    }

    /**
     * The committed file of key, which becomes the most recently used; null if there is none.
     */
    public synchronized File getFile(String key) {
        // Uses get, not containsKey, so a hit also moves the key to the most recent end.
        if (mEntries.get(key) == null) return null;
        File file = new File(mDirectory, key);
        // The system may clear a cache directory behind our back.
        if (!file.exists()) {
            mSize -= mEntries.remove(key);
            return null;
        }
        return file;
    }

    /**
     * Starts a write of key; null while another write of the same key is in progress.
     */
    public synchronized Editor edit(String key) {
        // add returns false for a key already being edited, which is how a second writer is
        // refused.
        if (!mEditing.add(key)) return null;
        return new Editor(key);
    }

    /**
     * Writes the index, so the entries and their order survive a reopen.
     */
    public synchronized void flush() throws IOException {
        // Written to index.tmp and only then renamed, so a failure while writing leaves the
        // previous index untouched.
        File tmp = new File(mDirectory, INDEX_TMP);
        Writer writer = new FileWriter(tmp);
        try {
            writer.write(String.valueOf(mVersion));
            writer.write('\n');
            for (String key : mEntries.keySet()) {
                writer.write(key);
                writer.write('\n');
            }
        } finally {
            writer.close();
        }
        if (!tmp.renameTo(new File(mDirectory, INDEX))) {
            throw new IOException("cannot write index in " + mDirectory);
        }
    }

    public File getDirectory() {
        return mDirectory;
    }

    private synchronized void commitEdit(Editor editor) throws IOException {
        // The key is freed first, so that even after a failed rename a new edit of the key can
        // start.
        mEditing.remove(editor.key);
        File tmp = new File(mDirectory, editor.key + TMP);
        File file = new File(mDirectory, editor.key);
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("cannot commit " + editor.key);
        }
        Long old = mEntries.put(editor.key, file.length());
        // Replacing an entry adds only the difference: a 300-byte entry rewritten at 500 bytes
        // raises the total by 200.
        mSize += file.length() - (old == null ? 0 : old);
        editor.committed = true;
        // Trimming runs after the put, so the new entry is the most recent and goes last; an entry
        // larger than maxSize on its own is still removed.
        trimToSize();
    }

    private synchronized void abortEdit(Editor editor) {
        mEditing.remove(editor.key);
        new File(mDirectory, editor.key + TMP).delete();
    }

    /**
     * Deletes least recently used entries until the total fits in maxSize.
     */
    private void trimToSize() {
        Iterator<Map.Entry<String, Long>> it = mEntries.entrySet().iterator();
        // With a limit of 1000, A (400) and B (500) already stored, a new C (300) makes 1200; A,
        // the eldest, is deleted and the loop stops at 800.
        while (mSize > mMaxSize && it.hasNext()) {
            Map.Entry<String, Long> eldest = it.next();
            new File(mDirectory, eldest.getKey()).delete();
            mSize -= eldest.getValue();
            it.remove();
        }
    }

    /**
     * One write of one entry: write through newOutputStream, close it, then commit() or abort().
     */
    public final class Editor {
        private final String key;
        private boolean committed;

        private Editor(String key) {
            this.key = key;
        }

        public OutputStream newOutputStream() throws IOException {
            // FileOutputStream truncates, so a fresh edit starts from an empty temp file; close
            // the stream before commit.
            return new FileOutputStream(new File(mDirectory, key + TMP));
        }

        public void commit() throws IOException {
            commitEdit(this);
        }

        public void abort() {
            abortEdit(this);
        }

        /**
         * The entry's file once commit() succeeded and while it is still cached; null otherwise.
         */
        public File getOutputFile() {
            return committed ? getFile(key) : null;
        }
    }
}
