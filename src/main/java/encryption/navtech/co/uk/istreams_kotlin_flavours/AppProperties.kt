/*
 * Holds one lazily created AppProperties whose tableArray JSONArray is shared by every caller of
 * instance.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import org.json.JSONArray

open class AppProperties protected constructor() {
    var tableArray = JSONArray()
    companion object {
        private var mInstance: AppProperties? = null

        // The synchronized getter keeps two threads from each creating their own instance on first
        // use.
        @get:Synchronized
        val instance: AppProperties?
            get() {
                if (mInstance == null) {
                    mInstance = AppProperties()
                }
                return mInstance
            }
    }
}
