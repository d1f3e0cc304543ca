/*
 * Builds a list of Ringtone entries for its type and hands it to a new RingtoneAdapter, rebuilding
 * it after a download retry or after music was added. For type 1 a DownloadItemHolder row tracks
 * ringtones.zip; its progress receiver is registered in onStart and unregistered in onStop. Picked
 * music comes back through onActivityResult, is copied into files/ringtones and stored in the
 * preferences before the list is reloaded. Entry ids carry a prefix ("system:", "custom:",
 * "music:") before the uri, and the default sound's id is null.
 */
package app.contacts

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.DownloadItemHolder
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.Ringtone
import databinding.RingtoneListBinding
import java.io.File

/**
 * One tab of SettingsRingtoneActivity, by argument "type": 0 the system notification sounds
 * (with the default first), 1 the app's own ringtones from the downloadable ringtones.zip, 2 music
 * the user added. Added music is copied into the app's files and offered through the app's
 * FileProvider, so deleting it removes only the copy.
 */
class RingtonePickerFragment : Fragment() {

    var binding: RingtoneListBinding? = null
    var downloadRow: DownloadItemHolder? = null

    /**
     * Type 0 when there are no arguments or no "type" entry.
     */
    val type: Int
        get() = arguments?.getInt("type") ?: 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_ringtone_list, container, false)
        binding = RingtoneListBinding(
            view as LinearLayout,
            view.findViewById<RecyclerView>(R.id.recyclerView),
            view.findViewById<Button>(R.id.btnAddMusic)
        )
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding ?: return
        binding.recyclerView.layoutManager = LinearLayoutManager(view.context)
        // Only type 2 shows the add button, though its listener is set for every type.
        binding.addButton.visibility = if (type == 2) View.VISIBLE else View.GONE
        binding.addButton.setOnClickListener(AudioPickClickListener(this, 0))
        val download = view.findViewById<View>(R.id.downloadContainer)
        if (type == 1) {
            val icon = ContextCompat.getDrawable(view.context, R.drawable.ic_ringtone)!!
            downloadRow = DownloadItemHolder(download, "ringtones.zip", icon, getString(R.string.res_ringtones), R.string.res_download_is_running)
            // A retry rebuilds the list, so ringtones whose files now exist appear.
            downloadRow!!.onRetry = { loadRingtones() }
        } else {
            download.visibility = View.GONE
        }
        loadRingtones()
    }

    override fun onStart() {
        super.onStart()
        downloadRow?.registerProgressReceiver()
    }

    override fun onStop() {
        downloadRow?.let {
            // Removes the receiver registered in onStart, so progress broadcasts stop reaching a
            // stopped fragment.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(requireContext())
                .unregisterReceiver(it.progressReceiver)
        }
        super.onStop()
    }

    override fun onDestroyView() {
        // loadRingtones returns early afterwards, so a late retry callback does not touch the
        // destroyed list.
        binding = null
        super.onDestroyView()
    }

    fun loadRingtones() {
        val binding = binding ?: return
        val context = requireContext()
        val ringtones = ArrayList<Ringtone>()
        when (type) {
            0 -> {
                ringtones.add(Ringtone(null, getString(R.string.ringtone_default)))
                val manager = RingtoneManager(context)
                manager.setType(RingtoneManager.TYPE_NOTIFICATION)
                val cursor = manager.cursor
                while (cursor.moveToNext()) {
                    // getRingtoneUri takes the cursor position, so each row's uri matches the
                    // title read from the same row.
                    val uri = manager.getRingtoneUri(cursor.position)
                    ringtones.add(Ringtone("system:$uri", cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX)))
                }
            }
            1 -> {
                val list = File(context.filesDir, "ringtones.json")
                // Entries of ringtones.json whose file is missing from filesDir are left out;
                // without the json file the list is empty.
                if (list.exists()) {
                    // The TypeToken keeps the generic element type, so Gson builds Custom objects
                    // rather than maps.
                    val customs: List<Ringtone.Companion.Custom> =
                        Gson().fromJson(list.readText(), object : TypeToken<List<Ringtone.Companion.Custom>>() {}.type)
                    for (custom in customs) {
                        val file = File(context.filesDir, custom.filename)
                        if (file.exists()) ringtones.add(Ringtone("custom:" + shareUri(file), custom.name))
                    }
                }
            }
            else -> ringtones.addAll(AppUtils.getApp(context).prefs.musicRingtones)
        }
        binding.recyclerView.adapter = RingtoneAdapter(ringtones, this, type, binding)
    }

    fun launchPicker(intent: Intent) {
        @Suppress("DEPRECATION")
        startActivityForResult(intent, REQUEST_PICK_AUDIO)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val picked = data?.data
        // Other requests, cancelled picks and results without a uri go to the superclass.
        if (requestCode != REQUEST_PICK_AUDIO || resultCode != Activity.RESULT_OK || picked == null) {
            @Suppress("DEPRECATION")
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        val context = requireContext()
        val resolver = context.contentResolver
        // The provider's display name is preferred; without it the uri's last path segment is
        // used, and "ringtone" if that is null too.
        var name = picked.lastPathSegment ?: "ringtone"
        resolver.query(picked, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst() && it.getString(0) != null) name = it.getString(0)
        }
        val folder = File(context.filesDir, "ringtones")
        folder.mkdirs()
        // Example: "a/b.mp3" becomes "b.mp3", while "", "." and ".." become "ringtone", so the
        // copy lands directly in the ringtones folder; a second pick with the same name overwrites
        // the earlier copy.
        val fileName = name.substringAfterLast('/').takeUnless { it.isEmpty() || it == "." || it == ".." } ?: "ringtone"
        val file = File(folder, fileName)
        // When the input stream cannot be opened, nothing is stored and the list is not reloaded.
        resolver.openInputStream(picked)?.use { input -> file.outputStream().use { input.copyTo(it) } } ?: return
        // The stored entry keeps the full display name, while the file uses the trimmed name.
        AppUtils.getApp(context).prefs.addMusicRingtone(Ringtone("music:" + shareUri(file), name))
        loadRingtones()
    }

    /**
     * The authority has to match the FileProvider declared for the app, or getUriForFile throws.
     */
    private fun shareUri(file: File) =
        FileProvider.getUriForFile(requireContext(), "com.soltetix.hide.sms.fileprovider", file)

    companion object {
        const val REQUEST_PICK_AUDIO = 1
    }
}
