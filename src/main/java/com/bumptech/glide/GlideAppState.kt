package com.bumptech.glide

/** Not a Glide class: the project's holder of the application context (ContextUtils.appContext), under the name the backup screen reads. */
typealias GlideAppState = app.util.ContextUtils
