package ir.ellaro.car

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.geometry.Rect

/**
 * Root page used when there is no vehicle: adding, opening a car and any page that needs a vehicle
 * all lead to "vehicle-new".
 */
internal class CarRootPage(
    private val route: MutableState<String>,
    private val radioOpen: MutableState<Boolean>,
    private val assistantOpen: MutableState<Boolean>,
    private val assistantAnchor: MutableState<Rect?>,
    private val tripSelection: MutableState<String>,
    private val space: State<String>
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(page: ColumnScope, `$composer`: Composer, `$changed`: Int) {
        // When the composer allows skipping and the inputs are unchanged, the whole body is
        // skipped and its group closed.
        if ((`$changed` and 17) == 16 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        // Trace start and end sit behind the same check, so they stay paired.
        if (isTraceInProgress()) {
            traceEventStart(
                540556165,
                `$changed`,
                -1,
                "ir.ellaro.car.CarRoot.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:210)"
            )
        }
        // With no vehicle, the deck gets a null car and an empty record list.
        val emptyList = emptyList<Record>()
        `$composer`.startReplaceGroup(5004770)
        // changed(route) compares the state holder, not its value, so this lambda outlives route
        // updates and is rebuilt only when another holder is passed.
        val addChanged =
            `$composer`.changed(route)
        var addAction = `$composer`.rememberedValue()
        if (addChanged or (addAction === Composer.Empty)) {
            addAction = { setRoute(route, "vehicle-new") }
            `$composer`.updateRememberedValue(addAction)
        }
        val onAdd = addAction as Function0<Unit>
        `$composer`.endReplaceGroup()
        `$composer`.startReplaceGroup(5004770)
        val carChanged =
            `$composer`.changed(route)
        var carAction = `$composer`.rememberedValue()
        if (carChanged or (carAction === Composer.Empty)) {
            carAction = { setRoute(route, "vehicle-new") }
            `$composer`.updateRememberedValue(carAction)
        }
        val onCar = carAction as Function0<Unit>
        `$composer`.endReplaceGroup()
        // Rebuilt only when the route, radioOpen or assistantOpen holder is replaced.
        `$composer`.startReplaceGroup(-1224400529)
        val routeOrRadioChanged =
            `$composer`.changed(route) or
                    `$composer`.changed(radioOpen)
        val navigateChanged =
            routeOrRadioChanged or
                    `$composer`.changed(assistantOpen)
        var navigateAction = `$composer`.rememberedValue()
        if (navigateChanged or (navigateAction === Composer.Empty)) {
            // Without a vehicle, pages that need one lead to adding a vehicle instead
            val navigateToDestination: (String) -> Unit = {
                if (listOf(
                        "history",
                        "upcoming",
                        "trip",
                        "passport",
                        "fuel-new",
                        "insurance-new"
                    ).contains(it)
                ) setRoute(route, "vehicle-new")
                else navigate(
                    radioOpen,
                    route,
                    assistantAnchor,
                    assistantOpen,
                    tripSelection,
                    it
                )
            }
            navigateAction = navigateToDestination
            `$composer`.updateRememberedValue(navigateToDestination)
        }
        val onNavigate = navigateAction as Function1<String, Unit>
        `$composer`.endReplaceGroup()
        `$composer`.startReplaceGroup(5004770)
        // Nothing keys this lambda, so it is created on first composition and then reused
        // unchanged.
        var anchorAction = `$composer`.rememberedValue()
        if (anchorAction === Composer.Empty) {
            anchorAction = { it: Rect -> setAssistantAnchor(assistantAnchor, it) }
            `$composer`.updateRememberedValue(anchorAction)
        }
        val onAnchor = anchorAction as Function1<Rect, Unit>
        `$composer`.endReplaceGroup()
        // The space is handed over as a plain value read at this point.
        RemoteGarageDeck(
            null,
            emptyList,
            onAdd,
            onCar,
            onNavigate,
            onAnchor,
            readSpace(space),
            `$composer`,
            196662,
            0
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
