package app.ui;

import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

/**
 * Mode 0 blurs the background of a BlurPromptLayout (target) once it is laid out. The AppCompat
 * menu-popup kinds (1 and others) are left out, in the comment below: they are that library's own
 * listener and read its package-private fields.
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
                // Removed after the first callback, so the layout is computed once. Modes 1 and
                // others stay registered.
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                return;
            }
            /* AppCompat's own menu-popup listener (CascadingMenuPopup, StandardMenuPopup): library internals
            case 1: {
                androidx.appcompat.view.menu.g_2 v = (androidx.appcompat.view.menu.g_2)target;
                if (v.a() && v.j.size() > 0 && !((androidx.appcompat.view.menu.f_2)v.j.get(0)).a.R) {
                    View anchor = v.H;
                    // A missing or hidden anchor dismisses the popup instead of showing it again.
                    if (anchor != null && anchor.isShown()) {
                        for (androidx.appcompat.view.menu.f_2 popup : (ArrayList<androidx.appcompat.view.menu.f_2>)v.j) {
                            popup.a.show();
                        }
                    }
                    else {
                        v.dismiss();
                    }
                }
                return;
            }
            default: {
                androidx.appcompat.view.menu.D_2 v = (androidx.appcompat.view.menu.D_2)target;
                if (v.a() && !v.j.R) {
                    View anchor = v.y;
                    if (anchor != null && anchor.isShown()) {
                        v.j.show();
                    }
                    else {
                        v.dismiss();
                    }
                }
            }
            */
        }
    }
}
