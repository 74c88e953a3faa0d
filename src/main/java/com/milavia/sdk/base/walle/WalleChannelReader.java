/*
 * Opens the app's own APK and reads a channel string from its signing block without unpacking the
 * archive. It finds the End of Central Directory record at the end of the zip and takes the
 * central directory's start offset from it. It then checks the signing-block footer just before
 * that offset and walks the block's length-prefixed ID-value pairs. Every read is little-endian,
 * and any malformed structure or exception ends in null.
 */
package com.milavia.sdk.base.walle;

import android.content.Context;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunIOUtil;

import org.json.JSONObject;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the channel that Walle writes into the APK Signing Block (id 0x71777777, a JSON object
 * with "channel"), found just before the zip's central directory.
 */
public final class WalleChannelReader {

    private static final int CHANNEL_BLOCK_ID = 0x71777777;
    private static final int EOCD_SIGNATURE = 0x06054b50;
    /**
     * The fixed part of an EOCD record, in bytes; a comment, if any, follows it.
     */
    private static final int EOCD_MIN_SIZE = 22;
    private static final String SIG_BLOCK_MAGIC = "APK Sig Block 42";

    /**
     * The channel of the installed APK; null when it carries none or cannot be read.
     */
    public static String getChannel(Context context) {
        if (context == null) return null;
        // sourceDir is the installed base APK's path; try-with-resources closes the file on every
        // return.
        try (RandomAccessFile apk = new RandomAccessFile(context.getApplicationInfo().sourceDir, "r")) {
            long cdOffset = centralDirectoryOffset(apk);
            // Fewer than 24 bytes cannot hold the footer; this check also rejects the -1 returned
            // when no EOCD record is found.
            if (cdOffset < 24) return null;
            // The block ends with its size (again) and the magic, right before the central directory.
            ByteBuffer footer = read(apk, cdOffset - 24, 24);
            long blockSize = footer.getLong(0);
            // Rejects a wrong magic, a size too small for the footer, and a size that would place
            // the block's leading size field before the start of the file (cdOffset - blockSize -
            // 8 < 0).
            if (!SIG_BLOCK_MAGIC.equals(new String(footer.array(), 8, 16, FunIOUtil.UTF8_CHARSET))
                    || blockSize < 24 || blockSize > cdOffset - 8) {
                return null;
            }
            // The ID-value pairs sit between the leading size field and the footer.
            ByteBuffer pairs = read(apk, cdOffset - blockSize, (int) (blockSize - 24));
            // Each pair is an 8-byte length followed by a 4-byte id and length - 4 bytes of value,
            // so fewer than 12 bytes left cannot start another pair.
            while (pairs.remaining() >= 12) {
                long length = pairs.getLong();
                // A length under 4 cannot hold the id, and one larger than what remains would run
                // past the block; either case ends the search with null.
                if (length < 4 || length > pairs.remaining()) return null;
                int id = pairs.getInt();
                if (id == CHANNEL_BLOCK_ID) {
                    // getInt has moved past the id, so the value starts at the current position,
                    // and that position is also the array offset because the buffer wraps its
                    // whole array from 0.
                    String json = new String(pairs.array(), pairs.position(), (int) length - 4, FunIOUtil.UTF8_CHARSET);
                    return new JSONObject(json).optString("channel", null);
                }
                // Skips this pair's value so that the next getLong reads the length of the
                // following pair.
                pairs.position(pairs.position() + (int) length - 4);
            }
        } catch (Exception e) {
            // I/O errors, malformed JSON and out-of-range buffer reads all end here, so the caller
            // only ever sees null.
            FunLog.w("[WalleChannelReader|getChannel] read channel failed", e);
        }
        return null;
    }

    /**
     * From the End of Central Directory record, which may be followed by a comment of up to
     * 65535 bytes; -1 when there is none.
     */
    private static long centralDirectoryOffset(RandomAccessFile apk) throws Exception {
        long size = apk.length();
        if (size < EOCD_MIN_SIZE) return -1;
        // At most the last 22 + 65535 bytes are read, because the record must start there when its
        // comment is no longer than 65535 bytes; a 5000-byte file is read whole.
        int tailSize = (int) Math.min(size, EOCD_MIN_SIZE + 0xffff);
        ByteBuffer tail = read(apk, size - tailSize, tailSize);
        for (int pos = tailSize - EOCD_MIN_SIZE; pos >= 0; pos--) {
            if (tail.getInt(pos) == EOCD_SIGNATURE
                    && (tail.getShort(pos + 20) & 0xffff) == tailSize - EOCD_MIN_SIZE - pos) {
                // Offset 16 holds the central directory's start as an unsigned 32-bit value, and
                // the mask keeps values of 2^31 or more positive.
                return tail.getInt(pos + 16) & 0xffffffffL;
            }
        }
        return -1;
    }

    private static ByteBuffer read(RandomAccessFile apk, long offset, int length) throws Exception {
        byte[] bytes = new byte[length];
        apk.seek(offset);
        // readFully throws if the file ends early, which getChannel turns into null.
        apk.readFully(bytes);
        // Both zip records and the signing block store numbers little-endian, so every multi-byte
        // read uses that order.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
