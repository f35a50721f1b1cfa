/*
 * Builds the whole Compose UI of MainActivity from one set of remembered MutableState holders for
 * the session, the student dashboard, the faculty dashboard and the open sub-screens. These
 * holders are passed as objects to restoreSession, reloadClasses, signIn, SignOutAction and to the
 * load, loadClasses and signOut functions here, which write into them so that the screen
 * recomposes with their results. On entry, a launched effect restores any stored session while a
 * blank surface is shown, and another checks for an update. The body then picks the update sheet,
 * the login screen, an attendance or marks sub-screen, or the faculty or student shell. Network
 * calls run in the activity's lifecycleScope, and runCatching turns each failure into an error
 * message, a toast or a fallback value.
 */
package pk.edu.evdaria.portal

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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

/** The activity's content: the composable body of [MainActivityContent]. */
@Composable
internal fun AppContent(activity: MainActivity) = MainActivityContent(activity)()

/**
 * Holds only the activity. All screen state lives in remember slots of the composition rather than
 * in fields, so the new instance that AppContent builds on each call loses nothing.
 */
internal class MainActivityContent(
    private val activity: MainActivity,
) {

  // Each piece of state is kept twice: an xState holder that helpers and lambdas can write
  // through, and a delegated val or var for reading or writing in this body.
  @Composable
  operator fun invoke() {
    // The token starts from the stored one, so a kept session skips the login screen once it has
    // been restored.
    val tokenState = remember { mutableStateOf(activity.store.token) }
    val token by tokenState
    val profileState = remember { mutableStateOf<Profile?>(null) }
    val profile by profileState
    val timetableState = remember { mutableStateOf<Map<Int, List<Period>>>(emptyMap()) }
    val timetable by timetableState
    val attendanceState = remember { mutableStateOf<Attendance?>(null) }
    val attendance by attendanceState
    val marksState = remember { mutableStateOf<Map<String, List<Mark>>>(emptyMap()) }
    val marks by marksState

    // Faculty (staff) state.
    val classesState = remember { mutableStateOf<List<TeachingClass>>(emptyList()) }
    var classes by classesState
    val offeringsState = remember { mutableStateOf<List<Offering>>(emptyList()) }
    var offerings by offeringsState
    val assessmentsState = remember { mutableStateOf<List<Assessment>>(emptyList()) }
    var assessments by assessmentsState
    val homeworkState = remember { mutableStateOf<List<Homework>>(emptyList()) }
    var homework by homeworkState
    val noticesState = remember { mutableStateOf<List<Notice>>(emptyList()) }
    var notices by noticesState
    val selectedClassState = remember { mutableStateOf<TeachingClass?>(null) }
    var selectedClass by selectedClassState
    val rosterState = remember { mutableStateOf<List<RosterEntry>>(emptyList()) }
    var roster by rosterState
    val selectedAssessmentState = remember { mutableStateOf<Assessment?>(null) }
    var selectedAssessment by selectedAssessmentState
    val selectedRosterState = remember { mutableStateOf<AssessmentRoster?>(null) }
    var selectedRoster by selectedRosterState
    val loggingInState = remember { mutableStateOf(false) }
    var loggingIn by loggingInState
    // One saving flag is shared by the attendance save and the marks save, since only one of those
    // sub-screens can be open at a time.
    var saving by remember { mutableStateOf(false) }
    val loadingClassesState = remember { mutableStateOf(false) }
    val loadingClasses by loadingClassesState
    var loadingAttendance by remember { mutableStateOf(false) }
    var creatingAssessment by remember { mutableStateOf(false) }
    var loadingMarks by remember { mutableStateOf(false) }
    var postingHomework by remember { mutableStateOf(false) }
    var postingNotice by remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // True while a stored session is being restored on launch.
    val bootingState = remember { mutableStateOf(activity.store.token != null) }
    val booting by bootingState

    // Day whose classes the faculty dashboard lists; starts at the first recent day.
    val days = remember { recentDays() }
    val selectedDayState = remember { mutableStateOf(days.first()) }
    var selectedDay by selectedDayState
    // The index of the selected FacultyShell tab. It is kept here so that it survives while a
    // sub-screen is open.
    var tab by remember { mutableStateOf(0) }

    // Runs once on entry. A stale stored session is cleared, so the login screen appears.
    LaunchedEffect(Unit) {
      // The holders are passed in the order that restoreSession declares them. bootingState goes
      // last so that the helper can end the boot state.
      activity.restoreSession(profileState, timetableState, homeworkState, noticesState, selectedDayState,
          loadingClassesState, classesState, offeringsState, assessmentsState, attendanceState, marksState,
          tokenState, bootingState)
    }

    // Latest published version, fetched once on launch for the update sheet.
    val updState = remember { mutableStateOf<AppVersion?>(null) }
    val upd by updState
    // Dismisses only an optional update; a forced one keeps the sheet up.
    var updateDismissed by remember { mutableStateOf(false) }
    var downloading by remember { mutableStateOf(false) }
    var updateError by remember { mutableStateOf<String?>(null) }

    val context = LocalContext.current
    // The Updater is rebuilt only when the context changes.
    val updater = remember(context) { Updater(context) }
    // This build's version code, as installed.
    val installedCode = remember(context) {
      // longVersionCode is this APK's version code as a Long. It is compared below against the
      // server's minCode.
      context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
    }

    LaunchedEffect(Unit) {
      // Fills updState. A null value means no sheet is shown.
      checkForUpdate(updState, installedCode)
    }

    // Downloads the APK then opens the system installer; asks for the install
    // permission first when it has not been granted.
    fun startUpdate(c: AppVersion) {
      // Without install permission, it only opens the permission request and returns, so the user
      // has to tap update again once permission is granted.
      if (!updater.canInstall()) {
        updater.requestInstallPermission()
        return
      }
      downloading = true
      updateError = null
      activity.lifecycleScope.launch {
        // A blank latestName falls back to "latest" as the download's name. Done hands the file to
        // the system installer, and Failed shows its reason on the sheet.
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

    // Remembered without keys, so the same action object, holding these exact state objects, is
    // reused on every recomposition.
    val signOutAction = remember {
      SignOutAction(activity, tokenState, profileState, attendanceState, selectedClassState,
          selectedAssessmentState, selectedRosterState, timetableState, marksState, classesState,
          rosterState, offeringsState, assessmentsState, homeworkState, noticesState)
    }

    // Back on a sub-screen returns to the dashboard instead of leaving the app.
    val onSubScreen = selectedClass != null || selectedAssessment != null
    // Clears both kinds of selection and their rosters, so the when below falls through to the
    // shell whichever sub-screen was open.
    BackHandler(enabled = onSubScreen) {
      selectedClass = null
      roster = emptyList()
      selectedAssessment = null
      selectedRoster = null
    }

    val info = upd
    if (info != null) {
      // A minimum above this build's version code forces the update.
      val forced = installedCode < info.minCode
      if (forced || !updateDismissed) {
        UpdateSheet(
            info,
            forced,
            downloading,
            updateError,
            { startUpdate(info) },
            { updateDismissed = true },
        )
        // A forced update ends composition here, so the app cannot be used. An optional sheet is
        // composed together with the screen below it.
        if (forced) return
      }
    }

    when {
      booting -> {
        Surface(color = MaterialTheme.colorScheme.background) {}
      }
      // Inside a session, an open class takes precedence over an open assessment, and both take
      // precedence over the shell.
      token != null && profile != null -> {
        // Local copies let the branches below smart-cast the selected values to non-null.
        val cls = selectedClass
        val asmSel = selectedAssessment
        when {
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
                    // slotId is read when the user saves, before the launch, so the request still
                    // targets that slot if the selection changes while it runs.
                    val slotId = selectedClass!!.slotId
                    saving = true
                    error = null
                    activity.lifecycleScope.launch {
                      runCatching { Api.saveAttendance(t, slotId, selectedDay, entries) }
                          .onSuccess {
                            // On success, it refreshes that day's classes, keeping the current
                            // list if the refresh fails, and closes the sub-screen. On failure,
                            // the screen stays open and shows the error.
                            classes = runCatching { Api.classes(t, selectedDay) }.getOrDefault(classes)
                            selectedClass = null
                            roster = emptyList()
                          }
                          .onFailure { error = it.message ?: "Save failed" }
                      // This runs after either outcome, because runCatching keeps exceptions from
                      // skipping it.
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
                    val assessmentId = selectedAssessment!!.assessmentId
                    saving = true
                    error = null
                    activity.lifecycleScope.launch {
                      runCatching { Api.saveMarks(t, assessmentId, entries, publish) }
                          .onSuccess {
                            // After a save, offerings and assessments are reloaded as a pair. A
                            // failed reload keeps the old lists, and the sub-screen closes either
                            // way.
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
          // profile!! cannot fail here, because the enclosing branch requires profile != null. A
          // type of "staff" gets the faculty shell; any other type gets the student shell.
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
                  if (t != null) {
                    activity.lifecycleScope.launch {
                      // Loaded aside, so a reply for a day no longer picked doesn't replace the list.
                      val fresh = mutableStateOf(classes)
                      activity.reloadClasses(t, picked, loadingClassesState, fresh)
                      if (selectedDay == picked) classes = fresh.value
                    }
                  }
                },
                { c ->
                  val t = token
                  if (t != null) {
                    // The selection is set before the fetch, so AttendanceScreen opens at once
                    // with its loading flag and an empty roster. A failed fetch leaves the roster
                    // empty and shows the error.
                    selectedClass = c
                    roster = emptyList()
                    error = null
                    loadingAttendance = true
                    activity.lifecycleScope.launch {
                      // selectedDay is read as the coroutine starts, which is the day listed on
                      // the dashboard when the class was opened.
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
                    // Same pattern as opening a class. A failed fetch leaves selectedRoster null,
                    // so MarksEntryScreen falls back to the assessment's own maximum and published
                    // flag.
                    selectedAssessment = a
                    selectedRoster = null
                    error = null
                    loadingMarks = true
                    activity.lifecycleScope.launch {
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
                    // This flag stays set until both the create request and the reload have
                    // finished.
                    creatingAssessment = true
                    activity.lifecycleScope.launch {
                      // A failure is shown in a toast. The list is reloaded whether or not creation
                      // went through.
                      runCatching { Api.createAssessment(t, offeringId, category, title, maxMarks, heldOn) }
                          .onFailure { Toast.makeText(activity, it.message ?: "Could not create the assessment", Toast.LENGTH_LONG).show() }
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
                          .onFailure { Toast.makeText(activity, it.message ?: "Could not post the homework", Toast.LENGTH_LONG).show() }
                      // A failed reload keeps the homework list already on screen.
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
                          .onFailure { Toast.makeText(activity, it.message ?: "Could not post the notice", Toast.LENGTH_LONG).show() }
                      // A failed reload keeps the notices already on screen.
                      notices = runCatching { Api.notices(t) }.getOrDefault(notices)
                      postingNotice = false
                    }
                  }
                },
                signOutAction,
            )
          }
          else -> {
            // Today's periods are looked up by todayIndex() in the timetable map, and a day with
            // no entry shows an empty list. The student shell also gets the homework and notice
            // lists and their posting flags.
            StudentShell(
                profile!!,
                timetable[todayIndex()] ?: emptyList(),
                attendance,
                marks,
                homework,
                postingHomework,
                notices,
                postingNotice,
                signOutAction,
            )
          }
        }
      }
      else -> {
        // Shown whenever there is no token or no profile, including after sign-out.
        // parentLinkToken comes from the activity.
        LoginScreen(
            loggingIn,
            error,
            activity.parentLinkToken,
            { role, creds, keepSignedIn ->
              loggingIn = true
              // An earlier error is cleared before each attempt. signIn gets the error and
              // loggingIn holders so that it can report the result and end the busy state.
              error = null
              activity.lifecycleScope.launch {
                signIn(role, creds, keepSignedIn, activity, tokenState, profileState, timetableState,
                    homeworkState, noticesState, selectedDayState, loadingClassesState, classesState,
                    offeringsState, assessmentsState, attendanceState, marksState, errorState,
                    loggingInState)
              }
            },
        )
      }
    }
  }
}

/** Loads the classes of [day] into [classes], flagging [loadingClasses] meanwhile. */
suspend fun loadClasses(
    loadingClasses: MutableState<Boolean>,
    classes: MutableState<List<TeachingClass>>,
    t: String,
    day: String,
) {
  // A failed request yields an empty list, not the previous one, and the loading flag is still
  // reset, because runCatching catches the exception.
  loadingClasses.value = true
  classes.value = runCatching { Api.classes(t, day) }.getOrDefault(emptyList())
  loadingClasses.value = false
}

/** Loads the signed-in user's profile and dashboard data into the screen's state holders. */
suspend fun load(
    profile: MutableState<Profile?>,
    timetable: MutableState<Map<Int, List<Period>>>,
    homework: MutableState<List<Homework>>,
    notices: MutableState<List<Notice>>,
    day: MutableState<String>,
    loadingClasses: MutableState<Boolean>,
    classes: MutableState<List<TeachingClass>>,
    offerings: MutableState<List<Offering>>,
    assessments: MutableState<List<Assessment>>,
    attendance: MutableState<Attendance?>,
    marks: MutableState<Map<String, List<Mark>>>,
    t: String,
) {
  // Api.me is not wrapped, so its failure propagates to the caller and nothing else is loaded.
  // Each later call falls back to empty or null on its own.
  val me = Api.me(t)
  profile.value = me
  timetable.value = runCatching { Api.timetable(t) }.getOrDefault(emptyMap())
  homework.value = runCatching { Api.homework(t) }.getOrDefault(emptyList())
  notices.value = runCatching { Api.notices(t) }.getOrDefault(emptyList())
  // Staff get classes for the day held in day and the offerings and assessments. Any other type
  // gets its attendance and marks.
  if (me.type == "staff") {
    loadClasses(loadingClasses, classes, t, day.value)
    runCatching { Api.assessments(t) }.onSuccess { (off, asm) ->
      offerings.value = off
      assessments.value = asm
    }
  } else {
    // Attendance stays null when its request fails.
    attendance.value = runCatching { Api.attendance(t) }.getOrNull()
    marks.value = runCatching { Api.marks(t) }.getOrDefault(emptyMap())
  }
}

/** Clears every state holder and the stored token, then sends the server logout. */
fun signOut(
    activity: MainActivity,
    token: MutableState<String?>,
    profile: MutableState<Profile?>,
    attendance: MutableState<Attendance?>,
    openClass: MutableState<TeachingClass?>,
    openAssessment: MutableState<Assessment?>,
    markRoster: MutableState<AssessmentRoster?>,
    timetable: MutableState<Map<Int, List<Period>>>,
    marks: MutableState<Map<String, List<Mark>>>,
    classes: MutableState<List<TeachingClass>>,
    roster: MutableState<List<RosterEntry>>,
    offerings: MutableState<List<Offering>>,
    assessments: MutableState<List<Assessment>>,
    homework: MutableState<List<Homework>>,
    notices: MutableState<List<Notice>>,
) {
  // The token is captured before it is cleared, so the logout request can still send it after the
  // UI has returned to the login screen.
  val t = token.value
  token.value = null
  profile.value = null
  attendance.value = null
  openClass.value = null
  openAssessment.value = null
  markRoster.value = null
  timetable.value = emptyMap()
  marks.value = emptyMap()
  classes.value = emptyList()
  roster.value = emptyList()
  offerings.value = emptyList()
  assessments.value = emptyList()
  homework.value = emptyList()
  notices.value = emptyList()
  // The stored session is cleared before logout is requested, so the next launch starts at the
  // login screen whatever the server replies.
  activity.store.clear()
  // Logout is sent only when there was a token, and nothing waits for its result.
  if (t != null) activity.lifecycleScope.launch { Api.logout(t) }
}
