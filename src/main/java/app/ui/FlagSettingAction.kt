package app.ui

import kotlin.jvm.internal.Ref

/**
 * Action that sets the given flag when invoked.
 *
 * @param processedFlag Flag set to true on invocation
 * @param name Variant of the action
 */
class FlagSettingAction(
	val processedFlag: Ref.BooleanRef,
	val name: Int)
	: Function0<Unit> {
	override fun invoke() {
		// Every branch sets the same flag, so name does not change the outcome.
		when (name) {
			0 -> processedFlag.element = true
			1 -> processedFlag.element = true
			else -> processedFlag.element = true
		}
		return
	}
	
}
