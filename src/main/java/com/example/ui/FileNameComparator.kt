/*
 * Orders files by name, ignoring letter case by lowercasing both names before comparing.
 */
package com.example.ui

import java.io.File

import kotlin.comparisons.compareValues

private class FileNameComparator : java.util.Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
