/*
 * Pairs an API key value with the source it was read from.
 */
package io.ellarix.gradle.internal

public data class ApiKey(val value: String, val source: ApiKeySource) {
    public companion object {
        public val NONE: ApiKey = ApiKey("", ApiKeySource.NONE)
    }
}
