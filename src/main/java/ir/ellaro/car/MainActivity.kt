/*
 * Hosts the app's single activity and its Compose root, where a string route decides which page
 * fills the scaffold. CarRoot reads records and account state from CarViewModel, turns a route
 * such as "fuel-new" or "garage" into a screen, and draws overlays on top: the music sheet,
 * assistant window, tour and dialogs. navigate and form are the two ways to change the route.
 * navigate handles plain destinations and overlays. form first fills vm.editing and
 * vm.initialDraft and resets the form session, then switches to a "‹kind›-new" or "‹kind›-edit"
 * route. MainActivity owns StorePayments and forwards music-notification intents through
 * musicRequested.
 */
package ir.ellaro.car

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate and closed in onDestroy; the private setter leaves the assignment to
     * the activity alone.
     */
    lateinit var storePayments: StorePayments
        private set

    override fun onDestroy() {
        // Guards the case where onDestroy follows an onCreate that never reached the assignment,
        // since reading an unset lateinit would throw.
        if (::storePayments.isInitialized) storePayments.close()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires the application object to be CarApp, whose repo the payments helper is given.
        storePayments = StorePayments(this, (application as CarApp).repo)
        // Zero scrim colours make both bars transparent over the edge-to-edge content, with the
        // light style's dark icons.
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.light(0, 0), navigationBarStyle = SystemBarStyle.light(0, 0))
        // restored is true when the activity is recreated from saved state. openMusic is true only
        // when the launching intent carries open_music = true; a null intent counts as false.
        setContent { CarTheme { MotyarEntry(restored = savedInstanceState != null, openMusic = intent?.getBooleanExtra("open_music", false) == true) } }
    }

    /** Set when the music notification reaches the running activity (singleTop); CarRoot opens the sheet and clears it. */
    internal val musicRequested = mutableStateOf(false)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Writing true while the flag is still true changes nothing, so a tap registers only after
        // CarRoot has lowered it.
        if (intent.getBooleanExtra("open_music", false)) musicRequested.value = true
    }
}

/**
 * Named one-line writers and a reader for the state holders that CarRoot's lambdas use; each only
 * assigns or reads the value.
 */
internal fun setRoute(route: MutableState<String>, value: String) { route.value = value }
internal fun setDeleting(deleting: MutableState<Record?>, record: Record?) { deleting.value = record }
internal fun setSavedService(savedService: MutableState<Record?>, record: Record?) { savedService.value = record }
internal fun setAssistantAnchor(anchor: MutableState<Rect?>, rect: Rect) { anchor.value = rect }
internal fun readSpace(space: State<String>): String = space.value

/** Routes that are overlays open over the current page instead of replacing it. */
internal fun navigate(radioOpen: MutableState<Boolean>, route: MutableState<String>, assistantAnchor: MutableState<Rect?>, assistantOpen: MutableState<Boolean>, tripSelection: MutableState<String>, dest: String) {
    // The first match wins. "music" only raises the sheet flag and leaves the route alone.
    // "assistant" without reported bounds falls through and becomes the full assistant page.
    // "trip" clears the selection first, so the trip page opens with no chosen trip.
    when {
        dest == "music" -> radioOpen.value = true
        // The remote key reports its bounds first; the assistant then opens as a window over it.
        dest == "assistant" && assistantAnchor.value != null -> assistantOpen.value = true
        else -> { if (dest == "trip") tripSelection.value = ""; route.value = dest }
    }
}

/**
 * Opens the record form of a kind, for a new record when record is null. A record with no id yet
 * (InsuranceRowsContent's placeholder for a category) is a new one with those fields filled in, as
 * is a new one given json (the concierge's review, a reminder the assistant read).
 */
