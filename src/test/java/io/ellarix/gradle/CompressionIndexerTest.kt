/*
 * Round-trips Compression's gzip helpers and Indexer's class index through files in a temporary
 * folder.
 */
package io.ellarix.gradle

import io.ellarix.gradle.compression.Compression
import io.ellarix.gradle.index.Indexer
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CompressionIndexerTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun `gzip reads back through each form`() {
        // The ü checks that non-ASCII text survives compression and each way back.
        val text = File(dir, "mapping.txt").apply { writeText("a -> b:\nünicode\n") }
        val gz = File(dir, "mapping.txt.gz")
        val (fromFile, fromStream) = listOf("file", "stream").map { File(dir, it) }

        Compression.gzip(text.path, gz.path)
        Compression.unGzipToFile(gz, fromFile)
        Compression.unGzipToFile(gz.inputStream(), fromStream)

        val expected = text.readText()
        assertEquals(
            List(4) { expected },
            listOf(Compression.unGzipToText(gz.path), Compression.unGzipToText(gz.readBytes()), fromFile.readText(), fromStream.readText())
        )
    }

    @Test
    fun `class index keeps class lines and reads back`() {
        val mapping = File(dir, "mapping.txt").apply {
            // The sample holds a compiler comment, an indented member line and an inner class
            // beside two plain classes.
            writeText("# compiler: R8\ncom.example.Main -> a.a:\n    void run() -> a\ncom.example.Main\$Inner -> a.b:\ncom.example.Util -> a.c:\n")
        }
        val index = File(dir, "mapping.txt.index")

        val classes = Indexer.extractClassIndex(mapping.path)
        Indexer.saveClassIndexFile(Indexer.saveClassIndex(classes), index.path)

        // Only a.a and a.c are expected: the comment, the member line and the class with $ in its
        // name drop out, and the saved index must read back as the same pairs.
        assertEquals(listOf("a.a" to "com.example.Main", "a.c" to "com.example.Util"), classes)
        assertEquals(mapOf("a.a" to "com.example.Main", "a.c" to "com.example.Util"), Indexer.extractMappingIndex(index.readText()))
    }
}
