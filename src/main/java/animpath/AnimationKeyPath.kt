package animpath

/** A Lottie key path ("**" matches every layer). */
typealias AnimationKeyPath = com.airbnb.lottie.model.KeyPath
