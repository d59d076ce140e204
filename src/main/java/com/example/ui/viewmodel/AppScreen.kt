/*
 * Fixed set of screen constants, one per app destination, in declaration order.
 */
package com.example.ui.viewmodel

enum class AppScreen {
    DASHBOARD,
    CUSTOMERS,
    CUSTOMER_DETAIL,
    COLLECTION_TODAY,
    CREATE_CONTRACT,
    INSTALLMENT_CONTRACT_FORM,
    CONTRACT_INSTALLMENTS,
    REPORTS,
    PRODUCTS,
    EXPENSES,
    BACKUP,
    SETTINGS
}
