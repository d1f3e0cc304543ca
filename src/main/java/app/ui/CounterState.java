package app.ui;

public final class CounterState
{
    public int goodCount = 0;
    public int badCount = 0;
    public int retryCount = 0;
    public int totalCount = 0;
    public int timeoutCount = 0;

    @Override
    public boolean equals(Object o)
    {
        // The same instance is equal without comparing any fields.
        if (this != o) {
            if (!(o instanceof CounterState)) {
                return false;
            }
            CounterState counter = (CounterState)o;
            if (goodCount != counter.goodCount) {
                return false;
            }
            if (badCount != counter.badCount) {
                return false;
            }
            if (retryCount != counter.retryCount) {
                return false;
            }
            if (totalCount != counter.totalCount) {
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
        // Every field that equals compares is passed in here. Keep both methods in step when
        // adding a field.
        return (((Integer.hashCode(goodCount) * 31 + Integer.hashCode(badCount)) * 31 + Integer.hashCode(retryCount)) * 31
            + Integer.hashCode(totalCount)) * 31 + Integer.hashCode(timeoutCount);
    }

    @Override
    public String toString()
    {
        // With total 10, retry 2, good 7 and bad 1 this starts "10/2 (7-1)". The timeout part is
        // added only when timeoutCount > 0.
        return totalCount + "/" + retryCount + " (" + goodCount + '-' + badCount + ')' + (timeoutCount > 0 ? " " + timeoutCount + " timed out" : "");
    }
}
