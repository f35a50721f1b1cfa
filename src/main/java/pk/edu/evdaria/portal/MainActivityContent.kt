package pk.edu.evdaria.portal

import androidx.activity.compose.BackHandler
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import pk.edu.evdaria.portal.data.Api
import pk.edu.evdaria.portal.data.AppVersion
import pk.edu.evdaria.portal.data.Assessment
import pk.edu.evdaria.portal.data.AssessmentRoster
import pk.edu.evdaria.portal.data.Attendance
import pk.edu.evdaria.portal.data.Homework
import pk.edu.evdaria.portal.data.Mark
import pk.edu.evdaria.portal.data.Notice
import pk.edu.evdaria.portal.data.Offering
import pk.edu.evdaria.portal.data.Period
import pk.edu.evdaria.portal.data.Profile
import pk.edu.evdaria.portal.data.RosterEntry
import pk.edu.evdaria.portal.data.TeachingClass
import pk.edu.evdaria.portal.data.Updater
import pk.edu.evdaria.portal.ui.LoginScreen
import pk.edu.evdaria.portal.ui.MarksEntryScreen
import pk.edu.evdaria.portal.ui.FacultyShell
import pk.edu.evdaria.portal.ui.StudentShell
import pk.edu.evdaria.portal.ui.UpdateSheet
import pk.edu.evdaria.portal.ui.recentDays
import pk.edu.evdaria.portal.ui.todayIndex
import pk.edu.evdaria.portal.ui.AttendanceScreen

/**
 * Owns all portal state as remembered Compose state and picks what to show: a blank boot surface,
 * the login screen, a sub-screen, or the faculty or student shell.
 */
