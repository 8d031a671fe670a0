package io.ellarix.gradle

import com.android.build.gradle.AppExtension
import com.android.build.gradle.LibraryExtension
import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.api.BaseVariant
import com.android.build.gradle.api.LibraryVariant
import io.ellarix.gradle.ext.CloudInjectExtension
import io.ellarix.gradle.ext.CloudInjectExtensionConfiguration
import io.ellarix.gradle.internal.ApiKey
import io.ellarix.gradle.internal.ApiKeySource
import io.ellarix.gradle.internal.VariantIterator
import io.ellarix.gradle.task.MappingFileUploadTask
import java.io.File
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Gradle plugin entry point that adds one mapping-file upload task per minified variant of an
 * Android application or library module.
 */
class CloudInjectPlugin : Plugin<Project> {

    companion object {
        /**
         * The same name is read both as a Gradle project property and as an environment variable
         * in resolveApiKey.
         */
        const val API_KEY = "CLOUD_INJECT_API_KEY"
        private const val EXT_NAME = "cloudInject"
        private const val UPLOAD_TASK_NAME = "uploadMappingFile"

        private const val ERROR_NOT_ANDROID = "The cloud-inject plugin is applied on a non android application or library project"
        private const val MISSING_VERSION_NAME = "The cloud-inject plugin requires to configure 'versionName' property to have proper version. Please check documentation on https://docs.plugin.example/"

        internal val LOGGER: Logger = LoggerFactory.getLogger("KTZ-CloudInject")
    }

    override fun apply(target: Project) {

        // The extension is registered right away so the build script can configure it; its values
        // are only read later, inside afterEvaluate.
        val extension = target.extensions.create(EXT_NAME, CloudInjectExtension::class.java)

        // Resolved once at apply time, and the same key is shared by every variant's task.
        val apiKey = resolveApiKey(target)

        // Deferred until the build script has been evaluated, so the Android extension and the
        // user's cloudInject block are both in place.
        target.afterEvaluate {
            //Check if Android App or Library project to plug tasks
            val androidExtension = target.extensions.findByType(AppExtension::class.java)
                ?: target.extensions.findByType(LibraryExtension::class.java)

            // A non-Android module only gets an error log: the build goes on and no upload tasks
            // are created.
            if (androidExtension == null) {
                LOGGER.error(ERROR_NOT_ANDROID)
            }

            if (androidExtension is AppExtension) {

                //Get all variants
                androidExtension.applicationVariants.all {
                    // all runs the action for variants that already exist and for any added later.
                    configureVariantForUploadTask(target, it, apiKey, extension)
                }

            } else if (androidExtension is LibraryExtension) {
                androidExtension.libraryVariants.all {
                    configureVariantForUploadTask(target, it, apiKey, extension)
                }
            }
        }
    }


    internal fun resolveApiKey(target: Project): ApiKey {
        // explicit gradle property, must have highest priority
        val apiKeyProperty = target.findProperty(API_KEY)?.toString()

        // A property that is set but blank is ignored, so the environment variable is checked
        // instead.
        if (!apiKeyProperty.isNullOrBlank()) {
            return ApiKey(apiKeyProperty, ApiKeySource.GRADLE_PROPERTY)
        }

        // then check env with key
        val apiKeyEnv = System.getenv(API_KEY)
        // With neither source set, ApiKey.NONE is returned rather than null, so callers always get
        // a source and value.
        return if (!apiKeyEnv.isNullOrBlank()) {
            ApiKey(apiKeyEnv, ApiKeySource.ENVIRONMENT)
        } else ApiKey.NONE
    }

