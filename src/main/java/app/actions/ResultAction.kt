package app.actions

/** PremiumPurchaseCallback under the name CallbackAdapter kind 15 casts to. */
typealias ResultAction = PremiumPurchaseCallback
