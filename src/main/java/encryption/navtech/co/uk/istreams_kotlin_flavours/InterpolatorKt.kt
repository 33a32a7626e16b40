@file:JvmName("InterpolatorKt")

package encryption.navtech.co.uk.istreams_kotlin_flavours

// TODO: Rename parameter arguments, choose names that match
// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
private const val ARG_PARAM1 = "param1"
/**
 * These keys repeat the literal "param1" used in Interpolator, so renaming one does not update the
 * other.
 */
private const val ARG_PARAM2 = "param2"
