package pickers

import android.view.View

/** The views of the send-later picker: the date picker shown first, then the time picker. */
class DateTimeBinding(val root: View, val datePicker: View, val timePicker: View)
