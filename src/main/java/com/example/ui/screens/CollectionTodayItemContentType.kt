/*
 * Maps a list index to a content type by calling the content-type function on that item.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.TodayCollectionItem

class CollectionTodayItemContentType(
    private val contentType: (TodayCollectionItem) -> Any?,
    private val items: List<TodayCollectionItem>
) : (Int) -> Any? {
    /**
     * An index outside items makes the list lookup throw.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
