/*
 * An abstract base for zero-argument function references; it fixes arity 0 in
 * FunctionReferenceImpl and exposes it as ARITY.
 */
package app.work

import kotlin.jvm.internal.FunctionReferenceImpl

internal abstract class ZeroArityLambda protected constructor() : FunctionReferenceImpl(0, null, null, null, 0), Function0<Any?> {
    companion object {
        @JvmField
        val ARITY: Int = 0
    }
}
