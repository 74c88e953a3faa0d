package com.lorlabex.ss;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stores and applies the user's OpenGLES3 preference.
 *
 * The preference is kept in app-local storage as a marker file.
 */
public final class GraphicsApiCompatibility {

    private static final String TAG = "SSGraphics";

    private static final String GLES3_FLAG = "-force-gles30";

    /** Local rendering preference. */
    private static final String VULKAN_DISABLED_FILE = "ss_vulkan_disabled";

    /**
     * Command line arguments that should be replaced.
     */
    private static final List<String> GRAPHICS_FLAGS = Arrays.asList(
            "-force-vulkan", "-force-gles", "-force-gles20", "-force-gles30",
            "-force-gles31", "-force-gles31aep", "-force-gles32");

    /**
     * Matches a single command line argument, including quoted ones.
     */
    private static final Pattern ARGUMENT = Pattern.compile("(?:[^\\s\"']+|\"(?:\\\\.|[^\"\\\\])*\"|'(?:\\\\.|[^'\\\\])*')+");

    /** @return false if the local rendering preference is set to OpenGLES3. */
    @SuppressWarnings("deprecation")
    public static boolean isVulkanRenderingEnabled() {
        return isVulkanEnabledIn(UnityPlayer.currentActivity.getNoBackupFilesDir());
    }

    /** @return false if the local file could not be saved. */
    @SuppressWarnings("deprecation")
    public static boolean setVulkanRenderingEnabled(boolean flag) {
        return setVulkanEnabledIn(UnityPlayer.currentActivity.getNoBackupFilesDir(), flag);
    }

    /** Vulkan counts as enabled unless the marker file exists. */
    private static boolean isVulkanEnabledIn(File storage) {
        // With no storage directory there can be no marker, so Vulkan counts as enabled.
        return (storage == null) || !new File(storage,
                VULKAN_DISABLED_FILE).isFile();
    }

    /** @return false if the local file could not be saved. */
    private static synchronized boolean setVulkanEnabledIn(
            File storage, boolean flag) {
        if (storage == null) {
            return false;
        }
        File saved = new File(storage, VULKAN_DISABLED_FILE);
        try {
            if (flag) {
                // Enabling succeeds when there is no marker to remove.
                return !saved.exists() || saved.delete();
            } else {
                // createNewFile returns false when the marker already exists, so isFile makes a
                // repeated disable still report success.
                return saved.createNewFile() || saved.isFile();
            }
        } catch (IOException | SecurityException exception) {
            Log.w(TAG, "Could not save rendering preference", exception);
        }
        return false;
    }

    /**
     * @return the startup arguments for the current preference.
     */
    static String startupArguments(File storage,
            String arguments) {
        if (isVulkanEnabledIn(storage)) {
            return arguments;
        }
        Log.i(TAG, "Requesting OpenGLES3 from the local rendering preference");
        if ((arguments == null) || arguments.isEmpty()) {
            // With no arguments, the result is the GLES3 flag alone.
            return GLES3_FLAG;
        }
        Matcher matcher = ARGUMENT.matcher(arguments);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            String argument = matcher.group();
            if (argument.startsWith("\"") || argument.startsWith("'")) {
                // Only the outer quote pair is stripped so that a quoted flag such as
                // "'-force-vulkan'" compares equal to the bare flag.
                argument = argument.substring(1, argument.length() - 1);
            }
            // Locale.ROOT keeps the lower-casing independent of the device language.
            if (GRAPHICS_FLAGS.contains(argument.toLowerCase(Locale.ROOT))) {
                // appendReplacement with an empty replacement drops the whole matched token,
                // quotes included, but keeps the whitespace around it. For example, "-force-vulkan
                // -logFile x" filters to "-logFile x" and returns "-logFile x -force-gles30".
                matcher.appendReplacement(buffer, "");
            }
        }
        matcher.appendTail(buffer);
        String filtered = buffer.toString().trim();
        // The GLES3 flag always goes last, after any arguments that were kept.
        return filtered.isEmpty() ? GLES3_FLAG : (filtered + " " + GLES3_FLAG);
    }

    private GraphicsApiCompatibility() {
    }
}
