/*
 * Drives CloudInjectPlugin on real Android build scripts: each test writes build.gradle into a
 * temporary folder, evaluates it with the example's evaluate and runs upload tasks with runTask. A
 * MockWebServer stands in for the upload site, so each request's path, X-API-KEY header and
 * multipart body can be checked after the task runs.
 */
package io.ellarix.gradle

import io.ellarix.example.evaluate
import io.ellarix.example.runTask
import io.ellarix.gradle.task.MappingFileUploadTask
import java.io.File
import java.util.Base64
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.gradle.api.Project
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CloudInjectPluginTest {

    @TempDir
    lateinit var dir: File

    /**
     * Queues four empty 200 responses, matching the api key test's two uploads of a file and an
     * index each.
     */
    private val server = MockWebServer().apply { repeat(4) { enqueue(MockResponse()) } }

    /**
     * Two flavors and two build types give four variants, of which only the release ones are
     * minified.
     */
    private val app = """
        apply plugin: 'com.android.application'
        android {
            namespace 'com.example.app'
            compileSdk 34
            defaultConfig { applicationId 'com.example.app'; versionName '1.0' }
            flavorDimensions 'tier'
            productFlavors { free { dimension 'tier' }; pro { dimension 'tier' } }
            buildTypes { release { minifyEnabled true } }
        }
    """

    private val mapping = """
        # compiler: R8
        com.example.app.MainActivity -> a.a:
            void onCreate() -> a
        com.example.app.Util -> a.b:
        com.example.app.Util${'$'}Inner -> a.c:
    """.trimIndent()

    @AfterEach
    fun stop() = server.shutdown()

    private fun build(android: String, cloudInject: String, properties: Map<String, String> = emptyMap(), folder: File = dir): Project {
        // The cloudInject block is written last, after the line that applies the plugin defining
        // it.
        File(folder.apply { mkdirs() }, "build.gradle").writeText("$android\napply plugin: io.ellarix.gradle.CloudInjectPlugin\ncloudInject {\n$cloudInject\n}")
        return evaluate(folder, properties)
    }

    private fun uploadTasks(project: Project) = project.tasks.withType(MappingFileUploadTask::class.java)

    private fun mappingFile(path: String = "build/outputs/mapping/freeRelease/mapping.txt") =
        File(dir, path).apply { parentFile.mkdirs(); writeText(mapping) }

    /**
     * ISO-8859-1 maps each byte to one char, so the gzip bytes survive both String conversions,
     * and contains finds the file inside the multipart wrapping.
     */
    private fun RecordedRequest.holds(file: File) =
        String(body.readByteArray(), Charsets.ISO_8859_1).contains(String(file.readBytes(), Charsets.ISO_8859_1))

    @Test
    fun `app project uploads the mapping of each minified variant`() {
        val project = build(app, "site = '${server.url("/")}'")
        assertNotNull(project.tasks.findByName("uploadMappingFileProRelease"))
        // Debug is not minified, so no upload task is expected for it.
        assertNull(project.tasks.findByName("uploadMappingFileFreeDebug"))
        val mapping = mappingFile()

        runTask(project, "uploadMappingFileFreeRelease")

        // The upload is expected to leave the gzip, the class index and the gzipped index beside
        // mapping.txt.
        listOf(".gz", ".index", ".index.gz").forEach { assertTrue(File("${mapping.path}$it").isFile, it) }
        // Requests come back in arrival order: the mapping file first, then its index, both sent
        // with the same key.
        val (file, index) = List(2) { server.takeRequest() }
        assertEquals(listOf("/mapping/file?version=1.0", "/mapping/index?version=1.0"), listOf(file.path, index.path))
        assertEquals(file.getHeader("X-API-KEY"), index.getHeader("X-API-KEY"))
        assertTrue(file.holds(File("${mapping.path}.gz")))
        assertTrue(index.holds(File("${mapping.path}.index.gz")))
    }

    @Test
    fun `api key comes from the property, else the environment, sent in base64`() {
        // The blank key " " should count as no property, so that project falls back to an
        // environment variable, which must hold environment-key for the assertion to pass.
        listOf("property-key", " ").forEach { property ->
            val project = build(app, "site = '${server.url("/")}'", mapOf(CloudInjectPlugin.API_KEY to property), File(dir, property))
            mappingFile("$property/build/outputs/mapping/freeRelease/mapping.txt")
            runTask(project, "uploadMappingFileFreeRelease")
        }

        // Each upload sends the same header twice, so distinct leaves one key per project, in run
        // order.
        val keys = List(server.requestCount) { server.takeRequest().getHeader("X-API-KEY") }.distinct()
        assertEquals(listOf("property-key", "environment-key").map { Base64.getEncoder().encodeToString(it.toByteArray()) }, keys)
    }

    @Test
    fun `variant blocks apply over the top level in variant iterator order`() {
        val project = build(app, """
            site = '${server.url("/")}'
            versionName = 'top'
            applicationId = 'com.example.top'
            variants {
                pro { versionName = 'pro'; applicationId = 'com.example.pro' }
                release { versionName = 'release'; mappingFilePath = '${File(dir, "custom/mapping.txt")}' }
                proRelease { versionName = 'proRelease' }
            }
        """)
        // For proRelease the blocks apply as pro, release, proRelease, each over the last: pro
        // ends with versionName proRelease and applicationId com.example.pro, while free matches
        // only release and keeps com.example.top.
        val (free, pro) = listOf("Free", "Pro").map { project.tasks.getByName("uploadMappingFile${it}Release") as MappingFileUploadTask }
        assertEquals(listOf("release", "com.example.top"), listOf(free.versionName, free.applicationId))
        assertEquals(listOf("proRelease", "com.example.pro"), listOf(pro.versionName, pro.applicationId))
        mappingFile("custom/mapping.txt")

        runTask(project, "uploadMappingFileFreeRelease")

        // The free variant takes its mapping from release's mappingFilePath, so only the custom
        // file is written.
        assertEquals("/mapping/file?version=release", server.takeRequest().path)
    }

    @Test
    fun `library project needs a version name`() {
        val library = """
            apply plugin: 'com.android.library'
            android {
                namespace 'com.example.library'
                compileSdk 34
                buildTypes { release { minifyEnabled true } }
            }
        """
        assertNotNull(build(library, "versionName = '2.0'").tasks.findByName("uploadMappingFileRelease"))

        // Without versionName the library build must fail while evaluating; its own folder keeps
        // it apart from the versioned project.
        val failure = assertThrows(Exception::class.java) { build(library, "", folder = File(dir, "unversioned")) }
        // The cause chain is walked because the IllegalStateException may arrive wrapped in other
        // exceptions.
        assertTrue(generateSequence(failure as Throwable) { it.cause }.any { it is IllegalStateException }, failure.toString())
    }

    @Test
    fun `disabled plugin and non android project make no tasks`() {
        assertTrue(uploadTasks(build(app, "enabled = false")).isEmpty())
        assertTrue(uploadTasks(build("", "", folder = File(dir, "plain"))).isEmpty())
    }

    @Test
    fun `upload task skips a missing mapping file and fails on a folder`() {
        val project = build(app, "site = '${server.url("/")}'")
        val mappingDir = File(dir, "build/outputs/mapping/freeRelease")

        runTask(project, "uploadMappingFileFreeRelease")

        assertEquals(0, server.requestCount)
        // With no mapping file the task sends nothing and creates no output folder.
        assertFalse(mappingDir.exists())
        File(mappingDir, "mapping.txt").mkdirs()
        // A folder in place of mapping.txt makes the second run throw.
        assertThrows(IllegalStateException::class.java) { runTask(project, "uploadMappingFileFreeRelease") }
    }
}
