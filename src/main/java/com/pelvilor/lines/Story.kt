/*
 * Parses the bundled story.json into typed, read-only views the rest of the app uses: runs of
 * marked-up text, fables, the story tree, the note, UI strings and songs. Every property is read
 * eagerly while the constructor runs, so a missing required key or a value of the wrong type
 * throws at construction, not at first use. Properties initialise in the order they are declared,
 * and later ones build on earlier ones: road feeds tree, and nodes, ends, after, tags, road and
 * tree all feed book.
 */
package com.pelvilor.lines

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's text, parsed once from assets/story.json: the fables, the how-to,
 * the story tree and its book, the note, figures, UI strings and the songs.
 */
class Story(val json: JSONObject) {

    companion object {

        /**
         * Reads the whole asset as UTF-8 and closes the stream through use; text that is not valid
         * JSON makes the JSONObject constructor throw.
         */
        fun load(context: Context): Story = Story(
            JSONObject(
                context.assets.open("story.json")
                    .bufferedReader(Charsets.UTF_8).use { it.readText() },
            ),
        )

        fun roadWords(r: JSONObject): Road.Words {
            val kinds = r.getJSONArray("KINDS")
            val close = r.getJSONArray("CLOSE")
            val written = r.getInt("WRITTEN")
            val depth = r.getInt("DEPTH")
            return Road.Words(
                written,
                depth,
                (0 until kinds.length()).map {
                    val k = kinds.getJSONObject(it)
                    val x = k.getJSONArray("x")
                    // The second element of "x" must be exactly one character, because single()
                    // throws on an empty or longer string.
                    Road.Kind(k.getString("t"), k.getString("h"), x.getString(0), x.getString(1).single(),
                        k.getString("ah"), k.getString("ax"))
                },
                (0 until close.length()).map { close.getString(it) },
                r.getString("BRIDGE"),
                r.getString("RETURN"),
            )
        }

        /**
         * Text with runs: plain text, links, emphasis, figures, superscripts
         * and live lines. A run of a kind the app does not know throws.
         */
        fun runs(a: JSONArray): List<Run> = (0 until a.length()).map {
            val o = a.getJSONObject(it)
            // The keys are tested in this order, so an object holding both "link" and "em" becomes
            // a link run, with "em" read as a boolean flag rather than as text.
            when {
                o.has("t") -> Run("t", o.getString("t"))
                o.has("link") -> Run("link", o.getString("link"), href = o.getString("href"),
                    mark = o.optString("mark").ifEmpty { null }, em = o.optBoolean("em"))
                o.has("em") -> Run("em", o.getString("em"))
                o.has("fig") -> Run("fig", o.getString("fig"))
                o.has("sup") -> Run("sup", o.getString("sup"))
                o.has("live") -> Run("live", o.getString("live"))
                else -> error("a run of no kind the app knows: $o")
            }
        }
    }

    /** One span of running text. */
    class Run(val kind: String, val text: String, val href: String? = null,
              val mark: String? = null, val em: Boolean = false)

    /** Fables are plain lines or quoted lines (objects holding "q"). */
    sealed class Fable {
        class P(val text: String) : Fable()
        class Q(val text: String) : Fable()
    }

    /** One node of the story tree: its text, two branches and optional extra lines. */
    class Fork(val t: String, val a: String, val b: String, val i: List<String>?)

    val fable: List<Fable> = json.getJSONArray("fable").let { a ->
        (0 until a.length()).map { i ->
            val o = a.get(i)
            // Any entry that is not an object is cast to String, so a number or null in the array
            // throws.
            if (o is JSONObject) Fable.Q(o.getString("q")) else Fable.P(o as String)
        }
    }

    val howTitle: String = json.getJSONObject("how").getString("title")
    val how: List<Run> = runs(json.getJSONObject("how").getJSONArray("p"))

    private val story = json.getJSONObject("story")
    /**
     * Keys come from the JSON object. An absent "i" gives a null list rather than an empty one.
     */
    val nodes: Map<String, Fork> = story.getJSONObject("nodes").let { o ->
        o.keys().asSequence().associateWith { key ->
            val n = o.getJSONObject(key)
            Fork(n.getString("t"), n.getString("a"), n.getString("b"),
                n.optJSONArray("i")?.let { a -> (0 until a.length()).map { a.getString(it) } })
        }
    }
    val ends: Map<String, String> = story.getJSONObject("ends").let { o ->
        o.keys().asSequence().associateWith { o.getString(it) }
    }
    /**
     * Kept as raw JSON because its entries are not all of one shape; book splits them below.
     */
    val after: JSONObject = story.getJSONObject("after")
    val tags: String = story.getString("tags")
    val road: Road = Road(roadWords(json.getJSONObject("road")))
    /**
     * The same road instance goes into the tree and into book.
     */
    val tree: Tree = Tree(road)
    /** the "readings" entry of `after` goes in as press/down pairs, every other entry as text */
    val book: Print.Book = Print.Book(
        nodes.mapValues { (_, n) -> Print.Fork(n.t, n.a, n.b, n.i) },
        ends,
        after.keys().asSequence().filter { it != "readings" }.associateWith { after.getString(it) },
        after.getJSONObject("readings").let { o ->
            o.keys().asSequence().associateWith { key ->
                val r = o.getJSONObject(key)
                // Every reading must hold both "press" and "down"; a missing one throws.
                r.getString("press") to r.getString("down")
            }
        },
        tags,
        road,
        tree,
    )

    val noteTitle: String = json.getJSONObject("note").getString("title")
    /**
     * One list of runs per paragraph, in array order.
     */
    val note: List<List<Run>> = json.getJSONObject("note").getJSONArray("p").let { a ->
        (0 until a.length()).map { runs(a.getJSONArray(it)) }
    }

    val figs: JSONObject = json.getJSONObject("figs")
    val ui: Map<String, String> = json.getJSONObject("ui").let { o ->
        o.keys().asSequence().associateWith { o.getString(it) }
    }
    /**
     * These three are assigned in the init block, which runs after sung is initialised, because
     * sung is declared before init.
     */
    val songLabel: String
    val songSay: String
    val songs: Map<String, Song>

    /** One song; its lyrics are stanzas, each with an optional label. */
    class Song(val key: String, val name: String, val length: String,
               val note: List<Run>,
               val lyrics: List<Pair<String?, List<String>>>) {
        /** Length "m:ss" as seconds. */
        val seconds: Int =
            length.split(":").let { (m, s) -> m.toInt() * 60 + s.toInt() }
    }

    private val sung = json.getJSONObject("songs")
    init {
        songLabel = sung.getString("label")
        songSay = sung.getString("say")
        // associateWithTo a LinkedHashMap keeps the songs in the order the keys were iterated.
        songs = sung.getJSONObject("each").let { a ->
            a.keys().asSequence().associateWithTo(LinkedHashMap()) { key ->
                val s = a.getJSONObject(key)
                val lyrics = s.getJSONArray("lyrics")
                Song(key, s.getString("name"), s.getString("length"), runs(s.getJSONArray("note")),
                    (0 until lyrics.length()).map {
                        val stanza = lyrics.getJSONArray(it)
                        // A stanza is a two-element array: a label or JSON null, then the array of
                        // lines. A null label yields a stanza without a heading.
                        val label = if (stanza.isNull(0)) null else stanza.getString(0)
                        val part = stanza.getJSONArray(1)
                        label to (0 until part.length()).map { j -> part.getString(j) }
                    })
            }
        }
    }
}
