package pk.edu.evdaria.portal.data

/**
 * App-version data.
 *   latestCode  – newest version code
 *   minCode     – oldest version code still accepted
 *   apkUrl      – APK download URL
 *   notes       – short message line
 */
data class AppVersion(
    val latestCode: Int,
    val latestName: String,
    val minCode: Int,
    val apkUrl: String,
    val notes: String,
)
