package app.net

/** The one GET request class (http.HttpRequest) under the package the sticker download imports. */
typealias HttpRequest = http.HttpRequest
