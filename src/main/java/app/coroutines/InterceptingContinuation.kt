/*
 * Lazily wraps this continuation with the ContinuationInterceptor from its context, caches the
 * wrapper in a transient field, and on release waits on the wrapper's state before marking the
 * cache as released. releaseIntercepted only does work after intercepted() has cached a wrapper
 * other than this.
 */
package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

abstract class InterceptingContinuation(
   completion: Continuation<Any?>?,
   private val _context: CoroutineContext?,
) : BaseContinuation(completion) {
   @Transient
   private var intercepted: Continuation<Any?>? = null

   constructor(completion: Continuation<Any?>?) : this(completion, completion?.context)

   /**
    * Throws NullPointerException when no context was supplied, which happens with the secondary
    * constructor and a null completion.
    */
   override val context: CoroutineContext
      get() = _context!!

   fun intercepted(): Continuation<Any?> {
      val intercepted = this.intercepted
      if (intercepted == null) {
         val interceptor = context[ContinuationInterceptor]
         val result: Continuation<Any?> =
            if (interceptor != null) {
               x4.h_2(interceptor as s4.t_2, this)
            } else {
               this
            }
         this.intercepted = result
         return result
      }
      return intercepted
   }

   override fun releaseIntercepted() {
      val intercepted = this.intercepted
      // Nothing is released when intercepted() was never called, or when no interceptor was found
      // and the cached value is this continuation itself.
      if (intercepted != null && intercepted !== this) {
         checkNotNull(context[ContinuationInterceptor])
         val dispatched = intercepted as x4.h_2<*>

         // Spin while the reusable continuation slot is still claimed.
         do {
            val updater = x4.h_2.j
         } while (updater.get(dispatched) === x4.a_2.d)

         val state = x4.h_2.j.get(dispatched)
         val cancellable = state as? s4.g_2<*>
         cancellable?.n()
      }

      // A non-null marker, so a later intercepted() call returns it instead of wrapping again.
      this.intercepted = ReleasedContinuation
   }
}
