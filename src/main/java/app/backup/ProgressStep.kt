package app.backup

import kotlin.jvm.internal.Ref

class ProgressStep(
	private val total: Ref.IntRef,
	private val progress: Ref.IntRef,
	private val listener: (Any?) -> Unit,
	private val type: Int
) : Function0<Unit> {
	// Each exported message adds its type's weight; progress is reported on a 0..75 scale
	override fun invoke() {
		progress.element += when (type) {
			1 -> 20
			3 -> 2
			else -> 1
		}
		val loc2 = progress.element * 75 / total.element
		listener(loc2);
	}
}
