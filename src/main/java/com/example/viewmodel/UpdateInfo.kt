/*
 * Groups update status, version, changelog, link and mandatory flag, each with a default value.
 */
package com.example.viewmodel

data class UpdateInfo(
    val hasUpdate: Boolean = false,
    val versionName: String = "",
    val changelog: String = "",
    val updateUrl: String = "",
    val isMandatory: Boolean = false
)
