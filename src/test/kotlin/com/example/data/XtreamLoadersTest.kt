/*
 * Serves canned Xtream player API replies from AppServers, keyed by path plus action, and checks
 * what XtreamRepository's loaders return. The loaders must drop malformed entries, fill numbers by
 * position, and treat "0" ratings and blank text as absent. The server is started before the
 * repository calls it and shut down afterwards, whatever the outcome.
 */
package com.example.data

import com.example.AppServers
import com.example.BuildConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XtreamLoadersTest {
    /**
     * Casts a result to Success. Any other result throws ClassCastException, which fails the test.
     */
    private fun <T> XtreamResult<T>.data() = (this as XtreamResult.Success).data

    @Test
    fun loadersSkipBadEntriesAndFallBack() = runBlocking {
        // Route keys end in "?action=" plus the action, the form that AppServers' dispatcher tries
        // before the bare path.
        val api = BuildConfig.XTREAM_API_PATH + "?action="
        // Kept: 1 and 3 (a numeric id reads as text); dropped: a blank id, a blank name, a non-object.
        val categories = """[{"category_id":"1","category_name":" Action "},{"category_id":"","category_name":"X"},
            {"category_id":"2","category_name":" "},0,{"category_id":3,"category_name":"Drama","parent_id":4}]"""
        // A non-object uses up no position; entries without an id or a name use one up; "0" ratings are none.
        val items = """[{"num":5,"ID":1,"name":"A","rating":"0","rating_5based":0},"junk",
            {"ID":"2","name":"B","rating":"7.1","rating_5based":3.5},{"ID":3,"name":"  "},{"name":"NoId"},{"ID":6,"name":"F"}]"""
        // Both category actions share one list. The item list serves both movies and series, with
        // ID renamed to each kind's id key.
        val servers = AppServers().json(api + "get_vod_categories", categories).json(api + "get_series_categories", categories)
            .json(api + "get_vod_streams", items.replace("ID", "stream_id")).json(api + "get_series", items.replace("ID", "series_id"))
            .json(api + "get_vod_info", """{"info":{"name":"From info","rating":"0","plot":" "},"movie_data":{"name":"","container_extension":"mkv"}}""")
            // Without a seasons array the seasons come from the episode keys; episodes sort by number, which falls back to position.
            .json(api + "get_series_info", """{"info":{"name":"S","rating":"0"},
                "episodes":{"3":[{"id":"32","episode_num":2},{"id":"31","episode_num":1}],"1":[{"id":"11"}],"x":[{"id":"9"}]}}""")
            .start()
        try {
            val repo = XtreamRepository()
            // Category ids come back as text, and parentId is 0 when the entry has none.
            val expectedCategories = listOf(listOf("1", "Action", 0), listOf("3", "Drama", 4))
            assertEquals(expectedCategories, repo.getVodCategories().data().map { listOf(it.categoryId, it.categoryName, it.parentId) })
            assertEquals(expectedCategories, repo.getSeriesCategories().data().map { listOf(it.categoryId, it.categoryName, it.parentId) })

            // Positions count object entries only, so B is the second and F the fifth, giving num
            // 2 and 5. A keeps its own num of 5. Ratings of "0" and 0 become null.
            val expectedItems = listOf(listOf(5, 1, "A", null, null), listOf(2, 2, "B", "7.1", 3.5), listOf(5, 6, "F", null, null))
            assertEquals(expectedItems, repo.getVodStreams().data().map { listOf(it.num, it.streamId, it.name, it.rating, it.rating5Based) })
            assertEquals(expectedItems, repo.getSeries().data().map { listOf(it.num, it.seriesId, it.name, it.rating, it.ratingFiveBased) })

            val info = repo.getVodInfo(7)!!
            // The blank movie_data name gives way to info's name, the "0" rating and blank plot
            // become null, and the extension comes from movie_data.
            assertEquals(listOf("From info", null, null, "mkv"), listOf(info.name, info.rating, info.plot, info.containerExtension))

            val detail = repo.getSeriesDetail(8)!!
            // The episode keys 1 and 3 become seasons, sorted, each with its episode count. The
            // key "x" is not a number and yields no season.
            assertEquals(listOf(1 to 1, 3 to 2), detail.seasons.map { it.seasonNumber to it.episodeCount })
            assertEquals(listOf("Season 1", "Season 3"), detail.seasons.map { it.name })
            // Episode 11 has no episode_num, so it gets 1 from its position. Episodes 31 and 32
            // are put in order by their numbers.
            assertEquals(mapOf(1 to listOf("11" to 1), 3 to listOf("31" to 1, "32" to 2)),
                detail.episodesMap.mapValues { (_, eps) -> eps.map { it.id to it.episodeNum } })
            assertEquals(null, detail.series.rating)
        } finally {
            // Shutting down in finally releases the port even when an assertion fails.
            servers.shutdown()
        }
    }
}
