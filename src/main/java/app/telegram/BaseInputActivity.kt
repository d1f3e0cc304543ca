package app.telegram

import app.actions.BaseActivity

/**
 * A screen of the Telegram login (phone, code, registration). TelegramManager closes the one in
 * front when the authorization state moves on.
 */
abstract class BaseInputActivity : BaseActivity()
