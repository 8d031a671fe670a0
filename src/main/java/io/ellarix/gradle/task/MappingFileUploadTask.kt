/*
 * Compresses an existing mapping file, builds a class index from it, compresses that index too,
 * and uploads both. The Gradle inputs are plain mutable properties that must be set before the
 * task runs. applyTask configures the uploader, validates the file, then writes new files beside
 * the mapping file, each named by adding a suffix to its path. The mapping is sent before its
 * index.
 */
package io.ellarix.gradle.task

import io.ellarix.gradle.compression.Compression
import io.ellarix.gradle.http.CloudInjectServiceImpl
import io.ellarix.gradle.index.Indexer
import io.ellarix.gradle.internal.ApiKeySource
import io.ellarix.gradle.internal.AppInfo
import io.ellarix.gradle.internal.CloudInjectSite
import java.io.File
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.provider.ProviderFactory
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

open class MappingFileUploadTask @Inject constructor(providerFactory: ProviderFactory) : DefaultTask() {

    @get:Internal
    internal val uploader = CloudInjectServiceImpl()

    @get:Input
    var apiKey: String = ""

    @get:Input
    var apiKeySource: ApiKeySource = ApiKeySource.NONE

    @get:Input
    var variantName: String = ""

    @get:Input
    var versionName: String = ""

    @get:Input
    var applicationId: String = ""

    @get:Input
    var site: String = ""

    @get:Input
    var mappingFilePath: String = ""

    init {
        group = "cloud-inject"
        description = "Upload Proguard/R8 mapping file to Cloud-Inject"
        // never consider the upload up to date
        outputs.upToDateWhen { false }
    }

    @TaskAction
    fun applyTask() {

        // An empty site falls back to the METADATA domain, so an unset site still gives a usable
        // host.
        val resolvedSite = site.ifEmpty { CloudInjectSite.METADATA.domain }

        uploader.configure(resolvedSite, apiKey, AppInfo(applicationId, versionName, variantName))

        val mappingFile = File(mappingFilePath)
        // A missing file only skips the work. The task then ends normally with nothing uploaded.
        if (!validateMappingFile(mappingFile)) {
            return
        }

        // create mapping file gz to optimize size
        val mappingFileGzPath = "$mappingFilePath.gz"
        Compression.gzip(mappingFilePath, mappingFileGzPath)

        // create mapping index
        val mappingIndex = Indexer.extractClassIndex(mappingFilePath)
        val mappingIndexContent = Indexer.saveClassIndex(mappingIndex)
        // For example, "build/mapping.txt" gives "build/mapping.txt.index" here and
        // "build/mapping.txt.index.gz" below.
        val mappingFileIndexPath = "$mappingFilePath.index"
        Indexer.saveClassIndexFile(mappingIndexContent, mappingFileIndexPath)

        // create index gz
        val mappingFileIndexGzPath = "$mappingFilePath.index.gz"
        Compression.gzip(mappingFileIndexPath, mappingFileIndexGzPath)

        // upload compressed mapping file, then its compressed index
        uploader.sendMapping(File(mappingFileGzPath))
        uploader.sendIndex(File(mappingFileIndexGzPath))
    }

    /**
     * Returns false only when the path does not exist. A directory or an unreadable file throws
     * IllegalStateException through error, which fails the task.
     */
    private fun validateMappingFile(mappingFile: File) : Boolean {
        if (!mappingFile.exists()) {
            println("There's no mapping file $mappingFilePath, nothing to upload")
            return false
        }

        if (!mappingFile.isFile) {
            error("Expected $mappingFilePath to be a file")
        }

        if (!mappingFile.canRead()) {
            error("Cannot read file $mappingFilePath")
        }

        return true
    }
}
