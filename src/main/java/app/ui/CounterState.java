/*
 * Mutable ad counters for requests, failures, loads, shows and timeouts, compared and hashed by
 * all five values.
 */
package app.ui;

public final class CounterState
{
    /**
     * All counters start at zero and are plain public fields, with no range checks.
     */
    public int requestCount = 0;
    public int failedCount = 0;
    public int loadedCount = 0;
    public int shownCount = 0;
    public int timeoutCount = 0;

    @Override
    public boolean equals(Object o)
    {
        // The same instance skips every field check and counts as equal.
        if (this != o) {
            if (!(o instanceof CounterState)) {
                return false;
            }
            CounterState counter = (CounterState)o;
            if (requestCount != counter.requestCount) {
                return false;
            }
            if (failedCount != counter.failedCount) {
                return false;
            }
            if (loadedCount != counter.loadedCount) {
                return false;
            }
            if (shownCount != counter.shownCount) {
                return false;
            }
            if (timeoutCount != counter.timeoutCount) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Folds the five fields with multiplier 31, in the same order that equals checks them. For
        // example, a requestCount of 1 with all other counts 0 gives 31^4 = 923521.
        return (((Integer.hashCode(requestCount) * 31 + Integer.hashCode(failedCount)) * 31 + Integer.hashCode(loadedCount)) * 31
            + Integer.hashCode(shownCount)) * 31 + Integer.hashCode(timeoutCount);
    }

    @Override
    public String toString()
    {
        // With 10 shown, 2 loaded, 7 requested and 1 failed this starts "10/2 (7-1)". The timeout
        // part is added only when timeoutCount > 0.
        return shownCount + "/" + loadedCount + " (" + requestCount + '-' + failedCount + ')' + (timeoutCount > 0 ? " " + timeoutCount + " timed out" : "");
    }
}
