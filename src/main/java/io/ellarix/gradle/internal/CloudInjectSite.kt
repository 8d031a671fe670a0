/*
 * Ties each inject site to the service domain it targets.
 */
package io.ellarix.gradle.internal

public enum class CloudInjectSite(internal val domain: String) {
    METADATA("https://metadata.service.example")
}
