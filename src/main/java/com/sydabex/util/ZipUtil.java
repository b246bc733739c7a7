/*
 * Extracts a zip file into a destination folder, creating the folder and any parent folders it
 * needs. Each entry's path is resolved canonically and skipped if it would land outside the
 * destination. Directory entries become folders. File entries get their parent folder created,
 * then their bytes are streamed out by extractFile from the current position of the shared
 * ZipInputStream.
 */
package com.sydabex.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {
    public static void unzip(String zipFilePath, String destDir) throws IOException {
        File targetDir=new File(destDir);
        Log.d("ziputil","目标路径-->"+destDir);
        // This check is only logged. A path that does not exist yet also fails isDirectory and is
        // created below.
        if(!targetDir.isDirectory())
        {
            Log.d("ziputil","目标路径,不是路径");
        }
        if(!targetDir.exists())
        {
            Log.d("ZipUtil","目标路径不存在-->"+destDir);
            targetDir.mkdirs();
        }
        // The trailing separator stops a sibling like "/data/app2" from passing a prefix check
        // against "/data/app".
        String targetRoot = targetDir.getCanonicalPath() + File.separator;
        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                // Entry names are joined to destDir without changes. The canonical check below
                // resolves any ".." before the target is used.
                String entryName = destDir + File.separator + entry.getName();
                Log.d("zipUtil",entryName);

                // 跳过解压后会落到目标目录之外的条目
                if (!new File(entryName).getCanonicalPath().startsWith(targetRoot)) {
                    // An entry outside the destination is closed and skipped, and extraction
                    // continues with the next entry.
                    zipInputStream.closeEntry();
                    continue;
                }

                if (entry.isDirectory()) {
                    File dirFile = new File(entryName);
                    dirFile.mkdirs();
                } else {

                    // Zip entry names use '/', so the parent folder is the text before the last
                    // '/'.
                    String ddir=entryName.substring(0,entryName.lastIndexOf("/"));
                    Log.d("ZipUtil","目标-->"+ddir);
                    File dirFile = new File(ddir);
                    if(!dirFile.exists())
                    {
                        dirFile.mkdirs();
                    }
                    extractFile(zipInputStream,entryName);

                }
                // closeEntry moves the stream past anything not yet read, ready for getNextEntry.
                zipInputStream.closeEntry();
            }
        }
    }

    /**
     * This reads only the current entry, because read returns -1 at the entry's end. It closes the
     * output file but not the zip stream.
     */
    private static void extractFile(ZipInputStream zipInputStream, String entryName) throws IOException {
        try (FileOutputStream fileOutputStream = new FileOutputStream(entryName)) {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = zipInputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, bytesRead);
            }
        }
    }
}
