/*
 * Declares no members of its own beyond what BaseViewModel supplies.
 */
package kz.evtedor.onlook.feature.browser.ui

import kz.evtedor.onlook.feature.BaseViewModel

class BrowserViewModel : BaseViewModel() {

}
