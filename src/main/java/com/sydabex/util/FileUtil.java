/*
 * Empties a directory tree depth first.
 */
package com.sydabex.util;

import java.io.File;

public class FileUtil {

    // 清空目录下的所有文件和子目录, 保留目录本身
    public static void cleanPath(String path) {
        File[] files = new File(path).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            // Subdirectories are emptied before their own delete, because File.delete fails on a
            // non-empty directory; delete results are ignored.
            if (f.isDirectory()) {
                cleanPath(f.getAbsolutePath());
            }
            f.delete();
        }
    }
}
