package lk.cambridgecouncil.marketer.ui

import androidx.compose.runtime.Composer
import lk.cambridgecouncil.marketer.data.Session
import lk.cambridgecouncil.marketer.tracking.TrackingRepository

// Forwards the captured sheet arguments, together with the composer and its flag, to the restart function.
class ArrivalChecklistSheetRestartLambda(val session: Session, val firstText: String, val secondText: String, val thirdText: String, val firstFlag: Boolean, val fourthText: String, val fifthText: String?, val repository: TrackingRepository, val firstAction: () -> Unit, val secondAction: () -> Unit, val secondFlag: Boolean, val thirdAction: () -> Unit, val changed: Int, val changed1: Int, val defaults: Int) : Function2<Composer, Int, Any?> {
    /**
     * Only composer and flags come from the caller. The changed, changed1 and defaults masks are
     * forwarded exactly as captured.
     */
    override fun invoke(composer: Composer, flags: Int): Any? {
        return restartArrivalChecklistSheet(session, firstText, secondText, thirdText, firstFlag, fourthText, fifthText, repository, firstAction, secondAction, secondFlag, thirdAction, changed, changed1, defaults, composer, flags)
    }
}
