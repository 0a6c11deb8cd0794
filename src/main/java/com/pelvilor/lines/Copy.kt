/*
 * Holds the app's fixed wording, plus tables of text edits that turn the site's note paragraphs
 * and song notes into the app's wording. note and songNote take a caller's list of runs of any
 * type R. They read each run's text through words and build replacement runs through make, so the
 * object never needs to know what a run is. note first checks NOTE_WHOLE, then applies NOTE_EDITS
 * in list order and appends NOTE_ADD, while songNote applies only SONG_EDITS. misses and
 * songMisses test the same tables against plain strings and report each edit whose old text occurs
 * zero times or more than once, cases the run editors would skip or only partly change without any
 * sign. misses indexes its list by each edit's paragraph number, so that list needs an entry at
 * every such index, currently up to 10.
 */
package com.pelvilor.lines

/**
 * The app's words, along with the edits it lays over the site's note and
 * song texts.
 */
object Copy {

    /** Index pairs into the fable's lines. */
    val FABLE_LINES = listOf(
        0 to 0, 1 to 0, 2 to 0, 2 to 1, 3 to 0, 3 to 0, 4 to 0, 4 to 0,
    )

    /**
     * The note's paragraphs as the site words them (paragraph index, old text,
     * new text), with the app's wording laid over them.
     */
    val NOTE_EDITS = listOf(
        Edit(1, "Nothing on this page is advice.", "Nothing in this app is advice."),
        Edit(2, "since a browser can\u2019t count the forks any further than that:",
            "the most a web browser can count exactly, and the app walks the page\u2019s road:"),
        Edit(3, "(The button on this page that cuts a tree down was already here when I picked it.)",
            "(The button on the Lines page that cuts a tree down was already there when I picked it.)"),
        Edit(3, "The page works out the same proportion", "The app works out the same proportion"),
        Edit(10,
            "On this page it also answers your hand: moving the pointer or scrolling turns the lowest forks by your speed, the next by your acceleration, and the ones above by the rate of change of that.",
            "Here it also answers your finger: dragging across it turns the lowest forks by your speed, the next by your acceleration, and the ones above by the rate of change of that. Where the phone reports its tilt, tilting it does the same."),
    )

    /** Text the app adds to the end of a paragraph. */
    val NOTE_ADD = mapOf(
        6 to "The picture it saves has your walk written along its bottom margin, an L for each first answer and an R for each second.",
        7 to "The story at the start gets its pictures by the same rules, and its lines come up as the magi explain them. Here those runes are your own, the ones you made or chose on the site, if your copy of the app brought any with it.",
        8 to "A fork\u2019s new pictures develop out of a pale field over a second or two. The words and both answers work from the start, so you never wait on them.",
        10 to "The same tree can stand on your home screen: Lines is among your phone\u2019s widgets. It grows a branch whenever you answer, and a tap on it opens the walk where you left it.",
    )

    /** Paragraphs the app replaces outright. */
    val NOTE_WHOLE = mapOf(
        11 to "The forks you\u2019ve answered are kept on this phone, inside the app, so a walk can be put down and picked up again. If you downloaded the app from its page on the site, your copy brought along the tree that browser had kept and the runes you\u2019d made or chosen there, and the app added them to its own the first time it opened. Cutting the tree down deletes the forks, and removing the app deletes everything it keeps. The shutter saves a picture to your phone\u2019s Pictures, and it goes anywhere else only if you share it. The app makes no network requests, so nothing is sent to Harbor Kite. If you choose a microphone or what the phone plays under Use your own audio, the app listens while it\u2019s open and keeps none of what it hears. The drawer there says exactly what happens to the sound.",
    )

    /**
     * One note edit: p is compared with note's paragraph index and also indexes the list given to
     * misses. Several edits may share a p, as the two for paragraph 3 do, and they apply in list
     * order, so a later edit's old text is sought in runs an earlier one may already have
     * rewritten.
     */
    class Edit(val p: Int, val old: String, val new: String)

    /** The app's edits over the site's song notes, by song key. */
    class Edit3(val key: String, val old: String, val new: String)

