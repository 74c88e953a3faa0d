/*
 * Helpers that read files packaged in the app's assets or in the expansion zip opened through
 * APKExpansionSupport. ListAsset walks the asset tree recursively, and GetAllFilesInApk wraps it
 * to return leaf paths. AssetExist and AssetExistInOBB test for an entry by opening it and closing
 * the stream. UnzipAssets and UnzipOBBAssets copy one entry's bytes to a file path in IOBufferSize
 * chunks, creating parent folders first. Errors are logged under LOG_TAG and become an empty
 * result or false instead of being thrown.
 */
package com.lorlabex.io;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class IOUtils {

    public static String LOG_TAG = "AndroidIOUtils";
    /**
     * Chunk size in bytes for both copy loops, read at each copy; with 1024, a 3000-byte entry is
     * copied in reads of 1024, 1024 and 952 bytes.
     */
    public static int IOBufferSize = 1024;

// 递归获取assets包和子包下的所有文件名
    public static void ListAsset(AssetManager am, String root, ArrayList<String> collector)
    {
        String[] list;
        try {
            // list gives the child names under root; a failure here adds nothing for this path,
            // and a caller's loop over siblings carries on.
            list = am.list(root);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return;
        }

        // An empty listing means a file or an empty folder, and the path itself is collected;
        // otherwise each child is visited depth first, so root setupmsg with child a.txt collects
        // setupmsg/a.txt.
        if (list.length <= 0) {
            collector.add(root);
        } else {
            for (int i = 0; i < list.length; i++) {
                ListAsset(am, root + "/" + list[i], collector);
            }
        }
    }


    /**
     * 判断apk中名为assetsPath路径的文件是否存在
     */
    public static boolean AssetExist(Activity activity, String assetsPath){
        AssetManager am = activity.getAssets();

        InputStream inputStream = null;
        try {
            // Existence is tested by opening: open throws IOException when the asset is missing,
            // so reaching the return below means the open succeeded, and the finally block still
            // closes the stream.
            inputStream = am.open(assetsPath);
        } catch (IOException e) {
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return inputStream != null;
    }

    /**
     * 获取apk中名为path路径下的所有文件列表
     * 譬如setupmsg文件夹 参数应该为path=setupmsg
     */
    public static ArrayList<String> GetAllFilesInApk(Activity activity, String path) {
        Log.d(LOG_TAG, "GetAllFilesInApk BEGIN");
        ArrayList<String> lasset = new ArrayList<String>();
        ListAsset(activity.getAssets(), path, lasset);
        Log.d(LOG_TAG, "GetAllFilesInApk END");
        return lasset;
    }

    /**
     * 解压assets的文件从assets(资源apk包)到filePath提供的路径中;
     * @param activity   上下文
     * @param filePath 生成解压后的目标文件路径
     * @return 如果解压成功，那么在filePath位置的文件就是要解压出来的文件
     */
    public static boolean UnzipAssets(Activity activity, String name, String filePath) {
        // The asset is opened twice, once by this check and again below for the copy.
        if (!(AssetExist(activity,name))){
            return false;
        }
        AssetManager am = null;
        InputStream inputStream = null;
        final File oldFile = new File(filePath);
        try {

            am = activity.getAssets();
            inputStream = am.open(name);
            // Folders missing from the target path are made first; if that fails, the
            // FileOutputStream below throws and the catch returns false.
            final File parent = new File(oldFile.getParent());
            if (!parent.exists()) {
                parent.mkdirs();
            }
            FileOutputStream fos = new FileOutputStream(oldFile);
            byte[] buffer = new byte[IOBufferSize];
            int count = 0;
            // read returns -1 at the end and may return fewer bytes than the buffer holds, so only
            // count bytes are written on each pass.
            while ((count = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, count);
            }

            fos.flush();

            inputStream.close();
            fos.close();

            return true;

        } catch (Exception e) {
            // Any file at filePath is deleted on failure, whether it was partly written or was
            // there before the call.
            oldFile.delete();
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }
    }

    /**
     * @param activity 上下文
     * @param entryName 入口名称
     * @param filePath 保存解压后的单个文件路径
     * @return 如果成功，返回true，否则返回false
     */
    public static boolean UnzipOBBAssets(Activity activity, int versionCode, int patchCode, String entryName, String filePath){
        Log.d(LOG_TAG, "UnzipOBBAssets BEGIN " + versionCode + " " + entryName + " " + filePath);
        final File oldFile = new File(filePath);
        try {
            // The library gives a zip view over the expansion files for the given main and patch
            // version codes; failures here or later land in the catch below.
            ZipResourceFile expansionFile  = APKExpansionSupport.getAPKExpansionZipFile(activity.getBaseContext(), versionCode, patchCode);

            final File parent = new File(oldFile.getParent());
            if (!parent.exists()) {
                parent.mkdirs();
            }
            InputStream inputStream = expansionFile.getInputStream(entryName);
            // A null stream means the entry is not in the expansion file; false is then returned
            // after the parent folders were made but before any target file is opened.
            if (inputStream != null) {
                FileOutputStream fos = new FileOutputStream(oldFile);
                byte[] buffer = new byte[IOBufferSize];
                int count = 0;
                while ((count = inputStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, count);
                }
                fos.flush();
                inputStream.close();
                fos.close();
                return true;
            }
            Log.d(LOG_TAG, "inputStream get failed UnzipOBBAssets end");
            return false;
        }
        catch (Exception e) {
            oldFile.delete();
            Log.e(LOG_TAG, e.getMessage());
            Log.d(LOG_TAG, "UnzipOBBAssets end");
            return false;
        }
    }

    /**
     * @param activity 上下文
     * @param entryName 入口名称
     * @return 如果存在，返回true，否则返回false
     */
    public static boolean AssetExistInOBB(Activity activity, int versionCode, int patchCode, String entryName){
        Log.d(LOG_TAG, "AssetExistInOBB Begin " + versionCode + " " + entryName);
        try {
            // Failures while opening the expansion file reach the outer catch and yield false; a
            // null result is handled by the else branch.
            final ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(activity.getApplicationContext(), versionCode, patchCode);
            InputStream inputStream = null;
            try {
                if (expansionFile != null) {
                    inputStream = expansionFile.getInputStream(entryName);
                    if (inputStream != null) {
                        Log.d(LOG_TAG, "return true");
                        // The finally block still runs after this return and closes the stream, so
                        // the probe holds no open entry.
                        return true;
                    }
                }
                else{
                    Log.d(LOG_TAG, "expansionFile did not get success, return false");
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(LOG_TAG, e.getMessage());
                Log.d(LOG_TAG, "return false");
                return false;
            } finally{
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }
        // Reached when the expansion file opened but has no entry named entryName.
        Log.d(LOG_TAG, "AssetExistInOBB return false ");
        return false;
    }


}
