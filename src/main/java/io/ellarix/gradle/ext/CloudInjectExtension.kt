/*
 * Top-level Gradle extension whose inherited fields hold default settings, with enabled as an
 * on/off switch. Gradle's ObjectFactory creates the named variant configurations in variants,
 * which the variants closure fills from the build script.
 */
package io.ellarix.gradle.ext

import groovy.lang.Closure
import javax.inject.Inject
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.model.ObjectFactory

open class CloudInjectExtension @Inject constructor(@Inject private val objectFactory: ObjectFactory) : CloudInjectExtensionConfiguration() {

    var enabled: Boolean = true

    internal val variants: NamedDomainObjectContainer<CloudInjectExtensionConfiguration> = objectFactory.domainObjectContainer(CloudInjectExtensionConfiguration::class.java)

    fun variants(configureClosure: Closure<CloudInjectExtensionConfiguration?>) {
        variants.configure(configureClosure)
    }

}
