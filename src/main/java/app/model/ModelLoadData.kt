package app.model

/** A Glide model loader's source key and fetcher. */
typealias ModelLoadData = com.bumptech.glide.load.model.ModelLoader.LoadData<*>
