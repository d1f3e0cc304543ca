package actions

/** The project's base screen (app.actions.BaseActivity), under the package some screens import it from. */
typealias BaseActivity = app.actions.BaseActivity
