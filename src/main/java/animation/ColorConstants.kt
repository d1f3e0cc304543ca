package animation

/** Lottie's animatable properties (COLOR_FILTER ...). */
typealias ColorConstants = com.airbnb.lottie.LottieProperty
