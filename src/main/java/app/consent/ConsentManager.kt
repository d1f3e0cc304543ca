package app.consent

/** The ad manager, which also asks for the ads consent (UMP), under the name the consent code uses. */
typealias ConsentManager = app.ui.AdManager
