/*
 * Gives an intercepting continuation a lambda arity, and renders it through Reflection as a lambda
 * only while it has no completion.
 */
package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection

abstract class LambdaContinuation(override val arity: Int, completion: Continuation<Any?>?) :
   InterceptingContinuation(completion), FunctionBase<Any?> {
   override fun toString(): String {
      if (completion == null) {
         return Reflection.renderLambdaToString(this as FunctionBase<*>)
      }
      return super.toString()
   }
}
