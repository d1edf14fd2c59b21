/*
 * Turns a NavHostController into a tab-selection callback that calls toTab.
 */
package lk.cambridgecouncil.marketer

import androidx.navigation.NavHostController
import lk.cambridgecouncil.marketer.ui.NavTab

fun AppNavTabSelector(nav: NavHostController): (NavTab) -> Unit = { tab -> nav.toTab(tab) }
