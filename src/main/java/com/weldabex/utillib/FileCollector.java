/*
 * Collects every non-directory file under a directory by depth-first recursion, returning an empty
 * list when the argument is not a directory.
 */
package com.weldabex.utillib;

import java.io.File;
import java.util.ArrayList;

public class FileCollector {

    public static ArrayList<File> listFilesRecursive(File dirTree) {
        ArrayList<File> filesList = new ArrayList<File>();
        try {
            if (!dirTree.isDirectory())
                return filesList;
            // Subdirectory contents are inserted where the subdirectory appears. If listing fails,
            // the exception is printed and the files gathered so far are kept.
            for (File file : dirTree.listFiles()) {
                if (file.isDirectory()) {
                    filesList.addAll(listFilesRecursive(file));
                } else
                    filesList.add(file);
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        return filesList;
    }
}
