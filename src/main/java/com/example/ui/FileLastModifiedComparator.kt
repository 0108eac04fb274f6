/*
 * Orders files newest first by swapping the operands of the last-modified comparison.
 */
package com.example.ui

import java.io.File

import kotlin.comparisons.compareValues

private class FileLastModifiedComparator : java.util.Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified())
}
