/*
 * Shows a dialog with the mean neap and spring tide ranges for the current database prefix and the
 * tide range for one date. It also lets the user set neap and spring values on a two-thumb slider
 * to get an interpolated range. The date arrives as a string argument from newInstance and is read
 * in onCreate. onViewCreated fills the labels, computes intPerc from the tide database, positions
 * the single slider from it, then wires the range slider, whose change callback calls calcValue.
 * onStart sizes the window, any configuration change dismisses the dialog, and the host must
 * implement OnFragmentInteractionListener or attaching throws.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar

import encryption.navtech.co.uk.common.MetaData
import encryption.navtech.co.uk.common.UserSettings

// TODO: Rename parameter arguments, choose names that match
// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class Interpolator : DialogFragment() {


    private var date: String = ""
    private var listener: OnFragmentInteractionListener? = null
    private val metadata = MetaData
    /**
     * Share of the way from neaps to springs for the date; stays 0.0 until onViewCreated sets it,
     * and both setTideRangeSlider and calcValue read it.
     */
    private var intPerc: Double = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The !! throws if ARG_PARAM1 is absent from a non-null arguments bundle; newInstance
            // always puts it.
            date = it.getString(ARG_PARAM1)!!
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_interpolator, container, false)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        //close the dialog
        dismiss()

    }

    override fun onStart() {

        super.onStart()

        val density = resources.displayMetrics.density


        // The !! throws if the fragment has no activity, window or decor view when this runs.
        val lengthPhone=activity?.window?.decorView?.height!!
        val widthPhone= activity?.window?.decorView?.width!!
        //Assume that if widthPhone is greater than length then in landscape
        val landscape = widthPhone > lengthPhone
        var WIDTH = 0.7
        var HEIGHT =0.7
        // The scale factor defaults to 0.7, drops to 0.6 on tablets, and rises to 0.9 on phones of
        // density 3.5, provided either screen side is at least 1600 px.
        if ((lengthPhone >= 1600) || (widthPhone >= 1600)) {
            if (Utils.isTablet(context!!)) {
                WIDTH = 0.6
                HEIGHT = 0.6
            } else {
                if (density == 3.5f) {
                    WIDTH = 0.9
                    HEIGHT = 0.9
                }
            }
        }
        val w :Int
        val h :Int

        // The shorter screen side drives the size and the other side is 1.2 times it, with the
        // driver floored at 480 px. For example, a portrait 1080x1920 phone at density 3.5 gives w
        // = 972, h = 1166, while a 600 px wide portrait screen at 0.7 gives 420, raised to 480, so
        // h = 576.
        if (landscape) {
            h = (lengthPhone * HEIGHT).toInt().coerceAtLeast(480) //never less than 480 pixels
            w = (h * 1.2).toInt()

        } else {
            w = (widthPhone * WIDTH).toInt().coerceAtLeast(480)
            h = (w * 1.2).toInt()
        }

        dialog?.window?.setLayout(w, h)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        val headerLabel: TextView = requireView().findViewById<TextView>(R.id.headerLabel)
        headerLabel.text = metadata.database_Prefix + " mean tide ranges:"

        val avgNeapsLabel: TextView = requireView().findViewById<TextView>(R.id.avgNeapsLabel)
        avgNeapsLabel.text = metadata.avgNeapsRange

        val avgSpringsLabel: TextView = requireView().findViewById<TextView>(R.id.avgSpringsLabel)
        avgSpringsLabel.text = metadata.avgSpringsRange

        val dateLabel: TextView = requireView().findViewById<TextView>(R.id.dateLabel)
        dateLabel.text = date

        val rangeLabel: TextView = requireView().findViewById<TextView>(R.id.rangeLabel)
        // Each lookup builds its own TideDatabase on the host activity.
        rangeLabel.text = Utils.getTideRangeForDate(date,
            TideDatabase(activity), UserSettings.TideTableName  )

        intPerc = Utils.getSpringsNeapsRangePercentageForDate(date, TideDatabase(activity),
                UserSettings.TideTableName, metadata.database_Prefix  )

        // Must run after intPerc is set, since the slider position and colour come from it.
        setTideRangeSlider()

        val rangeSeekbar = requireView().findViewById<CrystalRangeSeekbar>(R.id.rangeSliderCustom)
        rangeSeekbar.setOnRangeSeekbarChangeListener( object : OnRangeSeekbarChangeListener{
            override fun valueChanged(minValue: Number?, maxValue: Number?) {
                val tvMin: TextView = requireView().findViewById(R.id.tvMin)
                tvMin.text = String.format("%.1f", minValue)
                val tvMax: TextView = requireView().findViewById(R.id.tvMax)
                tvMax.text = String.format("%.1f", maxValue)
                // Both Numbers pass through !!, so a null value from the slider throws here.
                calcValue(minValue!!.toDouble(), maxValue!!.toDouble())

            }
        })
        rangeSeekbar.setOnRangeSeekbarFinalValueListener(object : OnRangeSeekbarFinalValueListener{
            override fun finalValue(minValue: Number?, maxValue: Number?) {

            }

        })
        // apply() commits the range of 0.1 to 6 and the starting thumbs at 2.9 and 5.1.
        rangeSeekbar.setMinValue(0.1f).setMaxValue(6f)
            .setMinStartValue(2.9f).setMaxStartValue(5.1f)
            .apply()



    }

    /**
     * Linear interpolation from neaps toward springs by intPerc; for example neaps 2.9, springs
     * 5.1 and intPerc 0.5 give 4.0. When springs is below neaps, the result label is cleared
     * instead.
     */
    private fun calcValue(neapsVal: Double, springsVal: Double) {

        if (springsVal >= neapsVal) {
            val intpLabel: TextView = requireView().findViewById<TextView>(R.id.intpLabel)
            intpLabel.text = String.format("%.1f", neapsVal + (springsVal - neapsVal) * intPerc)
        } else{
            val intpLabel: TextView = requireView().findViewById<TextView>(R.id.intpLabel)
            intpLabel.text = ""
        }

    }

    private fun setTideRangeSlider() {

        // Adding 0.5 before truncation rounds intPerc times ten to the nearest step, e.g. 0.64
        // becomes 6.9, then 6.
        val prog = 0.5 + 10.0 * intPerc
        requireView().findViewById<SeekBar>(R.id.tideRangeSlider).progress = prog.toInt()

        // Red when the date is more than halfway toward springs; green otherwise, including
        // exactly 0.5.
        if(intPerc>0.5){
            requireView().findViewById<SeekBar>(R.id.tideRangeSlider).progressTintList= ColorStateList.valueOf(Color.RED)
        }else
            requireView().findViewById<SeekBar>(R.id.tideRangeSlider).progressTintList= ColorStateList.valueOf(Color.GREEN)
    }



    private fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(

                    context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so the fragment keeps no reference to the detached host.
        listener = null

    }

    interface OnFragmentInteractionListener {

        fun onFragmentInteraction(uri: Uri)
    }

    companion object {

        @JvmStatic
        fun newInstance(param1: String) =
                Interpolator().apply {
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)

                    }
                }
    }
}
