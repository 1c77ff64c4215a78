// Stand-in for AndroidX WorkManager (see WorkManager.kt), which no registry here serves.
package androidx.work

/** What to do with periodic work under the same unique name: keep it, or replace it. */
enum class ExistingPeriodicWorkPolicy { KEEP, REPLACE }
