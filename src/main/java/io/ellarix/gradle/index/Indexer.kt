/*
 * Reads class lines of the form "a -> b:" from a mapping file into reversed name pairs.
 * saveClassIndex turns those pairs into "key->value" text lines, and saveClassIndexFile writes
 * that text to disk. extractMappingIndex parses the same text back into a map.
 */
package io.ellarix.gradle.index

import java.io.File

object Indexer {

    fun saveClassIndex(index: List<Pair<String, String>>): String {
        return index.joinToString(separator = "\n") { "${it.first}->${it.second}" }
    }

    fun saveClassIndexFile(content: String, mappingFilePath: String) {
        val indexFile = File(mappingFilePath)
        indexFile.writeText(content)
    }

    fun extractClassIndex(mappingFilePath: String): List<Pair<String, String>> {
        val mappingFile = File(mappingFilePath)
        val index = arrayListOf<Pair<String,String>>()
        // Lines that start with "#" or four spaces, or that contain "$", are dropped before
        // matching, and lines the regex rejects are skipped.
        mappingFile.useLines { lines ->
            lines
                .filterNot { it.startsWith("#") }
                .filterNot { it.startsWith("    ") }
                .filterNot { "$" in it }
                .mapNotNull { extractMappingLine(it) }
                .forEach { index.add(it) }
        }
        return index
    }

    private fun extractMappingLine(line: String): Pair<String, String>? {
        val pattern = "(.+) -> (.+):".toRegex()
        val matchResult = pattern.find(line)
        return if (matchResult != null) {
            val (actualName, obfuscatedName) = matchResult.destructured
            // The pair is reversed: "com.a.Foo -> a.b:" yields "a.b" to "com.a.Foo", so the name
            // after the arrow becomes the key.
            obfuscatedName.trim() to actualName.trim()
        } else {
            null
        }
    }

    /**
     * Reads the "x->y" lines written by saveClassIndex; empty lines are skipped, every other line
     * needs "->", and duplicate keys keep the last entry.
     */
    fun extractMappingIndex(content: String): Map<String,String> {
        return content
            .split("\n")
            .filter { it.isNotEmpty() }
            .associate { entry ->
                val (obfuscatedName, actualName) = entry.split("->")
                obfuscatedName to actualName
            }
    }
}
