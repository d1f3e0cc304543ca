package com.bumptech.glide.load.data

/** Makes rewinders for input streams (Glide's InputStreamRewinder.Factory). */
typealias l_2 = InputStreamRewinder.Factory
