@file:JvmName("InfoFragmentKt")

package encryption.navtech.co.uk.istreams_kotlin_flavours

/**
 * Matches the "param1" key used in onCreate and newInstance.
 */
private const val ARG_PARAM1 = "param1"
