// Stand-in for AndroidX WorkManager (see WorkManager.kt), which no registry here serves.
package androidx.work

/** A worker's input: String values under keys. */
class Data private constructor(private val values: Map<String, String?>) {
    fun getString(key: String): String? = values[key]

    class Builder {
        private val values = HashMap<String, String?>()

        fun putString(key: String, value: String?): Builder = apply { values[key] = value }

        /**
         * Unlike WorkManager's Data, build here sets no size limit.
         */
        fun build(): Data = Data(HashMap(values))
    }

    companion object {
        @JvmField
        val EMPTY = Data(emptyMap())
    }
}
