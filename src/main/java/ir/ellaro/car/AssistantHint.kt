/*
 * Immutable value holding a hint's title, detail and prompt, compared by content.
 */
package ir.ellaro.car

data class AssistantHint(val title: String, val detail: String, val prompt: String)
