package app.gamelist

/** The games' category list (App.games) under the name the games tab task uses. */
typealias CategoryList = app.games.GameCategories
