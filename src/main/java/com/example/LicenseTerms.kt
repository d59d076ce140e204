/*
 * The terms a signed license grants: a permanent license, or a trial capped by days since
 * activation and by customer count (TrialPolicy reads a cap of zero or less as no limit).
 */
package com.example

data class LicenseTerms(
    val permanent: Boolean,
    val days: Int,
    val maxCustomers: Int
)