internal fun form(vm: CarViewModel, edit: MutableState<Record?>, draft: MutableState<JSONObject?>, route: MutableState<String>, kind: String, record: Record?, json: JSONObject? = null) {
    // A record with a blank id counts as new, so a placeholder opens as a fresh form rather than
    // as an edit.
    val old = record?.takeIf { it.id.isNotBlank() }
    // The draft is the given json if there is one, otherwise the placeholder's own fields for a
    // new record, and nothing for an edit. Clearing formSession and serviceStep makes the form
    // start over.
    edit.value = old; draft.value = json ?: if (old == null) record?.json() else null; vm.formSession = ""; vm.serviceStep = 0
    // Example: a saved insurance record with id "a1" sets edit to it, draft to null and the route
    // to "insurance-edit". A placeholder with id "" sets edit to null, draft to its json and the
    // route to "insurance-new".
    route.value = if (old == null) "$kind-new" else "$kind-edit"
}

/**
 * Kinds whose routes open RecordForm. "vehicle" is not one of them, so "vehicle-new" goes through
 * navigate to the concierge page.
 */
private val recordKinds = listOf("car", "service", "fuel", "insurance", "problem")

/**
 * Picks the screen from the current route on each recomposition, and overlays drawn after the
 * scaffold sit above it. The route, the record being edited and the draft live in vm. Overlay
 * flags and pending dialogs are remembered here.
 */
