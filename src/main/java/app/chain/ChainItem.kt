package app.chain

/** One link of a processing chain. */
class ChainItem(val value: Any?)
