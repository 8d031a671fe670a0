/*
 * Compresses and decompresses gzip data for files, byte arrays and streams using java.util.zip.
 * Each method opens its streams in nested use blocks, so they are closed even if copying throws,
 * and no state is kept between calls.
 */
package io.ellarix.gradle.compression

import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

object Compression {

    fun gzip(inputFilePath: String, outputFilePath: String) {
        val inputFile = File(inputFilePath)
        val outputFile = File(outputFilePath)

        // The source closes first when the inner block ends, and closing the gzip stream
        // afterwards writes the gzip trailer, so the output is complete only once this outer block
        // returns.
        GZIPOutputStream(BufferedOutputStream(FileOutputStream(outputFile))).use { gzipOutputStream ->
            inputFile.inputStream().buffered().use {
                it.copyTo(gzipOutputStream)
            }
        }
    }

    /**
     * Reads all of the decompressed content into memory and decodes it as UTF-8.
     */
    fun unGzipToText(compressedFilePath: String): String = GZIPInputStream(FileInputStream(File(compressedFilePath))).use { gzipInputStream ->
        InputStreamReader(gzipInputStream, Charsets.UTF_8).use { reader ->
            reader.readText()
        }
    }

    fun unGzipToText(bytes: ByteArray): String = GZIPInputStream(ByteArrayInputStream(bytes)).use { gzipInputStream ->
        InputStreamReader(gzipInputStream, Charsets.UTF_8).use { reader ->
            reader.readText()
        }
    }

    fun unGzipToFile(fromMappingGz:File, toMapping:File) {
        FileInputStream(fromMappingGz).use { inputFileStream ->
            unGzipToFile(inputFileStream, toMapping)
        }
    }

    /**
     * Closing the gzip stream also closes the given stream, and FileOutputStream truncates any
     * existing target file.
     */
    fun unGzipToFile(fromMappingGz:InputStream, toMapping:File) {
        GZIPInputStream(fromMappingGz).use { gzipInputStream ->
            FileOutputStream(toMapping).use { outputFileStream ->
                gzipInputStream.transferTo(outputFileStream)
            }
        }
    }

}
