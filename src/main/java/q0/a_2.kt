package q0

/** Provides a value when asked, such as the WorkManager the scheduling functions use. */
fun interface a_2<T> {
    fun get(): T
}
