/*
 * Computes its result from kind alone and keeps no other state, so one instance can be invoked any
 * number of times. The UnitValue kinds exist only for their completion value. Kinds 7 to 9 return
 * static instances from the imported libraries.
 */
package app.chat.ui;

import com.facebook.fresco.animation.bitmap.preparation.FrameLoaderStrategy;
import com.facebook.fresco.animation.bitmap.preparation.ondemandanimation.AnimationCoordinator;
import com.facebook.imageformat.ImageFormatChecker;
import com.facebook.imagepipeline.common.BytesRange;
import com.facebook.imageutils.BitmapUtil;
import com.soltetix.messenger.main.MainActivity;

import java.text.DateFormat;

import app.core.UnitValue;
import app.screen.ScreenConfig;
import app.sticker.SwipeResetCallback;

/**
 * Kinds 0 to 4 only return UnitValue.INSTANCE. Kind 5 builds a new ItemTouchHelper on every call, and kinds 6
 * and up return the result of a library call.
 */
public final class ResultHandler implements kotlin.jvm.functions.Function0<Object> {
    public final int kind;

    public ResultHandler(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke() {
        final int i = this.kind;
        switch (i) {
            case 0:
                UnitValue unitValue = UnitValue.INSTANCE;
                return unitValue;
            case 1:
                UnitValue unitValue2 = UnitValue.INSTANCE;
                return unitValue2;
            case 2:
                DateFormat dateFormat = ChatDraft.Companion.getDateFormat();
                UnitValue unitValue5 = UnitValue.INSTANCE;
                return unitValue5;
            case 3:
                int i2 = ScreenConfig.DEFAULT_MODE;
                UnitValue unitValue3 = UnitValue.INSTANCE;
                return unitValue3;
            case 4:
                int i3 = MainActivity.NO_FLAGS;
                UnitValue unitValue4 = UnitValue.INSTANCE;
                return unitValue4;
            case 5:
                SwipeResetCallback callback = new SwipeResetCallback();
                callback.setPosition(-1);
                // The returned helper is not attached to any RecyclerView; the caller must attach
                // it.
                return new androidx.recyclerview.widget.ItemTouchHelper(callback);
            case 7:
                return AnimationCoordinator.INSTANCE;
            case 8:
                return BytesRange.Companion;
            case 9:
                return BitmapUtil.INSTANCE;
            // Kind 6, negative kinds and any kind above 9 all return this value.
            default:
                return ImageFormatChecker.getInstance();
        }
    }
}
