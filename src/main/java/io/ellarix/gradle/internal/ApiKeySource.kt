/*
 * Lists where an API key can come from, including no source.
 */
package io.ellarix.gradle.internal

public enum class ApiKeySource { GRADLE_PROPERTY, ENVIRONMENT, NONE }
