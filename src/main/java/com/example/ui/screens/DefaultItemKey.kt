package com.example.ui.screens

// 默认实现：对任意元素都返回 null
internal val DefaultItemKey: (Any?) -> Any? = { null }
