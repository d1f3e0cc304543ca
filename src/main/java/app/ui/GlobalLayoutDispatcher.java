package app.ui;

import android.view.ViewTreeObserver;

/**
 * Mode 0 blurs the background of a BlurPromptLayout (target) once it is laid out. The AppCompat
 * menu-popup kinds (1 and others) are left out: they are that library's own listener and read
 * its package-private fields.
 */
public final class GlobalLayoutDispatcher implements ViewTreeObserver.OnGlobalLayoutListener
{
    public final int mode;
    public final Object target;

    public GlobalLayoutDispatcher(Object target, int mode)
    {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onGlobalLayout()
    {
        switch (mode) {
            case 0: {
                BlurPromptLayout v = (BlurPromptLayout)target;
                BlurPromptLayout.Companion.blurBackground(v);
                // Removed after the first callback, so the layout is computed once.
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                return;
            }
        }
    }
}