    internal fun configureVariantForUploadTask(
        target: Project,
        variant: BaseVariant,
        apiKey: ApiKey,
        extension: CloudInjectExtension
    ): Task? {

        // we can not handle disabled minify
        if (!variant.buildType.isMinifyEnabled) {
            // The minify check comes first, so a variant without minify logs this warning even
            // when the extension is also disabled.
            LOGGER.warn(
                "Minifying disabled for variant ${variant.name}, no upload task created"
            )
            return null
        }

        // user disabled plugin
        if (!extension.enabled) {
            LOGGER.warn(
                "Extension disabled for variant ${variant.name}, no upload task created"
            )
            return null
        }

        val flavorName = variant.flavorName

        //create upload task
        val uploadTaskName = "$UPLOAD_TASK_NAME${variant.name.capitalize()}"
        // The name is the prefix plus the capitalized variant name, e.g. variant freeRelease gives
        // uploadMappingFileFreeRelease.
        val uploadTask = target.tasks.create(uploadTaskName, MappingFileUploadTask::class.java)

        // select configuration fields
        val extensionCfg = resolveExtensionConfiguration(extension, variant)

        // configure the task
        configureVariantTask(uploadTask, apiKey, flavorName, extensionCfg, variant)

        // get dir for mapping file and set file path

        val outputsDir = File(target.buildDir, "outputs")
        // Set after configureVariantTask, using the same merged configuration.
        uploadTask.mappingFilePath = resolveMappingFilePath(extensionCfg, outputsDir, variant)

        return uploadTask
    }

    internal fun resolveMappingFilePath(
        extensionConfiguration: CloudInjectExtensionConfiguration,
        outputsDir: File,
        variant: BaseVariant
    ): String {
        // An explicit mappingFilePath wins; otherwise, with outputsDir build/outputs and variant
        // freeRelease, this gives build/outputs/mapping/freeRelease/mapping.txt.
        return extensionConfiguration.mappingFilePath ?: File(File(File(outputsDir, "mapping"), variant.name), "mapping.txt").path
    }

    internal fun configureVariantTask(
        uploadTask: MappingFileUploadTask,
        apiKey: ApiKey,
        flavorName: String,
        extensionConfiguration: CloudInjectExtensionConfiguration,
        variant: BaseVariant
    ) {
        uploadTask.apiKeySource = apiKey.source
        // Receives the flavor name, not the full variant name: freeRelease gives free, and a
        // variant with no flavors gives its flavorName value.
        uploadTask.variantName = flavorName
        // An unset site becomes an empty string.
        uploadTask.site = extensionConfiguration.site ?: ""

        // Application variants fall back to their own versionName; library variants and any other
        // kind need versionName from the configuration, or this throws and fails configuration.
        uploadTask.versionName = when {
            variant is ApplicationVariant -> extensionConfiguration.versionName ?: variant.versionName
            variant is LibraryVariant -> extensionConfiguration.versionName ?: throw IllegalStateException(MISSING_VERSION_NAME)
            else -> throw IllegalStateException(MISSING_VERSION_NAME)
        }
        // The configured applicationId overrides the variant's own.
        uploadTask.applicationId = extensionConfiguration.applicationId ?: variant.applicationId

        uploadTask.apiKey = apiKey.value
    }

    /**
     * Return extension configuration for given variants mix
     */
    internal fun resolveExtensionConfiguration(
        extension: CloudInjectExtension,
        variant: BaseVariant
    ): CloudInjectExtensionConfiguration {
        // A new object for each call keeps one variant's merged values from leaking into
        // another's.
        val extensionCfg = CloudInjectExtensionConfiguration()

        //Init with parent configuration
        with(extension) {

            // The root extension values go in first, so matching named entries are applied on top
            // of them.
            extensionCfg.updateWith(this)

            val variantFlavorNames =
                variant.productFlavors.map { flavor -> flavor.name }

            val currentBuildType = variant.buildType.name

            // The keys come from the flavor names followed by the build type name, passed through
            // VariantIterator.
            val iterator =
                VariantIterator(variantFlavorNames + currentBuildType)

            while (iterator.hasNext()) {
                val key = iterator.next()
                val curr =
                    variants.findByName(key)
                if (curr != null) {
                    extensionCfg.updateWith(curr)
                }
            }
        }
        return extensionCfg
    }
}
