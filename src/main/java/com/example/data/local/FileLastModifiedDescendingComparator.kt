/*
 * Orders files newest first by comparing their last-modified times in reverse.
 */
package com.example.data.local

import java.io.File

internal class FileLastModifiedDescendingComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        return compareValues(b.lastModified(), a.lastModified())
    }
}
