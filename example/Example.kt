/*
 * Runs the film conversion end to end on a JSON file given as the first argument, then prints the
 * converted films, a short and long type for every converted torrent, and each raw torrent date
 * next to its parsed value.
 */
import java.io.File

import org.json.JSONArray

import ru.welbero.kinotrend.model.Torrent

fun main(args: Array<String>) {
    val input = JSONArray(File(args[0]).readText())
    // The raw input keeps its torrents under "torrent", and the converted films list them under
    // "torrents"; the two loops below read each from its own key.
    val films = Torrent.doTheMagicArray(input)
    println(films.toString(2))
    for (i in 0 until films.length()) {
        val torrents = films.getJSONObject(i).getJSONArray("torrents")
        for (j in 0 until torrents.length()) {
            val t = torrents.getJSONObject(j)
            // Rebuilds a Torrent from the converted fields in constructor order, only to call
            // getType on it.
            val torrent = Torrent(
                t.getString("link"), t.getString("magnet"), t.getString("date"), t.getString("type"),
                t.getString("audio"), t.getBoolean("license"), t.getString("size"),
                t.getInt("seeders"), t.getInt("leechers"), t.getInt("quality")
            )
            println("${torrent.getType()} | ${Torrent.longType(t.getString("type"))}")
        }
    }
    for (i in 0 until input.length()) {
        // Films without a raw torrent array are skipped instead of throwing.
        val torrents = input.getJSONObject(i).optJSONArray("torrent") ?: continue
        for (j in 0 until torrents.length()) {
            val date = torrents.getJSONObject(j).getString("date")
            // A date that parseDateTime cannot read throws a ParseException and stops the program.
            println("$date -> ${Torrent.parseDateTime(date)}")
        }
    }
}
