package io.ellarix.example

import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

/**
 * Does Gradle's part for the example, since no Gradle distribution is at hand: Gradle's own
 * ProjectBuilder builds the project folder, applies its build.gradle and runs the named tasks.
 * Arguments: the project folder, then -Pname=value properties and task names.
 */
fun main(args: Array<String>) {
    try {
        runTasks(args)
    } catch (e: Exception) {
        e.printStackTrace()
        exitProcess(1)
    }
    exitProcess(0)
}

private fun runTasks(args: Array<String>) {
    val (properties, taskNames) = args.drop(1).partition { it.startsWith("-P") }
    val project = evaluate(File(args[0]), properties.associate {
        val (name, value) = it.removePrefix("-P").split("=", limit = 2)
        name to value
    })
    taskNames.forEach { name ->
        println("> Task :$name")
        runTask(project, name)
    }
}

/** Builds the project in [folder] with [properties] set, applies its build.gradle and evaluates it. */
fun evaluate(folder: File, properties: Map<String, String>): Project {
    val project = ProjectBuilder.builder().withProjectDir(folder).build()
    properties.forEach { (name, value) -> project.extensions.extraProperties.set(name, value) }
    project.apply(mapOf("from" to "build.gradle"))
    (project as ProjectInternal).evaluate()
    return project
}

/** Runs the actions of the task named [name]. */
fun runTask(project: Project, name: String) {
    val task = project.tasks.getByName(name)
    task.actions.forEach { it.execute(task) }
}
