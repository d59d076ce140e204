/*
 * Maps a list index to a key by calling the key function on that item.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.TodayCollectionItem

class CollectionTodayItemKey(
    private val key: (TodayCollectionItem) -> Any,
    private val items: List<TodayCollectionItem>
) : (Int) -> Any {
    /**
     * An index outside items makes the list lookup throw.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
