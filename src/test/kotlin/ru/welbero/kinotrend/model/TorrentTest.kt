/*
 * Checks Torrent's static helpers against a fixture of two films read from example/films.json. The
 * helpers are doTheMagicArray, which turns raw films with "torrent" entries into flat film objects
 * with "torrents" and have4K, shortType and longType, and parseDateTime. The fixture is read
 * relative to the working directory, so the tests must run from the project root.
 */
package ru.welbero.kinotrend.model

import java.io.File
import java.text.ParseException
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TorrentTest {
    /**
     * Parses the file anew on each call, so a test that edits a film cannot leak its changes into
     * another test.
     */
    private fun films() = JSONArray(File("example/films.json").readText())

    @Test
    fun doTheMagicArrayConvertsFilms() {
        val films = Torrent.doTheMagicArray(films())
        assertEquals(2, films.length())
        val alien = films.getJSONObject(0)
        assertEquals("https://image.example/alien-backdrop.jpg", alien.getString("bigPosterURL"))
        assertEquals("Соединенные Штаты, Великобритания", alien.getString("country"))
        assertEquals("1:57", alien.getString("filmLength"))
        assertEquals("ужасы, фантастика", alien.getString("genre"))
        assertEquals("1979-05-25", alien.getString("premierDate"))
        assertEquals("2019-05-12", alien.getString("torrentsDate"))
        assertEquals("8.1", alien.getString("ratingKP"))
        assertTrue(alien.getBoolean("have4K"))
        val torrent = alien.getJSONArray("torrents").getJSONObject(0)
        assertEquals("Чужой / Alien (1979) BDRip 1080p от Studio | D", torrent.getString("type"))
        assertEquals("2019-05-12", torrent.getString("date"))
        assertEquals(120, torrent.getInt("seeders"))
        assertEquals(7, torrent.getInt("leechers"))
        // The second film expects an empty country and trailer and no 4K torrent.
        val matrix = films.getJSONObject(1)
        assertEquals("https://image.example/matrix-poster.jpg", matrix.getString("bigPosterURL"))
        assertEquals("", matrix.getString("country"))
        assertEquals("1:00", matrix.getString("filmLength"))
        assertEquals("", matrix.getString("trailerYoutube"))
        assertFalse(matrix.getBoolean("have4K"))
    }

    @Test
    fun doTheMagicArraySetsHave4KFor4kInAnyCase() {
        val film = films().getJSONObject(1)
        // Renames the first raw torrent so its name contains an upper-case "4K", which alone must
        // turn have4K on.
        film.getJSONArray("torrent").getJSONObject(0).put("name", "Матрица 4K WEB-DL")
        assertTrue(Torrent.doTheMagicArray(JSONArray().put(film)).getJSONObject(0).getBoolean("have4K"))
    }

    @Test
    fun doTheMagicArraySkipsFilmsThatLackFields() {
        val input = films()
        // An empty object placed between the two fixture films is dropped, and the valid films
        // keep their order (IDs 348, then 603).
        val films = Torrent.doTheMagicArray(JSONArray().put(input.get(0)).put(JSONObject()).put(input.get(1)))
        assertEquals(2, films.length())
        assertEquals(348, films.getJSONObject(0).getInt("filmID"))
        assertEquals(603, films.getJSONObject(1).getInt("filmID"))
    }

    @Test
    fun shortTypeAndGetType() {
        val title = "Alien (1979) BDRip 1080p от Studio | D"
        assertEquals("1080p BDRip", Torrent.shortType(title))
        assertEquals("2160p BDRemux", Torrent.shortType("Alien (1979) UHD BDRemux 2160p-HEVC"))
        // The title is passed as the type argument, so getType should match shortType of that
        // string.
        val torrent = Torrent("", "magnet:?", "2019-05-12", title, "P", false, "14.5 GB", 120, 7, 2)
        assertEquals("1080p BDRip", torrent.getType())
    }

    @Test
    fun longTypeKeepsTextFromFirstBracket() {
        // Text before the first "(" is cut off, and a later "[...]" is kept. A title with no
        // bracket comes back unchanged.
        assertEquals("(1979) BDRip 1080p [R5]", Torrent.longType("Alien (1979) BDRip 1080p [R5]"))
        assertEquals("Alien BDRip 1080p", Torrent.longType("Alien BDRip 1080p"))
    }

    @Test
    fun parseDateTimeReadsMoscowTime() {
        val zone = TimeZone.getDefault()
        // The default zone is set to New York and restored in finally, so the result cannot depend
        // on the host zone. 1557660780000 ms is 11:33 UTC, so the 14:33 input is read as UTC+3.
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
            assertEquals(1557660780000, Torrent.parseDateTime("2019-05-12 14:33:00"))
        } finally {
            TimeZone.setDefault(zone)
        }
        // A day-first date does not match the expected pattern and throws.
        assertThrows(ParseException::class.java) { Torrent.parseDateTime("12.05.2019") }
    }
}
