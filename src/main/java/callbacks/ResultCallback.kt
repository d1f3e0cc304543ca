package callbacks

/** A callback handed one result; the hubs that take a result (AuthUpdateHandler ...) implement it. */
interface ResultCallback : (Any?) -> Any?
