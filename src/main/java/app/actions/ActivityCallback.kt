package app.actions

import com.soltetix.messenger.premium.PremiumActivity

/**
 * ActionHandler under the name the backup and premium screens use: a result goes to
 * ActionHandler of the same kind (2, the Drive sign-in). Kind 12 is a dismiss callback: the
 * rewarded-premium dialog was closed, and the premium screen, whose goal is reached, closes too.
 */
class ActivityCallback(val target: Any?, val kind: Int) : (Any?) -> Any?, () -> Any? {
    override fun invoke(result: Any?): Any? = ActionHandler(target, kind).invoke(result)

    override fun invoke(): Any? {
        (target as PremiumActivity).finish()
        return Unit
    }
}
