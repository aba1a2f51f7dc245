/*
 * Orders java.io.File entries with directories ahead of files. Entries of the same kind are
 * ordered by name with TextHelper.compareLocalized, using the collator taken from MediaActions
 * when the comparator is built.
 */
package com.selneria.jetaudio.folderBrowser;

import com.selneria.jetaudio.MediaActions;

import java.io.File;
import java.text.Collator;
import java.util.Comparator;

import unnamed.TextHelper;

/**
 * Orders directories before files, and sorts names within each group with the localized
 * collator.
 */
public class FileNameComparator implements Comparator<File> {
    public Collator collator = MediaActions.getCollator();
    @Override
    public int compare(File f1, File f2) {
        if (!f1.isDirectory() && !f2.isDirectory()) {
            return TextHelper.compareLocalized(f1.getName(), f2.getName(), collator);
        } else if (f1.isDirectory() && f2.isDirectory()) {
            return TextHelper.compareLocalized(f1.getName(), f2.getName(), collator);
        } else if (f1.isDirectory() && !f2.isDirectory()) {
            // For a mixed pair the directory always sorts first, whichever argument it is:
            // compare(dir, file) gives -1 and compare(file, dir) gives 1.
            return -1;
        } else if (!f1.isDirectory() && f2.isDirectory()) {
            return 1;
        }
        return TextHelper.compareLocalized(f1.getName(), f2.getName(), collator);
    }
}
