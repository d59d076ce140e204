/*
 * Passes the activation code to offlineLicense and returns its Boolean result.
 */
package com.example.ui.viewmodel

fun QestliViewModel.activateLicenseOk(code: String): Boolean {
    return offlineLicense.activate(code)
}