    /**
     * Song edits, matched to songNote's key by exact string equality; a key with no entry here
     * leaves that song's note unchanged, and a key here that no caller passes never applies.
     */
    val SONG_EDITS = listOf(
        Edit3("gauge", "I think of the lines on this page as a small one",
            "I think of the lines in this app as a small one"),
        Edit3("leaf", "a country song about the tree on this page",
            "a country song about the tree on this screen"),
        Edit3("halt", "who get the wrong idea from the song above, or from this page.",
            "who get the wrong idea from One Tree, or from this app."),
    )

    /**
     * Single fixed labels and lines, shown as written; nothing in this object builds on them.
     */
    const val SHAKE = "Shaking never helped a real print."
    const val SHARE = "Share it"
    const val SEND = "Send the picture"

    /**
     * Kept apart from the words of BAN_FILM, which carry the sentence around the link but not the
     * address itself.
     */
    const val FILM = "https://youtu.be/ltrMfT4Qz5Y"
    const val SITE = "https://site.example"
    const val AUDIO_HEAD = "What the pictures dance to"
    const val AUDIO_OPEN = "Use your own audio"
    const val AUDIO_HOW = "What the app does with the sound, in full"
    /**
     * Its last two sentences say more than NOTE_MIC, and nothing here keeps the two in step.
     */
    const val AUDIO_SAYS =
        "With either of the last two chosen, the app listens whenever it\u2019s open on your screen and stops the moment you leave it. It turns the sound into three numbers many times a second and keeps none of it, and nothing it hears leaves the phone. A song you start still wins until it stops."

    const val DANCING = "Dancing"
    /**
     * DANCE_ROW and DANCE_ON open with the same sentence held twice, so rewording one leaves the
     * other as it was.
     */
    const val DANCE_ROW =
        "While a song plays, the pictures in the glass dance to it on the walk and on the story\u2019s pages, and so does the tree on its own screen. Off leaves them at their usual pace."
    const val DANCE_ON =
        "While a song plays, the pictures in the glass dance to it on the walk and on the story\u2019s pages, and so does the tree on its own screen. If you like the song and not the dancing, this switch stops it. It also makes you the mayor of a town with no dancing, which is an unpaid position."
    /**
     * Paired with DANCE_ON: one for when the switch has just stopped the dancing, this one for
     * after it, and both name the switch as the way back.
     */
    const val DANCE_OFF =
        "The pictures and the tree have gone back to their usual pace. This switch starts the dancing again."
    const val DANCE_ALSO = "The same switch has joined the menu."
    const val DANCE_NOT_HERE =
        "Nothing on this screen dances. The song keeps playing from screen to screen, so you can see the dancing on the walk or the tree."
    /**
     * BAN_LEAD and BAN_SAY, then the two answers BAN_KEEP and BAN_BACK, make one exchange.
     */
    const val BAN_LEAD = "Congratulations."
    const val BAN_SAY =
        "Dancing is now illegal in your copy of this app. Watch Footloose for more information on why this may have been a mistake."
    const val BAN_KEEP = "Keep it illegal"
    const val BAN_BACK = "Bring the dancing back"
    const val PARDON =
        "You listened to the whole song with the dancing switched off. If the song changed your mind, this button switches it back on."

    /** The ban's words around the film's link: before it, the link itself, after it. */
    val BAN_FILM = listOf(
        "This app doesn\u2019t go online, so it can\u2019t open the video for you. ",
        "This link",
        " does, in your browser.",
    )

