package app.collections

/** Two values read together, such as a key iterator and a value iterator. */
class ValuePair(val first: Any?, val second: Any?)