internal class MainActivityContent(
    private val activity: MainActivity,
) {

  @Composable
  operator fun invoke() {
    var token by remember { mutableStateOf(activity.store.token) }
    var profile by remember { mutableStateOf<Profile?>(null) }
    var timetable by remember { mutableStateOf<Map<Int, List<Period>>>(emptyMap()) }
    var attendance by remember { mutableStateOf<Attendance?>(null) }
    var marks by remember { mutableStateOf<Map<String, List<Mark>>>(emptyMap()) }

    // Faculty (staff) state.
    var classes by remember { mutableStateOf<List<TeachingClass>>(emptyList()) }
    var offerings by remember { mutableStateOf<List<Offering>>(emptyList()) }
    var assessments by remember { mutableStateOf<List<Assessment>>(emptyList()) }
    var homework by remember { mutableStateOf<List<Homework>>(emptyList()) }
    var notices by remember { mutableStateOf<List<Notice>>(emptyList()) }
    var selectedClass by remember { mutableStateOf<TeachingClass?>(null) }
    var roster by remember { mutableStateOf<List<RosterEntry>>(emptyList()) }
    var selectedAssessment by remember { mutableStateOf<Assessment?>(null) }
    var selectedRoster by remember { mutableStateOf<AssessmentRoster?>(null) }
    var loggingIn by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var loadingClasses by remember { mutableStateOf(false) }
    var loadingAttendance by remember { mutableStateOf(false) }
    var creatingAssessment by remember { mutableStateOf(false) }
    var loadingMarks by remember { mutableStateOf(false) }
    var postingHomework by remember { mutableStateOf(false) }
    var postingNotice by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // True while a stored session is being restored on launch.
    var booting by remember { mutableStateOf(activity.store.token != null) }

    // Day whose classes the faculty dashboard lists; starts at the first recent day.
    val days = remember { recentDays() }
    // recentDays() must return at least one day, or first() throws NoSuchElementException during
    // composition.
    var selectedDay by remember { mutableStateOf(days.first()) }
    var tab by remember { mutableStateOf(0) }

    suspend fun loadClasses(
        t: String,
        day: String,
    ) {
      loadingClasses = true
      classes = runCatching { Api.classes(t, day) }.getOrDefault(emptyList())
      loadingClasses = false
    }

    suspend fun load(t: String) {
      // Not wrapped in runCatching, so a failing profile call aborts the whole load. The other
      // calls fall back to empty values, so a partial outage still shows the dashboard.
      val me = Api.me(t)
      profile = me
      timetable = runCatching { Api.timetable(t) }.getOrDefault(emptyMap())
      homework = runCatching { Api.homework(t) }.getOrDefault(emptyList())
      notices = runCatching { Api.notices(t) }.getOrDefault(emptyList())
      // Any type other than "staff" gets the student data set.
      if (me.type == "staff") {
        loadClasses(t, selectedDay)
        runCatching { Api.assessments(t) }.onSuccess { (off, asm) ->
          offerings = off
          assessments = asm
        }
      } else {
        attendance = runCatching { Api.attendance(t) }.getOrNull()
        marks = runCatching { Api.marks(t) }.getOrDefault(emptyMap())
      }
    }

    fun signOut() {
      // The token is captured before it is cleared so the server logout can still be sent after
      // local state is wiped. Local sign-out does not wait for that call.
      val t = token
      token = null
      profile = null
      attendance = null
      selectedClass = null
      selectedAssessment = null
      selectedRoster = null
      timetable = emptyMap()
      marks = emptyMap()
      classes = emptyList()
      roster = emptyList()
      offerings = emptyList()
      assessments = emptyList()
      homework = emptyList()
      notices = emptyList()
      activity.store.clear()
      if (t != null) activity.lifecycleScope.launch { Api.logout(t) }
    }

    // Runs once on entry. If restoring fails, profile stays null and the login screen appears even
    // though a token is still held. booting is cleared either way.
    LaunchedEffect(Unit) {
      val t = token
      if (t != null) {
        runCatching { load(t) }
      }
      booting = false
    }

    // Latest published version, fetched once on launch for the update sheet.
    var upd by remember { mutableStateOf<AppVersion?>(null) }
    // Dismisses only an optional update; a forced one keeps the sheet up.
    var updateDismissed by remember { mutableStateOf(false) }
    var downloading by remember { mutableStateOf(false) }
    var updateError by remember { mutableStateOf<String?>(null) }

    val context = LocalContext.current
    val updater = remember(context) { Updater(context) }

    LaunchedEffect(Unit) {
      upd = runCatching { Api.version() }.getOrNull()
    }

    // Downloads the APK then opens the system installer; asks for the install
    // permission first when it has not been granted.
    fun startUpdate(c: AppVersion) {
      // Returns without downloading. The user has to tap update again once the permission is
      // granted.
      if (!updater.canInstall()) {
        updater.requestInstallPermission()
        return
      }
      downloading = true
      updateError = null
      activity.lifecycleScope.launch {
        // A blank name from the server still yields a usable file name.
        when (val p = updater.download(c.apkUrl, c.latestName.ifBlank { "latest" })) {
          is Updater.Progress.Done -> {
            downloading = false
            updater.install(p.file)
          }
          is Updater.Progress.Failed -> {
            downloading = false
            updateError = p.reason
          }
          else -> {}
        }
      }
    }

    // Back on a sub-screen returns to the dashboard instead of leaving the app.
    val onSubScreen = selectedClass != null || selectedAssessment != null
    // Enabled only while a class or assessment is open, so back on the dashboard leaves the app as
    // usual.
    BackHandler(enabled = onSubScreen) {
      selectedClass = null
      roster = emptyList()
      selectedAssessment = null
      selectedRoster = null
    }

    val info = upd
    if (info != null) {
      // This build's version code is 1; a higher minimum forces the update.
      val forced = 1 < info.minCode
      if (forced || !updateDismissed) {
        UpdateSheet(
            info,
            forced,
            downloading,
            updateError,
            { startUpdate(info) },
            { updateDismissed = true },
        )
        // A forced sheet is the only thing composed. An optional sheet is drawn and the normal
        // screens follow.
        if (forced) return
      }
    }

    when {
      booting -> {
        // A plain background while a stored session restores keeps the login screen from flashing
        // up first.
        Surface(color = MaterialTheme.colorScheme.background) {}
      }
      // A token without a profile, for example after a failed load, falls through to the login
      // screen.
      token != null && profile != null -> {
        val cls = selectedClass
        val asmSel = selectedAssessment
        when {
          // An open class takes precedence over an open assessment.
          cls != null -> {
            AttendanceScreen(
                cls,
                selectedDay,
                roster,
                loadingAttendance,
                saving,
                error,
                {
                  selectedClass = null
                  roster = emptyList()
                  error = null
                },
                { entries ->
                  val t = token
                  if (t != null) {
                    // The slot id is read now, before launch, so clearing selectedClass later
                    // cannot affect the save.
                    val slotId = selectedClass!!.slotId
                    saving = true
                    error = null
                    activity.lifecycleScope.launch {
                      runCatching { Api.saveAttendance(t, slotId, selectedDay, entries) }
                          .onSuccess {
                            // If the refresh fails, the previous class list is kept rather than
                            // emptied.
                            classes = runCatching { Api.classes(t, selectedDay) }.getOrDefault(classes)
                            selectedClass = null
                            roster = emptyList()
                          }
                          .onFailure { error = it.message ?: "Save failed" }
                      // Reset on both success and failure, so the save button is re-enabled.
                      saving = false
                    }
                  }
                },
            )
          }
          asmSel != null -> {
            MarksEntryScreen(
                asmSel,
                selectedRoster?.entries ?: emptyList(),
                selectedRoster?.maxMarks ?: asmSel.maxMarks,
                selectedRoster?.published ?: asmSel.published,
                loadingMarks,
                saving,
                error,
                {
                  selectedAssessment = null
                  selectedRoster = null
                  error = null
                },
                { entries, publish ->
                  val t = token
                  if (t != null) {
                    // The id is captured before launch for the same reason as the attendance slot
                    // id.
                    val assessmentId = selectedAssessment!!.assessmentId
                    saving = true
                    error = null
                    activity.lifecycleScope.launch {
                      runCatching { Api.saveMarks(t, assessmentId, entries, publish) }
                          .onSuccess {
                            // A failed refresh keeps the old offerings and assessments. The screen
                            // still closes after a successful save.
                            runCatching { Api.assessments(t) }.onSuccess { (off, asm) ->
                              offerings = off
                              assessments = asm
                            }
                            selectedAssessment = null
                            selectedRoster = null
                          }
                          .onFailure { error = it.message ?: "Save failed" }
                      saving = false
                    }
                  }
                },
            )
          }
          profile!!.type == "staff" -> {
            FacultyShell(
                profile!!,
                tab,
                { tab = it },
                selectedDay,
                days,
                classes,
                loadingClasses,
                { picked ->
                  selectedDay = picked
                  val t = token
                  // selectedDay changes at once, while the class list updates when the call
                  // returns.
                  if (t != null) activity.lifecycleScope.launch { loadClasses(t, picked) }
                },
                { c ->
                  val t = token
                  if (t != null) {
                    selectedClass = c
                    roster = emptyList()
                    error = null
                    loadingAttendance = true
                    activity.lifecycleScope.launch {
                      // On failure the roster is empty and the error message is shown on the
                      // attendance screen.
                      roster = runCatching { Api.roster(t, c.slotId, selectedDay) }
                          .onFailure { error = it.message ?: "Could not load roster" }
                          .getOrDefault(emptyList())
                      loadingAttendance = false
                    }
                  }
                },
                offerings,
                assessments,
                creatingAssessment,
                { a ->
                  val t = token
                  if (t != null) {
                    selectedAssessment = a
                    selectedRoster = null
                    error = null
                    loadingMarks = true
                    activity.lifecycleScope.launch {
                      // A null roster leaves the marks screen on empty entries and the
                      // assessment's defaults.
                      selectedRoster = runCatching { Api.assessmentRoster(t, a.assessmentId) }
                          .onFailure { error = it.message ?: "Could not load marks" }
                          .getOrNull()
                      loadingMarks = false
                    }
                  }
                },
                { offeringId, category, title, maxMarks, heldOn ->
                  val t = token
                  if (t != null) {
                    creatingAssessment = true
                    activity.lifecycleScope.launch {
                      // The result is not inspected. The list is reloaded whether or not creation
                      // went through.
                      runCatching { Api.createAssessment(t, offeringId, category, title, maxMarks, heldOn) }
                      runCatching { Api.assessments(t) }.onSuccess { (off, asm) ->
                        offerings = off
                        assessments = asm
                      }
                      creatingAssessment = false
                    }
                  }
                },
                homework,
                postingHomework,
                { offeringId, title, details, due ->
                  val t = token
                  if (t != null) {
                    postingHomework = true
                    activity.lifecycleScope.launch {
                      runCatching { Api.createHomework(t, offeringId, title, details, due) }
                      // Keeps the current homework list if the reload fails.
                      homework = runCatching { Api.homework(t) }.getOrDefault(homework)
                      postingHomework = false
                    }
                  }
                },
                notices,
                postingNotice,
                { offeringId, title, body ->
                  val t = token
                  if (t != null) {
                    postingNotice = true
                    activity.lifecycleScope.launch {
                      runCatching { Api.createNotice(t, offeringId, title, body) }
                      notices = runCatching { Api.notices(t) }.getOrDefault(notices)
                      postingNotice = false
                    }
                  }
                },
                ::signOut,
            )
          }
          else -> {
            StudentShell(
                profile!!,
                timetable[todayIndex()] ?: emptyList(),
                attendance,
                marks,
                homework,
                postingHomework,
                notices,
                postingNotice,
                ::signOut,
            )
          }
        }
      }
      else -> {
        LoginScreen(
            loggingIn,
            error,
            activity.parentLinkToken,
            { role, creds, keepSignedIn ->
              loggingIn = true
              error = null
              activity.lifecycleScope.launch {
                runCatching {
                  val t = Api.login(role, creds)
                  // Only persisted when the user asked to stay signed in. Otherwise the token
                  // lives only for this run.
                  if (keepSignedIn) activity.store.token = t
                  token = t
                  // If load throws, token is already set but profile stays null, so the login
                  // screen stays up showing the error.
                  load(t)
                }.onFailure { error = it.message ?: "Sign-in failed" }
                loggingIn = false
              }
            },
        )
      }
    }
  }
}