    /**
     * Each audio source comes as a label and a _SAYS line that explains it: songs, microphone,
     * then what the phone plays.
     */
    const val SRC_SONGS = "The app\u2019s songs"
    const val SRC_SONGS_SAYS =
        "A song you start under a music note. With this one chosen, the app listens to nothing."
    const val SRC_MIC = "A microphone"
    const val SRC_MIC_SAYS = "Whatever it hears around you, such as music playing in the room."
    const val SRC_DEVICE = "What this phone plays"
    const val SRC_DEVICE_SAYS =
        "Whatever an app on it plays, such as music in another app, heard from inside the phone. The microphone stays shut."
    /**
     * The same words close NOTE_WHOLE's paragraph 11 and are held twice, so a change to one has to
     * be repeated in the other.
     */
    const val NOTE_MIC =
        "If you choose a microphone or what the phone plays under Use your own audio, the app listens while it\u2019s open and keeps none of what it hears. The drawer there says exactly what happens to the sound."
    /**
     * Fixed microphone names; USB and Bluetooth inputs get theirs from micUsb and micBluetooth
     * instead.
     */
    const val MIC_PHONE = "This phone\u2019s own microphone"
    const val MIC_WIRED = "A wired headset\u2019s microphone"
    const val YOUR_PHONE = "your phone"
    /**
     * Status lines come in a microphone family and a phone-sound family (the ST_DEVICE_ ones),
     * with matching on, song, failed, refused and starting cases.
     */
    const val ST_SONGS = "The pictures dance while a song you started plays, and hold still otherwise."
    const val ST_SHUT = "The dancing stands switched off, so nothing listens."
    const val ST_DEVICE_ON =
        "Hearing what this phone plays. The line under it moves with what reaches the pictures."
    const val ST_DEVICE_SONG =
        "A song you started has the pictures until it stops, and then what the phone plays takes them back."
    const val ST_DEVICE_QUIET = "Listening, and nothing has come through yet. Try some music in another app."
    const val ST_DEVICE_FAILED = "Android wouldn\u2019t hand the app the phone\u2019s sound, so nothing changed."
    const val ST_DEVICE_REFUSED =
        "Android didn\u2019t grant the permission this needs, so the pictures still dance to the app\u2019s songs."
    /**
     * Ends mid-sentence with no full stop, like ST_REFUSED_FOR_GOOD, so it only reads whole with
     * more text placed after it.
     */
    const val ST_DEVICE_REFUSED_FOR_GOOD = "Android won\u2019t ask for that permission again. You can allow it in"
    const val ST_DEVICE_STARTING = "Asking Android for the phone\u2019s sound."
    /**
     * The braces in {in} are literal text and nothing in this object fills them, so whoever shows
     * this line has to swap in the input's name.
     */
    const val ST_ON = "Listening to {in}. The line under it moves with what reaches the pictures."
    const val ST_SONG = "A song you started has the pictures until it stops, and then the microphone takes them back."
    const val ST_REFUSED = "Android didn\u2019t hand the app the microphone, so the pictures still dance to the app\u2019s songs."
    const val ST_REFUSED_FOR_GOOD = "Android won\u2019t ask about the microphone again. You can allow it in"
    const val ST_FAILED = "The microphone didn\u2019t start, so nothing changed."
    const val ST_STARTING = "Opening the microphone."
    /**
     * As with ST_ON, {chosen} stays as written here and has to be replaced before the line is
     * shown.
     */
    const val ST_FELL = "{chosen} isn\u2019t connected, so the app listens to this phone\u2019s own microphone."
    const val TO_SETTINGS = "Android\u2019s settings for Lines"
    /**
     * Paragraphs of the audio drawer, in display order: the microphone first, then what the phone
     * plays. Every figure in them is fixed text and nothing in this object derives or checks it,
     * so each number stays as written.
     */
    val AUDIO_DETAIL = listOf(
        "Android hands the app the sound as numbers, 48,000 of them a second where the phone allows it (44,100 or 16,000 where it doesn\u2019t), each one the microphone\u2019s reading at an instant. The app reads them a fiftieth of a second at a time into one small array and copies each into a window that holds the last 2,048, about 43 milliseconds of sound. Every new number writes over the oldest, so the window never holds more than that. Android keeps a buffer of its own for the app, at least four fiftieths of a second long, longer on a phone that asks for more, and empties it as the app reads.",
        "While something on the screen can dance (the pictures on the walk and the story\u2019s pages, the tree, or the line in this drawer), the app copies the window out 20 to 25 times a second, depending on how fast the screen refreshes, and runs a Fourier transform over it, the same one the site runs over its songs. That gives the loudness of 1,024 pitches, which the app adds up into three bands (low, middle and high) and the whole sound. Those four go through the rules the site\u2019s own microphone uses: a floor that rises from the quietest sound of the last several seconds, a ceiling that never moves, and a gate that keeps a steady noise such as a fan from moving anything. Out come three numbers between 0 and 1. I set that ceiling from the site\u2019s own songs fed straight into a browser and haven\u2019t measured it against a phone\u2019s microphone, so quiet music across a large room may move the pictures less than you\u2019d expect. The pictures and the tree move with those three, and the next reading writes over them. On a screen where nothing dances, the window keeps filling and nothing reads it.",
        "None of the sound reaches a file, the app\u2019s own storage or Android\u2019s log. Beside the tree, the app keeps only your choice (the songs, a microphone and which input, by the name Android gives it, or what the phone plays) and whether it has asked Android for the microphone before. The app holds no permission to use the internet, so Android gives it no way to send anything anywhere.",
        "The app lets the microphone go whenever it leaves your screen (for another app or the home screen, or when the screen turns off), whenever you choose something else here, and whenever you switch the dancing off. Letting go stops the recording, hands the microphone back to Android and fills the window with zeros. When you come back, the app opens the microphone again, as long as you left it chosen. Android 12 and later show a green dot at the top of the screen whenever an app listens, Lines included.",
        "A Bluetooth headset\u2019s microphone reaches an app only over the route Android keeps for calls, so the headset switches to call quality while the app listens, and music in it sounds thinner until the app lets go.",
        "What this phone plays reaches the app another way, through Android\u2019s visualizer, a part of Android made for drawing pictures to sound. It carries the sound the phone mixes to play, from every app at once. Android hands it only to an app holding the microphone permission, which explains why Android asks about the microphone when you choose this. The app never opens the microphone for it, so nothing in the room reaches the app this way. A few phones keep this sound from apps altogether, and on those nothing comes through.",
        "While something on the screen can dance, the app asks the visualizer for its newest slice of sound 20 to 25 times a second. A slice holds 1,024 numbers on most phones (fewer where a phone allows less): one channel, eight bits each, at the phone\u2019s own rate, 48,000 a second on most phones. So each slice lasts about 21 milliseconds, and the app hears roughly half of what plays, in pieces too short and too coarse to listen to. Android scales every slice to fill the same range before handing it over, so the app never learns how loud the phone plays.",
        "Each slice takes the microphone\u2019s path: the same Fourier transform (over 512 pitches here), the same three bands, the same floor, ceiling and gate, and three numbers out between 0 and 1. Android has already raised each slice to full, so the app reads it 18 decibels lower before the ceiling sees it. Read with all of the microphone\u2019s own figures, a song from another app without much bass or drums would leave the tree nearly still, so what the phone plays gets three figures of its own, all fixed: the app reads a band\u2019s level across as little as 2 decibels above the quietest it has heard over the last several seconds (a microphone needs at least 12), a rise of 1 decibel starts to count toward a beat (a microphone needs 3), and all three numbers come out at 0.65 of their size, so loud songs don\u2019t overshoot. I set those four figures by playing every song on the site through a copy of what Android does to sound, built from Android\u2019s source code, until the tree moved to each song with a change in it at between 0.55 and 1.6 times the pace it keeps to the same song inside the app. One of the site\u2019s slower pieces barely changes, so the gate holds the tree still through it, as it would for a fan. I haven\u2019t measured any of this on a phone. The arithmetic also starts over every 8 seconds, so nothing it learns about the sound lasts longer than that. To keep the restarts out of sight, the app runs two copies of it side by side, 4 seconds apart, and blends them: each copy\u2019s share of the three numbers rises from nothing just after it starts over to all of them halfway through its 8 seconds, then falls back to nothing as its next restart comes, so the two shares always add up to the whole. About every 8 seconds the app also lets the visualizer go and asks Android for a fresh one. The app holds one copy of the last slice until the next arrives, only to tell when the visualizer has stopped handing over anything new. After two and a half seconds of nothing new while music plays, it lets the visualizer go and asks again, waiting longer each time, up to half a minute.",
        "None of it reaches a file, the app\u2019s own storage or Android\u2019s log. The app lets go of the phone\u2019s sound at the same moments it lets go of a microphone: when it leaves your screen, when you choose something else here, and when you switch the dancing off. Letting go hands the visualizer back to Android and fills what the app held with zeros. On a screen where nothing dances, nothing asks for a slice.",
    )
    /**
     * Labels for the print-size control; SIZE_SAYS and SCROLLS explain what a size change does.
     */
    const val SIZE = "Print size"
    const val LARGE = "Large print"
    const val SIZE_SAYS =
        "It starts at your phone\u2019s own text size. The card keeps one size for a whole walk, so a new size waits for the next one."
    const val SCROLLS =
        "At this size the longer passages scroll inside the card. Drag the words up to read on."
    /**
     * Begins in lower case with no full stop, so it reads as the end of a longer label.
     */
    const val TOO_LARGE = "too large for this screen"
    const val BRIGHTLY = "Brightly"
    const val DARKLY = "Darkly"

