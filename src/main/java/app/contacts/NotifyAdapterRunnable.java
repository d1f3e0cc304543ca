/*
 * Runnable that tells a SimAdapter its data changed, so listeners can post the refresh to a view's
 * queue instead of running it inside their callback. Every mode value takes the same branch.
 */
package app.contacts;

public final class NotifyAdapterRunnable implements Runnable {
    public final SimAdapter adapter;
    public final int mode;

    public NotifyAdapterRunnable(SimAdapter simAdapter, int mode) {
        this.mode = mode;
        this.adapter = simAdapter;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
            default:
                this.adapter.notifyDataSetChanged();
                break;
        }
    }
}
