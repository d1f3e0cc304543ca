package app.contacts

import android.telephony.SubscriptionInfo
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import app.actions.Prefs
import app.ui.ItemViewHolder
import com.soltetix.messenger.R
import com.soltetix.messenger.main.SettingsSimActivity

/**
 * The SIM choice for sending: row 0 asks every time (stored subscriptionId -1), then one row per
 * active SIM. The switches work as radio buttons: the stored choice is the one that is on.
 */
class SimAdapter(
    val subscriptions: List<SubscriptionInfo>,
    val activity: SettingsSimActivity,
    val prefs: Prefs
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = subscriptions.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        ItemViewHolder(LayoutInflater.from(activity).inflate(R.layout.row_sim, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val switch = holder.itemView.findViewById<SwitchCompat>(R.id.simSwitch)
        val selected = prefs.prefs.getInt("subscriptionId", -1)
        // The old listener goes first, so setting the state does not count as a choice.
        switch.setOnCheckedChangeListener(null)
        if (position == 0) {
            switch.setText(R.string.sim_ask_every_time)
            switch.isChecked = selected == -1
            switch.setOnCheckedChangeListener(SimSwitchListener(prefs, switch, this))
        } else {
            val info = subscriptions[position - 1]
            switch.text = info.displayName
            switch.isChecked = selected == info.subscriptionId
            switch.setOnCheckedChangeListener(SubscriptionToggleListener(prefs, info, switch, this))
        }
    }
}
