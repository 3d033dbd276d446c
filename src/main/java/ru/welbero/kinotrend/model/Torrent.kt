/*
 * Holds one torrent entry for a film, with companion helpers that tidy torrent titles, read
 * Moscow-time timestamps and reshape film JSON. doTheMagicArray takes an array of film objects,
 * each with its own nested "torrent" array. It builds a new JSON object per film, with fixed
 * defaults for fields the source lacks, and rewrites each torrent into a flat object while setting
 * a have4K flag. A film whose JSON lacks a required key or has a wrongly typed one is dropped, and
 * the exception is printed. getType exposes the private raw title only through shortType.
 */
package ru.welbero.kinotrend.model

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Because this is a data class, equals and hashCode compare the raw private type too, not the
 * shortened form getType returns.
 */
data class Torrent(
    val link: String,
    val magnet: String,
    val date: String,
    private val type: String,
    val audio: String,
    val license: Boolean,
    val size: String,
    val seeders: Int,
    val leechers: Int,
    val quality: Int
) {
    companion object {
        @JvmStatic
        fun shortType(longType: String): String {
            // The steps run in order, and each leaves the text unchanged if it finds no match. For
            // example, "Film (2020) WEB-DL 1080p | Дубляж" loses everything up to the first ") ",
            // giving "WEB-DL 1080p | Дубляж". It is then cut before the first Cyrillic letter or
            // '|' (the character class also contains '|'), giving "WEB-DL 1080p". The resolution
            // then moves to the front, giving "1080p WEB-DL", and the "-HEVC" and "UHD " markers
            // are removed.
            return longType
                .replace(Regex(".*?\\) (.*)"), "$1")
                .replace(Regex("(.*?)\\s?[а-я|А-Я].*"), "$1")
                .replace(Regex("(.*?) (\\d+p)"), "$2 $1")
                .replace(Regex("-HEVC|UHD "), "")
        }

        @Suppress("UNUSED")
        @JvmStatic
        fun longType(type: String): String {
            // Keeps the text from the first '[' or '(' onward, so "Film (2020) x" becomes "(2020)
            // x". A title with no bracket comes back unchanged.
            return type.replace(Regex(".*?([\\[\\(].*)"), "$1")
        }

        @JvmStatic
        fun parseDateTime(dateTime: String): Long {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            // The text is read as Moscow wall-clock time whatever the device zone is, so the
            // returned epoch milliseconds do not depend on where the app runs.
            dateFormat.timeZone = TimeZone.getTimeZone("Europe/Moscow")
            // Text that does not start with the pattern makes parse throw ParseException, which is
            // not caught here.
            return dateFormat.parse(dateTime).time
        }

        @JvmStatic
        fun doTheMagicArray(jsonArray: JSONArray): JSONArray {
            val filmsArray = JSONArray()
            for (i in 0 until jsonArray.length()) {
                // The try sits inside the loop, so a failure skips only the current film, and the
                // output can be shorter than the input.
                try {
                    val film = jsonArray.getJSONObject(i)
                    val filmObject = JSONObject()
                    filmObject.put("actors", "")
                    // A blank backdrop_path falls back to poster_path. A non-blank one is stored
                    // untrimmed.
                    filmObject.put(
                        "bigPosterURL", if (film.getString("backdrop_path").trim().isNotEmpty())
                            film.getString("backdrop_path")
                        else film.getString("poster_path")
                    )
                    val countryCodes = film.getJSONArray("origin_country")
                    // Every origin country code is turned into its Russian display name, and the
                    // names are joined with ", ". With no codes the field is an empty string.
                    filmObject.put(
                        "country", when {
                            countryCodes.length() > 0 ->
                                Locale("", countryCodes.getString(0))
                                    .getDisplayCountry(Locale("ru")).let {
                                        var country = it
                                        if (countryCodes.length() > 1) {
                                            for (i in 1 until countryCodes.length())
                                                country = country.plus(", ").plus(
                                                    Locale("", countryCodes.getString(i))
                                                        .getDisplayCountry(Locale("ru"))
                                                )
                                        }
                                        country
                                    }
                            else -> ""
                        }
                    )
                    filmObject.put("description", film.getString("overview"))
                    filmObject.put("directors", "")
                    filmObject.put("filmID", film.getInt("id"))
                    val runtime = film.getInt("runtime")
                    // Minutes become hours and zero-padded minutes, so 135 gives "2:15" and 59
                    // gives "0:59".
                    filmObject.put("filmLength", "${runtime / 60}:${String.format("%02d", runtime % 60)}")
                    val genresArray = film.getJSONArray("genres")
                    // Genre names are joined in array order with ", ". An empty genres array gives
                    // "".
                    filmObject.put(
                        "genre", if (genresArray.length() == 0) ""
                        else genresArray.getJSONObject(0).getString("name").let {
                            var genre = it
                            if (genresArray.length() > 1) {
                                for (i in 1 until genresArray.length())
                                    genre = genre.plus(", ").plus(genresArray.getJSONObject(i).getString("name"))
                            }
                            genre
                        }
                    )
                    filmObject.put("imdbID", film.getString("imdb_id"))
                    filmObject.put("nameOriginal", film.getString("original_title"))
                    filmObject.put("nameRU", film.getString("title"))
                    filmObject.put("new", false)
                    filmObject.put("posterURL", film.getString("poster_path"))
                    filmObject.put(
                        "premierDate",
                        film.getString("first_air_date")
                            .replace(Regex("(\\d+)\\.(\\d+)\\.(\\d+)"), "$3-$2-$1")
                    )
                    filmObject.put("premierType", "")
                    filmObject.put("ratingAgeLimits", "")
                    // One vote_average feeds the generic, IMDb and KP ratings, and one vote_count
                    // feeds both count fields.
                    val vote = film.getDouble("vote_average")
                    filmObject.put("rating", vote.toString())
                    filmObject.put("ratingFloat", vote)
                    filmObject.put("ratingIMDb", vote.toString())
                    filmObject.put("ratingIMDbCount", film.getInt("vote_count"))
                    filmObject.put("ratingKP", vote.toString())
                    filmObject.put("ratingKPCount", film.getInt("vote_count"))
                    filmObject.put("ratingMPAA", "")
                    filmObject.put("slogan", film.getString("tagline"))
                    filmObject.put("tmdbID", film.getInt("id"))
                    val torrents = film.getJSONArray("torrent")
                    filmObject.put(
                        "torrentsDate",
                        torrents.getJSONObject(0).getString("date").substring(0, 10)
                    )
                    filmObject.put("torrentsDateType", "")
                    filmObject.put("trailerURL", "")
                    val videos = film.getJSONObject("videos").getJSONArray("results")
                    // The first video's link is used, or an empty string when there are no videos.
                    filmObject.put("trailerYoutube", if (videos.length() > 0) videos.getJSONObject(0).getString("link") else "")
                    filmObject.put("webURL", film.getString("homepage"))
                    filmObject.put("year", film.getString("year"))
                    val torrentsArray = JSONArray()
                    var have4K = false
                    for (j in 0 until torrents.length()) {
                        val torrent = torrents.getJSONObject(j)
                        val torrentObject = JSONObject()
                        torrentObject.put("audio", "P")
                        torrentObject.put("date", torrent.getString("date").substring(0, 10))
                        // Here the source "download" count becomes leechers, and "upload" becomes
                        // seeders below.
                        torrentObject.put("leechers", torrent.getInt("download"))
                        torrentObject.put("license", false)
                        torrentObject.put("link", "")
                        torrentObject.put("magnet", torrent.getString("magnet"))
                        torrentObject.put("quality", 2)
                        torrentObject.put("seeders", torrent.getInt("upload"))
                        torrentObject.put("size", torrent.getString("size"))
                        // Runs of whitespace collapse to one space, a Cyrillic "р" after digits
                        // becomes a Latin "p", and " l " becomes " | ". For example, "Film  1080р
                        // l WEB" becomes "Film 1080p | WEB".
                        val type = torrent.getString("name").run {
                            replace(Regex("\\s+"), " ")
                                .trim()
                                .replace(Regex("(\\d+)р"), "$1p")
                                .replace(Regex(" l "), " | ")
                        }
                        torrentObject.put("type", type)
                        // The flag stays true once any torrent has "4k " (with the trailing space)
                        // or "2160" in its lower-cased title.
                        if (!have4K) have4K =
                            (type.toLowerCase().contains("4k ") || type.toLowerCase().contains("2160"))

                        torrentsArray.put(torrentObject)
                    }
                    filmObject.put("have4K", have4K)
                    filmObject.put("torrents", torrentsArray)
                    filmsArray.put(filmObject)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            return filmsArray
        }
    }

    // Shortened form of the torrent title
    fun getType(): String {
        return shortType(type)
    }
}
