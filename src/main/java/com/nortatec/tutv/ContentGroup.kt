/*
 * Maps each of three content groups to an API value and display title.
 */
package com.nortatec.tutv

enum class ContentGroup(val apiValue: String, val title: String) {
    Live("live", "TV en vivo"),
    Movies("movies", "Películas"),
    Series("series", "Series")
}
