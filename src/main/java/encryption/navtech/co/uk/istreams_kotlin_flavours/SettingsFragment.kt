package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment

import encryption.navtech.co.uk.common.UserSettings

/**
 * Dialog with the app's one setting: times shown in UTC or in the device's zone.
 */
class SettingsFragment : DialogFragment() {

    private var listener: OnFragmentInteractionListener? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val utcSwitch = view.findViewById<SwitchCompat>(R.id.utcSwitch)
        utcSwitch.isChecked = UserSettings.isUtcTime
        utcSwitch.setOnCheckedChangeListener { _, isChecked ->
            UserSettings.isUtcTime = isChecked
            // 1 asks the host to show the times in the new zone
            listener?.onFragmentInteraction(1)
        }
    }

    fun setOnFragmentInteractionListener(listener: OnFragmentInteractionListener) {
        this.listener = listener
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(value: Int)
    }

    companion object {
        // The dialog takes no arguments; the two parameters keep the form of the other dialogs'
        // factories, which MainActivity calls alike.
        @JvmStatic
        fun newInstance(param1: String, param2: String) = SettingsFragment()
    }
}