@Composable
fun CarRoot(vm: CarViewModel, openMusic: Boolean) {
    val context = LocalContext.current
    val rows by vm.rows.collectAsStateWithLifecycle()
    // Kept as a State object because importCarFile receives it, not just the current user.
    val userState = vm.repo.user.collectAsState()
    val user by userState
    val space = vm.repo.space.collectAsState()
    val route = vm.route
    // Saveable, so an open music sheet survives recreation; openMusic only sets its first value.
    val radioOpen = rememberSaveable { mutableStateOf(openMusic) }
    // Null when the context is not MainActivity, in which case notification requests are never
    // picked up.
    val musicRequested = (context as? MainActivity)?.musicRequested
    // Keyed on the flag, which is lowered before the sheet opens so that the next request is a
    // change the effect sees.
    LaunchedEffect(musicRequested?.value) { if (musicRequested?.value == true) { musicRequested.value = false; radioOpen.value = true } }
    val assistantOpen = remember { mutableStateOf(false) }
    val assistantAnchor = remember { mutableStateOf<Rect?>(null) }
    val tripSelection = remember { mutableStateOf("") }
    val deleting = remember { mutableStateOf<Record?>(null) }
    val savedService = remember { mutableStateOf<Record?>(null) }
    val edit = vm.editing
    val draft = vm.initialDraft
    // Deleted records are hidden everywhere below. The first car record is the current car, and
    // carRows are the records tied to its id.
    val live = rows.filter { !it.deleted }
    val car = live.firstOrNull { it.kind == "car" }
    val carRows = live.filter { it.vehicleId == car?.id }
    // A space of "guest" means no signed-in account.
    val loggedIn = space.value != "guest"
    // A bare record kind (a tapped latest record on the dashboard) or a deck's "‹kind›-new" key opens a blank new record of that kind.
    val go: (String) -> Unit = { val kind = it.removeSuffix("-new"); if (kind in recordKinds) form(vm, edit, draft, route, kind, null) else navigate(radioOpen, route, assistantAnchor, assistantOpen, tripSelection, it) }
    val home = { setRoute(route, "home") }
    // A reminder the assistant read from a reply opens a new service record holding its fields, to check and save.
    val reminder: (JSONObject) -> Unit = { form(vm, edit, draft, route, "service", null, it) }
    // Backup files and the notification permission go through the system's pickers and dialog.
    val exportBackup = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri -> uri?.let { vm.run { context.exportCarRecords(vm, space, it) } } }
    // A cancelled picker returns null and nothing runs.
    val importBackup = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { vm.run { context.importCarFile(vm, it, space, userState) } } }
    // The grant result is not used here.
    val notifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Back from any page other than home returns to home, not to the page before it; on home the
    // system handles back.
    BackHandler(route.value != "home") { home() }
    Scaffold(bottomBar = { RoadDock(route.value, go) }) { padding ->
        SafeAppContent(padding) {
            val current = route.value
            // kind is the text before the last hyphen: "fuel-new" gives "fuel", "vehicle-card"
            // gives "vehicle", and "home", with no hyphen, stays "home".
            val kind = current.substringBeforeLast('-')
            // Branches are tried in order and the first true one wins, so with no car
            // "vehicle-card" is caught by the concierge branch before its own.
            when {
                current == "home" -> StudioHome(car, loggedIn, go, { setRoute(route, "vehicle-new") }, { vm.showLogin() }, live)
                // Without a car, the garage shows the root page rather than the dashboard.
                current == "garage" && car == null -> Page { CarRootPage(route, radioOpen, assistantOpen, assistantAnchor, tripSelection, space) }
                current == "garage" && car != null -> DriveDashboard(car, carRows, user, space.value, { form(vm, edit, draft, route, "car", car) }, { form(vm, edit, draft, route, "service", null) }, { form(vm, edit, draft, route, "insurance", it) }, go, { setRoute(route, "vehicle-new") }, { form(vm, edit, draft, route, "problem", null) }, { form(vm, edit, draft, route, "fuel", null) }, { setAssistantAnchor(assistantAnchor, it) })
                // Without a car, the pages about one lead to adding it.
                current == "vehicle-new" || (car == null && current in listOf("upcoming", "history", "passport", "trip", "vehicle-card", "symptoms", "reports", "costs")) ->
                    VehicleConcierge(vm, { form(vm, edit, draft, route, "car", null, it) }, { form(vm, edit, draft, route, "car", null) })
                current == "upcoming" && car != null -> Page { CarRootServicePage(car, carRows, vm, edit, draft, route) }
                // A trip has no record form: it opens again in its checklist.
                current == "passport" && car != null -> LivingPassportScreen(car, carRows, { form(vm, edit, draft, route, "car", car) }, { if (it.kind == "trip") { tripSelection.value = it.id; setRoute(route, "trip") } else form(vm, edit, draft, route, it.kind, it) }, { form(vm, edit, draft, route, "service", null) }, { go("trip") })
                // An id that is not among this car's trips, including the blank one navigate sets,
                // gives TripScreen null.
                current == "trip" && car != null -> TripScreen(car, carRows.filter { it.kind == "trip" }.firstOrNull { it.id == tripSelection.value }, vm)
                current == "vehicle-card" && car != null -> VehicleCardScreen(car)
                current == "history" && car != null -> CarHistoryScreen(carRows, { form(vm, edit, draft, route, it.kind, it) }) { form(vm, edit, draft, route, "service", null) }
                current in listOf("reports", "costs") && car != null -> MonthlyReportScreen(car, carRows, go)
                // Record kinds open their form: "fuel-new" for a new one, "service-edit" for edit.value.
                kind in recordKinds && current.substringAfterLast('-') in listOf("new", "edit") -> {
                    // Saving passes edit.value as the record being replaced (null for a new one)
                    // and "" as the car id when no car exists yet. edit and draft are cleared and
                    // the route returns home before a saved service opens its follow-up sheet and
                    // carRootSync runs.
                    RecordForm(kind, edit.value, draft.value, vm, car, { savedKind, json ->
                        vm.run {
                            val saved = vm.save(savedKind, car?.id ?: "", json, edit.value)
                            edit.value = null; draft.value = null
                            setRoute(route, "home")
                            if (savedKind == "service") setSavedService(savedService, saved)
                            carRootSync(vm)
                        }
                    }, { setDeleting(deleting, edit.value) })
                }
                current == "assistant" -> AssistantScreen(car, vm, reminder)
                // A pass-through route: it sets the voice flag and becomes "assistant" at once.
                current == "voice-assistant" -> { vm.voiceRequested.value = true; setRoute(route, "assistant") }
                current == "account" -> AccountScreen(vm, user, live, { setRoute(route, "vehicle-new") }, { form(vm, edit, draft, route, it.kind, it) }, { exportBackup.launch("motyar-backup.json") }, { importBackup.launch(arrayOf("application/json")) }, { setRoute(route, "family") }, { setRoute(route, "membership") }) {
                    // The notification permission prompt exists only from API 33; on older devices
                    // this action does nothing.
                    if (Build.VERSION.SDK_INT >= 33) notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
                current == "family" -> FamilyScreen(car, vm)
                current == "membership" -> MembershipScreen(vm, user)
                current == "analysis" -> AnalysisScreen(car, vm) { setRoute(route, "vehicle-new") }
                current == "support" -> SupportScreen(vm)
                current == "violations" -> ViolationsScreen(car, vm) { vm.showLogin() }
                // The chosen care topic is handed to the assistant as its seed.
                current == "care" -> CareHubScreen { vm.assistantSeed.value = it; setRoute(route, "assistant") }
                // A saved symptom becomes a problem record for the current car, and the history
                // page opens.
                current == "symptoms" && car != null -> SymptomJourney(car, { json -> vm.run { vm.save("problem", car.id, json); setRoute(route, "history") } }) { vm.assistantSeed.value = it; setRoute(route, "assistant") }
                // Another pass-through: it opens the login dialog and returns home.
                current == "login" -> { vm.showLogin(); home() }
                else -> home()
            }
        }
    }
    // Closing the music sheet only lowers its flag, so the page under it stays.
    if (radioOpen.value) RadioGlassSheet(vm, { radioOpen.value = false })
    // Both closing and handing on a reminder clear the anchor, so the next opening needs fresh
    // bounds from the remote key.
    if (assistantOpen.value) RemoteAssistantWindow(vm, car, assistantAnchor.value, { assistantOpen.value = false; assistantAnchor.value = null }) { assistantOpen.value = false; assistantAnchor.value = null; reminder(it) }
    PhoneLoginDialog(vm)
    StartupMessages(vm)
    // Actions report their result or error in vm.status, which no page shows; each one pops up and is cleared, so a repeat shows again.
    LaunchedEffect(vm.status) { if (vm.status.isNotBlank()) { Toast.makeText(context, vm.status, Toast.LENGTH_LONG).show(); vm.status = "" } }
    // The welcome tour: offered once to a user without a car, or replayed from the account screen.
    val tour = remember { MotyarTourPolicy(context.getSharedPreferences(MOTYAR_PREFS, Context.MODE_PRIVATE)) }
    // Waits for records to load so that car reflects stored data before the tour decides; the
    // effect reruns only when recordsLoaded changes.
    LaunchedEffect(vm.recordsLoaded) { if (vm.recordsLoaded && tour.shouldOffer(car != null)) vm.tourRequested.value = true }
    // While the tour sheet is up, the welcome card is not drawn; either way out of the tour marks
    // it as seen.
    if (vm.tourRequested.value) {
        MotyarIntroSheet(car != null, { tour.finish(); vm.tourRequested.value = false; setRoute(route, "vehicle-new") }) { tour.finish(); vm.tourRequested.value = false; home() }
    } else if (route.value == "home" && vm.recordsLoaded) {
        // Shown only on home once records have loaded.
        CompanionWelcome(car, space.value, vm.music.playing, { go("voice-assistant") }, { go("assistant") }) { setRoute(route, "vehicle-new") }
    }
    // The sheet receives !vm.busy, and dismissing it clears savedService, which closes it.
    savedService.value?.let { saved -> AfterServiceSheet(saved, !vm.busy, { updates -> vm.run { carRootServiceSave(vm, saved, updates, savedService) } }) { setSavedService(savedService, null) } }
    // Confirming runs carRootDelete for the pending record; for a car, the message warns that all
    // its records go with it.
    deleting.value?.let { r ->
        AlertDialog(onDismissRequest = { setDeleting(deleting, null) }, confirmButton = { TextButton({ vm.run { carRootDelete(vm, r, deleting, route) } }) { Text("حذف") } },
            dismissButton = { TextButton({ setDeleting(deleting, null) }) { Text("انصراف") } }, title = { Text("حذف") },
            text = { Text(if (r.kind == "car") "خودرو و همهٔ سوابقش حذف می‌شود." else "این سابقه حذف می‌شود.") })
    }
}