    /**
     * SAVED and UNSAVED are the two outcomes of saving a picture, and UNSAVED names the Keep the
     * picture action.
     */
    const val SAVED = "Saved to Pictures, in a folder called Lines."
    const val UNSAVED = "The picture didn\u2019t save. Try Keep the picture once more."
    const val NOT_ADVICE =
        "Nothing in this app is advice. It\u2019s a story and a habit of mine, and the risk in anything you do stays yours. If you have a real problem, take it to a real professional."

    /**
     * Pieces joined into one sentence with other text between them. The leading and trailing
     * spaces belong to the text, so they can be joined with nothing added; REAL_SAY and REAL_CUT
     * are two openings for the same REAL_AFTER.
     */
    const val STORY = "The story"
    const val REAL_SAY =
        " The note explains it, and so does the song under "
    const val REAL_CUT =
        " The note below explains it, and so does the song under "
    const val REAL_AFTER = " at the foot of this screen."

    /**
     * Short button labels for moving between the story, the road and the tree.
     */
    const val ON_TO_ROAD = "On to the road"
    const val SKIP = "Skip the story"
    const val TO_TREE = "The tree"
    const val ON_TO_TREE = "On to the tree"

    /**
     * States a total of fifty-two answers as fixed text; nothing here counts them.
     */
    const val ROAD =
        "You\u2019ve answered the first one. From here on each passage gets told twice, once in words and once in the pictures in the frame over them, and each one ends in two more answers, fifty-two in all if you walk the whole road. The app keeps your place, and the tree keeps every answer."
    const val OVER = "Start this walk over"
    const val BACK_TO_TREE = "Back to the tree"
    const val BACK_TO_WALK = "Back to the walk"

