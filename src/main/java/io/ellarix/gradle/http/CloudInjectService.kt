package io.ellarix.gradle.http

import io.ellarix.gradle.internal.AppInfo
import java.io.File

/**
 * configure has to supply the site, key and version before sendMapping or sendIndex uploads anything.
 */
interface CloudInjectService {
    fun configure(site:String,apiKey:String,identifier: AppInfo)
    fun sendMapping(mappingFile: File)
    fun sendIndex(indexFile: File)
}
