package com.example.ui.screens

// Default content type for the customer list: every item yields null.
internal val CustomerNullContentType: (Any?) -> Any? = { null }
