package ir.ellaro.car

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Rect

/**
 * Root page used when there is no vehicle: adding, opening a car and any page that needs a vehicle
 * all lead to "vehicle-new".
 */
@Composable
internal fun ColumnScope.CarRootPage(
    route: MutableState<String>,
    radioOpen: MutableState<Boolean>,
    assistantOpen: MutableState<Boolean>,
    assistantAnchor: MutableState<Rect?>,
    tripSelection: MutableState<String>,
    space: State<String>
) {
    // remember(route) compares the state holder, not its value, so this lambda outlives route
    // updates and is rebuilt only when another holder is passed.
    val onAdd = remember(route) { { setRoute(route, "vehicle-new") } }
    val onCar = remember(route) { { setRoute(route, "vehicle-new") } }
    // Rebuilt only when the route, radioOpen or assistantOpen holder is replaced.
    val onNavigate = remember(route, radioOpen, assistantOpen) {
        // Without a vehicle, pages that need one lead to adding a vehicle instead
        { it: String ->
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
    }
    // Nothing keys this lambda, so it is created on first composition and then reused unchanged.
    val onAnchor = remember { { it: Rect -> setAssistantAnchor(assistantAnchor, it) } }
    // With no vehicle, the deck gets a null car and an empty record list.
    // The space is handed over as a plain value read at this point.
    RemoteGarageDeck(
        null,
        emptyList(),
        onAdd,
        onCar,
        onNavigate,
        onAnchor,
        readSpace(space)
    )
}
