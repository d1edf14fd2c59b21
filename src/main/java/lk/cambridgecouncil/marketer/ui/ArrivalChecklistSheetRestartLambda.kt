package lk.cambridgecouncil.marketer.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import lk.cambridgecouncil.marketer.data.Session
import lk.cambridgecouncil.marketer.tracking.TrackingRepository

// Forwards the captured sheet arguments, together with the composer and its flag, to the restart function.
class ArrivalChecklistSheetRestartLambda(val session: Session, val visitId: String, val stopName: String, val address: String, val canRegister: Boolean, val initialArrivedAt: String, val initialVisitStatus: String?, val repo: TrackingRepository, val onNavigate: () -> Unit, val onStartRegistration: () -> Unit, val autoArrive: Boolean, val onDone: () -> Unit, val changed: Int, val changed1: Int, val defaults: Int) : Function2<Composer, Int, Any?> {
    /**
     * Only composer and flags come from the caller. The changed, changed1 and defaults masks are
     * forwarded exactly as captured.
     */
    override fun invoke(composer: Composer, flags: Int): Any? {
        return restartArrivalChecklistSheet(session, visitId, stopName, address, canRegister, initialArrivedAt, initialVisitStatus, repo, onNavigate, onStartRegistration, autoArrive, onDone, changed, changed1, defaults, composer, flags)
    }
}

/**
 * Recomposes [ArrivalChecklistSheet] on [composer] with the captured arguments, as the Compose
 * compiler's restart function does: the sheet runs inside a composable lambda, which is a
 * (Composer, Int) -> Unit. Bits 10 and 11 of [defaults] stand for the defaulted autoArrive and onDone;
 * the changed masks are left to the lambda's own comparison.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun restartArrivalChecklistSheet(session: Session, visitId: String?, stopName: String, address: String?, canRegister: Boolean, initialArrivedAt: String?, initialVisitStatus: String?, repo: TrackingRepository, onNavigate: () -> Unit, onStartRegistration: () -> Unit, autoArrive: Boolean, onDone: (() -> Unit)?, changed: Int, changed1: Int, defaults: Int, composer: Composer, flags: Int): Any? {
    val sheet: @Composable () -> Unit = {
        ArrivalChecklistSheet(session, visitId, stopName, address, canRegister, initialArrivedAt, initialVisitStatus, repo, onNavigate, onStartRegistration,
            autoArrive = defaults and (1 shl 10) == 0 && autoArrive, onDone = if (defaults and (1 shl 11) != 0) null else onDone)
    }
    return (sheet as (Composer, Int) -> Unit)(composer, flags)
}
