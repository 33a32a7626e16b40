/*
 * Shows an HTML string in a WebView inside a dialog sized from the activity window. The string
 * comes in through newInstance's arguments, is read back in onCreate and is loaded once the view
 * exists. Relative references in it resolve against the app's drawable resources. Any
 * configuration change dismisses the dialog rather than resizing it.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.fragment.app.DialogFragment

/**
 * Key of the arguments Bundle, used in onCreate and newInstance.
 */
private const val ARG_PARAM1 = "param1"

class InfoFragment : DialogFragment() {

    private var param1: String? = null
    private val aspectRatio: Int = 1
    private var listener: OnFragmentInteractionListener? = null

    override fun onStart() {
        super.onStart()
        val height = (activity?.window?.decorView?.height!!)
        val width = (activity?.window?.decorView?.width!!)

        val landscape = width > height

        var limit = 0.8
        val intLimit = 1.2

        // size the dialog from the screen's shorter side, smaller on large tablets
        if (height >= 2000 || width >= 2000) {
            // Tablets whose window has a side of 2000 or more get 0.7 of it instead of 0.8.
            if (Utils.isTablet(context!!)) {
                limit = 0.7
            }
        }
        val dialogHeight: Int
        val dialogWidth: Int
        if (landscape) {
            dialogHeight = (height * limit).toInt().coerceAtLeast(480)
            dialogWidth = (dialogHeight * intLimit).toInt()
        }
        else {
            // Example: a portrait phone window 1080 by 1920 gives width 864 and height 1036 (864 ×
            // 1.2 = 1036.8, truncated); the 480 floor only matters on small windows.
            dialogWidth = (width * limit).toInt().coerceAtLeast(480)
            dialogHeight = (dialogWidth * intLimit).toInt()
        }
        dialog?.window?.setLayout(dialogWidth, dialogHeight)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The size is computed only in onStart, so the dialog is closed rather than left at the
        // old size.
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<WebView>(R.id.webView).setBackgroundColor(Color.parseColor("#fffff1"))
        // The base URL points at the app's drawable resources so images named in the HTML load
        // from there; no history URL is kept.
        requireView().findViewById<WebView>(R.id.webView).loadDataWithBaseURL("file:///android_res/drawable/", param1, "text/html", "UTF-8", null);
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @return A new instance of fragment InfoFragment.
         */
        @JvmStatic
        fun newInstance(param1: String) =
                InfoFragment().apply {
                    arguments = Bundle().apply {
                        // onCreate reads this back into param1, which becomes the page content
                        // shown in onViewCreated.
                        putString(ARG_PARAM1, param1)
                    }
                }
    }
}
