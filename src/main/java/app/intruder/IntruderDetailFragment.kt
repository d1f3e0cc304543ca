/*
 * Shows one intruder record: its photo, time and date, buttons to view the recorded location or
 * turn GPS on, and menu items to save or delete the record. onCreateView checks the layout and
 * keeps its views in binding. onViewCreated then decodes the record from the "intruder" argument
 * and fills those views, and onDestroyView drops binding again. The record's time is the key
 * throughout: the photo is intruder<time>.jpeg in filesDir, and delete finds the record in
 * IntruderActivity's list by time.
 */
package app.intruder

import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.actions.ActionClickListener
import app.actions.DismissCallback
import androidx.core.content.ContextCompat
import app.intruder.EmojiListBinding
import app.db.message.MessageMedia
import app.permission.withPermission
import app.viewbinding.ViewFinder
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.soltetix.messenger.R
import com.soltetix.messenger.lock.IntruderActivity
import com.soltetix.messenger.lock.IntruderRecord
import java.io.File
import java.text.DateFormat

class IntruderDetailFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; onViewCreated stops early without it.
     */
    var binding: EmojiListBinding? = null

    /**
     * Set in onViewCreated; savePhoto and the menu handlers throw
     * UninitializedPropertyAccessException if they run before that.
     */
    lateinit var intruder: IntruderRecord

    /**
     * For time 42 the photo is intruder42.jpeg in filesDir. Storage permission is requested with
     * code 1 and the photo is handed to DismissCallback with code 14. onRequestPermissionsResult
     * calls this again for code 1 once all results are granted.
     */
    fun savePhoto() {
        val context = context
        val filesDir = context?.filesDir
        val fileName = "intruder${intruder.time}.jpeg"
        val file = File(filesDir, fileName)
        val media = MessageMedia("image/jpeg", file)
        val activity = activity ?: return
        activity.withPermission(
            "android.permission.WRITE_EXTERNAL_STORAGE",
            1,
            getString(R.string.permission_storage_rationale) + " \uD83D\uDE18",
            DismissCallback(14, this, media)
        )
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_intruder_detail, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = layoutInflater.inflate(R.layout.fragment_intruder_detail, container, false)
        // Id of the view currently being looked up, reported if it is missing
        var missingId = R.id.barrier
        // missingId is updated before each lookup, so a missing view is reported by the first ID
        // that failed and the chain stops there.
        val barrier = ViewFinder.findChildViewById(R.id.barrier, view) as Barrier?
        if (barrier != null) {
            missingId = R.id.btnShowMap
            val locationButton = ViewFinder.findChildViewById(R.id.btnShowMap, view) as Button?
            if (locationButton != null) {
                missingId = R.id.btnEnableGps
                val enableGpsButton = ViewFinder.findChildViewById(R.id.btnEnableGps, view) as Button?
                if (enableGpsButton != null) {
                    missingId = R.id.guideline
                    val guideline = ViewFinder.findChildViewById(R.id.guideline, view) as Guideline?
                    if (guideline != null) {
                        missingId = R.id.image
                        val selfieView = ViewFinder.findChildViewById(R.id.image, view) as ImageView?
                        if (selfieView != null) {
                            missingId = R.id.textTime
                            val timeView = ViewFinder.findChildViewById(R.id.textTime, view) as TextView?
                            if (timeView != null) {
                                missingId = R.id.textDate
                                val dateView = ViewFinder.findChildViewById(R.id.textDate, view) as TextView?
                                if (dateView != null) {
                                    missingId = R.id.description
                                    val dateSeparator = ViewFinder.findChildViewById(R.id.description, view) as TextView?
                                    if (dateSeparator != null) {
                                        missingId = R.id.textRecordedLabel
                                        val recordedLabel = ViewFinder.findChildViewById(R.id.textRecordedLabel, view) as TextView?
                                        if (recordedLabel != null) {
                                            missingId = R.id.textRecordedTime
                                            val recordedTime = ViewFinder.findChildViewById(R.id.textRecordedTime, view) as TextView?
                                            if (recordedTime != null) {
                                                missingId = R.id.viewTimeSeparator
                                                val timeSeparator = ViewFinder.findChildViewById(R.id.viewTimeSeparator, view)
                                                if (timeSeparator != null) {
                                                    // The barrier, guideline, description and both
                                                    // recorded views must exist but are not kept in
                                                    // binding; the root must be a ConstraintLayout or
                                                    // this cast throws.
                                                    val rootView = view as ConstraintLayout
                                                    this.binding = EmojiListBinding(
                                                        rootView,
                                                        locationButton,
                                                        enableGpsButton,
                                                        selfieView,
                                                        timeView,
                                                        dateView,
                                                        timeSeparator
                                                    )
                                                    return rootView
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        val missingName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $missingName")
    }

    override fun onDestroyView() {
        // Clearing binding drops the view references once the view is gone; the next onCreateView
        // builds a new one.
        binding = null
        super.onDestroyView()
    }

    /**
     * Both items return true even when nothing changes; any other item goes to the default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        return if (itemId == R.id.action_save) {
            savePhoto()
            true
        } else if (itemId == R.id.action_delete) {
            // Outside an IntruderActivity the delete item is consumed and does nothing.
            val activity = activity as? IntruderActivity ?: return true
            val targetRecord = intruder
            val records = activity.records
            val iterator = records.iterator()
            var record: IntruderRecord
            // Scans for the first record with the same time; with no match the item is consumed
            // and nothing is deleted.
            do {
                if (!iterator.hasNext()) {
                    return true
                }
                record = iterator.next()
            } while (record.time != targetRecord.time)
            records.remove(record)
            val filesDir = activity.filesDir
            val fileName = "intruder${targetRecord.time}.jpeg"
            val file = File(filesDir, fileName)
            file.delete()
            val prefs = activity.app.prefs
            // The remaining list replaces the intruderRecords preference as JSON, written in the
            // background by apply.
            prefs.prefs.edit().putString("intruderRecords", Gson().toJson(records)).apply()
            // With no records left the activity closes; otherwise both adapters reload everything,
            // since the removed position is not tracked.
            if (records.isEmpty()) {
                activity.finish()
                true
            } else {
                val pager = activity.binding.pager as ViewPager
                pager.getAdapter()?.notifyDataSetChanged()
                val recordList = activity.binding.recordList as RecyclerView
                recordList.getAdapter()?.notifyDataSetChanged()
                true
            }
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val menuItem = menu.findItem(R.id.action_delete)
        val drawable = menuItem.icon
        if (drawable != null) {
            // mutate keeps the tint from reaching other users of the same icon drawable.
            drawable.mutate()
            drawable.setColorFilter(getResources().getColor(R.color.intruder_menu_icon), PorterDuff.Mode.SRC_ATOP)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 1) {
            // 0 is PERMISSION_GRANTED; all is also true for an empty array, so savePhoto runs
            // again in that case too.
            val allGranted = grantResults.all { it == 0 }
            if (allGranted) {
                savePhoto()
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        val gson = Gson()
        // A missing argument becomes "{}", giving a record with nothing set from JSON instead of
        // null.
        val argumentsJson = arguments?.getString("intruder", "{}") ?: "{}"
        intruder = gson.fromJson(argumentsJson, IntruderRecord::class.java)

        // intruder is assigned before this check, so the menu actions have a record even without a
        // binding.
        val emptyMessage = binding ?: return
        
        val filesDir = view.context.filesDir
        val imageFileName = "intruder${intruder.time}.jpeg"
        val imageFile = File(filesDir, imageFileName)
        val selfieView = emptyMessage.selfieView as ImageView
        // Glide loads the file asynchronously into the image view.
        Glide.with(selfieView).load(imageFile).into(selfieView)
        
        // Style 3 is DateFormat.SHORT; the time is taken as epoch milliseconds and formatted in
        // the default locale.
        val timeString = DateFormat.getTimeInstance(3).format(intruder.time)
        (emptyMessage.timeView as TextView).setText(timeString)
        
        val dateString = DateFormat.getDateInstance(3).format(intruder.time)
        (emptyMessage.dateView as TextView).setText(dateString)
        
        val locationPermission = "android.permission.ACCESS_FINE_LOCATION"
        val context = view.context
        val hasLocationPermission = ContextCompat.checkSelfPermission(context, locationPermission) == PackageManager.PERMISSION_GRANTED
        // The button is INVISIBLE (4) only when both coordinates are exactly 0.0 and permission is
        // granted; otherwise it is VISIBLE (0). So lat 0.0, lng 0.0 without permission still shows
        // it, and a tap then asks for permission.
        val isLocationMissing = intruder.lat == 0.0 && intruder.lng == 0.0 && hasLocationPermission
        val hideLocation = if (isLocationMissing) 4 else 0
        val locationButton = emptyMessage.locationButton as Button
        locationButton.setVisibility(hideLocation)
        // The listener keeps this permission state as it is at view creation.
        val listener = LocationButtonListener(hasLocationPermission, this, emptyMessage)
        locationButton.setOnClickListener(listener)
        
        val app = requireContext()
        val locationManager = app.getSystemService("location") as LocationManager
        val providers = locationManager.getAllProviders()
        val hasGpsProvider = providers.contains("gps")
        // The button is VISIBLE (0) only when a "gps" provider exists and is off. When it is on,
        // or there is no such provider, the button is GONE (8).
        val shouldShowGpsButton = if (hasGpsProvider) {
            locationManager.isProviderEnabled("gps")
        } else {
            true
        }
        val hideGpsButton = if (!shouldShowGpsButton) 0 else 8
        val enableGpsButton = emptyMessage.enableGpsButton as Button
        enableGpsButton.setVisibility(hideGpsButton)
        enableGpsButton.setOnClickListener(ActionClickListener(this, 12))
    }
}
