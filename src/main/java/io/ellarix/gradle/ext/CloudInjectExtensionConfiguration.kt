/*
 * Holds the optional upload settings for one name. updateWith copies only the non-null fields of
 * another configuration over these, so if config sets only site, only site changes here.
 */
package io.ellarix.gradle.ext

open class CloudInjectExtensionConfiguration(val name:String="") {

    var versionName: String? = null
    var applicationId: String? = null
    var site: String? = null
    var mappingFilePath: String? = null

    internal fun updateWith(config: CloudInjectExtensionConfiguration) {
        config.versionName?.let { versionName = it }
        config.applicationId?.let { applicationId = it }
        config.site?.let { site = it }
        config.mappingFilePath?.let { mappingFilePath = it }
    }
}
