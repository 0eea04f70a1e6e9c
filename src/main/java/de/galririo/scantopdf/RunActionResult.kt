/*
 * The action runs synchronously in the calling coroutine; success yields Unit.
 */
package de.galririo.scantopdf

/**
 * Runs [action] and wraps anything it throws in a failed [Result].
 */
private class RunActionResult(private val action: () -> Unit) {
    suspend operator fun invoke(): Result<Unit> = runCatching { action() }
}
