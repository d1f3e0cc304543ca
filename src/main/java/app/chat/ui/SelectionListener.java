/*
 * Implemented by a hosting context to receive the ids of the selected messages and a flag;
 * SelectionCallback passes false or true according to its kind.
 */
package app.chat.ui;

import java.util.List;

public interface SelectionListener {
    void onSelectionAction(List messageIds, boolean enabled);
}