    /**
     * The same sentences as NOTE_ADD for paragraph 10, held twice, so rewording one leaves the
     * other unchanged.
     */
    const val WIDGET_NOTE = "The same tree can stand on your home screen: Lines is among your phone\u2019s widgets. It grows a branch whenever you answer, and a tap on it opens the walk where you left it."
    const val WIDGET_SAYS = "Your tree from Lines, a branch for every answer."
    /**
     * The same words sit inside NOTE_WHOLE's paragraph 11, and CARRIED_RUNES repeats NOTE_ADD's
     * paragraph 7 ending, so each is a second copy to keep in step.
     */
    const val CARRIED_TREE =
        "If you downloaded the app from its page on the site, your copy brought along the tree that browser had kept and the runes you\u2019d made or chosen there, and the app added them to its own the first time it opened."
    const val CARRIED_RUNES =
        "Here those runes are your own, the ones you made or chose on the site, if your copy of the app brought any with it."

    /**
     * Plain navigation labels.
     */
    const val BACK = "Back"
    const val MENU = "Menu"
    const val WALK_ON = "Walk on"

    /**
     * Joins the two numbers with no checks: pageCount(3, 7) gives "3 OF 7", and pageCount(0, 0)
     * gives "0 OF 0".
     */
    fun pageCount(n: Int, of: Int): String = "$n OF $of"

