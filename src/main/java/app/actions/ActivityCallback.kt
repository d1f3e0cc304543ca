package app.actions

import com.soltetix.messenger.premium.PremiumActivity

/**
 * ActionHandler under the name the backup and premium screens use (CallbackAdapter kind 3 takes
 * it as one): a result goes to ActionHandler's kind (2, the Drive sign-in). Kind 12 is a dismiss callback: the
 * rewarded-premium dialog was closed, and the premium screen, whose goal is reached, closes too.
 */
class ActivityCallback(target: Any?, kind: Int) : ActionHandler(target, kind), () -> Any? {
    override fun invoke(): Any? {
        (target as PremiumActivity).finish()
        return Unit
    }
}
