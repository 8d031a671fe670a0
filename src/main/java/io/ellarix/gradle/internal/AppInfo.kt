package io.ellarix.gradle.internal

/**
 * Identifies the uploaded build: application id, version name and variant name.
 */
public data class AppInfo(val applicationId: String, val version: String, val variantName: String)