    /**
     * An empty name gives the generic label, so micUsb("") is "A USB microphone" and
     * micUsb("Desk") is "Desk, over USB"; a name made only of spaces counts as not empty and is
     * used as it stands.
     */
    fun micUsb(name: String): String =
        if (name.isNotEmpty()) "$name, over USB" else "A USB microphone"

    /**
     * The parentheses make the call-quality remark follow either label, so micBluetooth("") gives
     * "A Bluetooth headset (call quality while the app listens)".
     */
    fun micBluetooth(name: String): String =
        (if (name.isNotEmpty()) "$name, over Bluetooth" else "A Bluetooth headset") +
            " (call quality while the app listens)"

    /**
     * Paragraph [p] of the note as the app shows it: replaced whole, or with
     * each edit applied to the first run holding its old text and the app's
     * addition appended.
     */
    fun <R> note(p: Int, runs: List<R>, words: (R) -> String?, make: (String) -> R): List<R> {
        // A whole replacement returns a single run made from the new text and ignores the given
        // runs, so any NOTE_EDITS or NOTE_ADD entry for that same index would never apply.
        NOTE_WHOLE[p]?.let { return listOf(make(it)) }
        // Edits go into a new list, so the caller's list keeps its own runs.
        val out = runs.toMutableList()
        // Walks every edit on each call and keeps only those for this paragraph; a paragraph with
        // no edits and no addition comes back as a plain copy.
        for (edit in NOTE_EDITS) {
            if (edit.p == p) {
                // A run whose words give null fails the test because the null-safe contains yields
                // null, not true. Only the first run holding the old text is chosen; text split
                // across two runs matches none, gives -1, and the edit is skipped without notice,
                // which misses reports as zero matches.
                val i = out.indexOfFirst { words(it)?.contains(edit.old) == true }
                // The !! relies on words giving the same non-null text here as it did in the
                // search. replace changes every copy of the old text inside that run, and the new
                // run is built from text alone, so anything else the old run carried is lost.
                if (i >= 0) out[i] = make(words(out[i])!!.replace(edit.old, edit.new))
            }
        }
        // The leading space separates the addition from the paragraph's last sentence. It is
        // appended as a run of its own even when the paragraph had no runs, so paragraph 8 always
        // gains one more run.
        NOTE_ADD[p]?.let { out.add(make(" $it")) }
        // For a paragraph with no whole text, edits or addition, the result holds the same runs in
        // the same order.
        return out
    }

    /** A song's note with the app's edits for that song applied. */
    fun <R> songNote(key: String, runs: List<R>, words: (R) -> String?, make: (String) -> R): List<R> {
        // Same edit loop as note, with no whole replacements and no additions for songs.
        val out = runs.toMutableList()
        for (edit in SONG_EDITS) {
            if (edit.key == key) {
                // Null text never matches, and only the first matching run is edited.
                val i = out.indexOfFirst { words(it)?.contains(edit.old) == true }
                // Rebuilds that run from its text alone, replacing every copy of the old text
                // within it.
                if (i >= 0) out[i] = make(words(out[i])!!.replace(edit.old, edit.new))
            }
        }
        // An unknown key returns a copy of the runs unchanged.
        return out
    }

    /** The song edits whose old text doesn't occur exactly once in its song's note. */
    fun songMisses(notes: Map<String, List<String?>>): List<String> =
        SONG_EDITS.filter { edit ->
            (notes[edit.key] ?: emptyList()).sumOf { s ->
                s?.windowed(edit.old.length)?.count { it == edit.old } ?: 0
            } != 1
        }.map { "song ${it.key}: ${it.old}" }

    /** The note edits whose old text doesn't occur exactly once in its paragraph. */
    fun misses(note: List<List<String?>>): List<String> =
        NOTE_EDITS.filter { edit ->
            note[edit.p].sumOf { s ->
                s?.windowed(edit.old.length)?.count { it == edit.old } ?: 0
            } != 1
        }.map { "note ${it.p}: ${it.old}" }
}
