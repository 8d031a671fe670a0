package io.ellarix.gradle.internal

/**
 * Yields the keys a variant answers to: each name alone, then each longer combination that keeps
 * the given order, joined like Android variant names. [free, release] gives free, release,
 * freeRelease, so the whole variant name comes last.
 */
public class VariantIterator(names: List<String>) : Iterator<String> {

    private val keys = (1 until (1 shl names.size))
        .map { mask -> names.filterIndexed { index, _ -> mask and (1 shl index) != 0 } }
        .sortedBy { it.size }
        .map { combination -> combination.first() + combination.drop(1).joinToString("") { it.replaceFirstChar(Char::uppercaseChar) } }
        .iterator()

    override fun hasNext(): Boolean = keys.hasNext()

    override fun next(): String = keys.next()
}
