/*
 * Builds a suggested passphrase by drawing words from the in-object list and appending a number
 * from 0 to 99. The only entry point, generate, reads WORD_COUNT and WORDS and keeps no state
 * between calls, so each call depends only on the Random it is given. Passing a seeded Random
 * makes the output repeatable: the same seed gives the same phrase. Each word is picked on its
 * own, so one phrase can contain the same word more than once.
 */
package app.dravato.domain

import java.security.SecureRandom
import kotlin.random.Random
import kotlin.random.asKotlinRandom

/**
 * Generator for a suggested pairing passphrase.
 *
 * Shape: `word-word-word-word-word-word-##` — [WORD_COUNT] words from [WORDS]
 * plus a two-digit suffix. Backed by a secure random source by default; the
 * injectable [random] allows deterministic tests.
 */
object PassphraseGenerator {

    /**
     * Number of word draws per phrase. Changing it changes how many hyphen-separated fields come
     * before the digits; for example, 6 words plus the suffix give 7 fields in all.
     */
    const val WORD_COUNT = 6

    /**
     * The default argument builds a new SecureRandom wrapped as a Kotlin Random each time a caller
     * omits random. The order of draws matters for repeatable output: all word indices are drawn
     * first and the suffix last. A seeded source reproduces a phrase only while that order stays
     * the same.
     */
    fun generate(random: Random = SecureRandom().asKotlinRandom()): String {
        // nextInt(WORDS.size) returns a value from 0 to WORDS.size - 1, so every index is in
        // range. Words are drawn with replacement. If WORDS were empty, nextInt would throw an
        // IllegalArgumentException, because its bound must be positive.
        val words = List(WORD_COUNT) { WORDS[random.nextInt(WORDS.size)] }
        // nextInt(100) returns a value from 0 to 99. padStart keeps the suffix at exactly two
        // characters, so 7 becomes "07" while 42 stays "42".
        val digits = random.nextInt(100).toString().padStart(2, '0')
        // For example, the words otter, lamb, moss, cedar, kite and bell with the number 7 produce
        // "otter-lamb-moss-cedar-kite-bell-07". The digits are added with their own hyphen after
        // joinToString, so no hyphen ever trails the phrase.
        return words.joinToString("-") + "-" + digits
    }

    /** Curated, family-appropriate: short, mostly distinct, easy to read aloud. */
    val WORDS: List<String> = listOf(
        "badger", "beaver", "bison", "bunny", "camel", "dolphin", "donkey", "dragon", "ferret", "goat",
        "goose", "hedgehog", "horse", "kitten", "lamb", "lion", "mole", "mouse", "otter", "owl",
        "panda", "pony", "puma", "rabbit", "seal", "shark", "sheep", "snail", "sparrow", "squirrel",
        "tiger", "turtle", "wolf", "zebra", "eagle", "falcon", "heron", "lark", "robin", "raven",
        "wren", "kiwi", "moth", "beetle", "cricket", "firefly", "spider", "eel", "clam", "ant",
        "bee", "bug", "fin", "wing", "paw", "claw", "nest", "den", "perch", "burrow",
        "hive", "acorn", "aspen", "bamboo", "basil", "cedar", "clover", "daisy", "fern", "grove",
        "hazel", "ivy", "lotus", "maple", "moss", "nectar", "olive", "pine", "poppy", "reed",
        "rose", "thorn", "tulip", "violet", "willow", "branch", "petal", "pollen", "sprout", "root",
        "stem", "leaf", "breeze", "cloud", "comet", "dawn", "dew", "fog", "frost", "gale",
        "hail", "mist", "moon", "rain", "snow", "storm", "thunder", "drizzle", "sunset", "sunrise",
        "shadow", "shine", "twinkle", "ember", "lightning", "tide", "wind", "winter", "summer", "autumn",
        "spring", "season", "climate", "chill", "brook", "canal", "creek", "delta", "fjord", "harbor",
        "island", "lagoon", "lake", "marsh", "ocean", "pond", "river", "reef", "stream", "shore",
        "wave", "well", "drop", "foam", "puddle", "ripple", "splash", "spray", "surf", "current",
        "drip", "soak", "rinse", "sail", "anchor", "canyon", "cave", "cliff", "dune", "field",
        "forest", "glade", "hill", "jungle", "meadow", "mesa", "oasis", "peak", "plain", "valley",
        "ridge", "rock", "sand", "stone", "trail", "path", "lane", "road", "bridge", "gate",
        "fence", "prairie", "tundra", "volcano", "desert", "gorge", "ledge", "attic", "barn", "cabin",
        "cellar", "chimney", "couch", "crib", "door", "frame", "garden", "hall", "porch", "roof",
        "room", "bed", "desk", "kitchen", "lamp", "rug", "shelf", "sofa", "stair", "table",
        "wall", "window", "yard", "balcony", "closet", "hallway", "nursery", "cushion", "blanket", "bowl",
        "cup", "fork", "jar", "kettle", "mug", "pan", "plate", "spoon", "apron", "basket",
        "bottle", "bucket", "napkin", "whisk", "lid", "apple", "banana", "berry", "bread", "butter",
        "carrot", "cheese", "cherry", "corn", "grape", "honey", "lemon", "mango", "melon", "peach",
        "pear", "plum", "radish", "rice", "salt", "spice", "sugar", "toast", "vanilla", "walnut",
        "wheat", "yogurt", "cinnamon", "ginger", "mint", "pepper", "garlic", "onion", "soup", "stew",
        "pasta", "pizza", "salad", "pancake", "waffle", "noodle", "broth", "cookie", "muffin", "pretzel",
        "caramel", "fudge", "syrup", "pickle", "boot", "button", "cap", "coat", "dress", "glove",
        "hat", "jacket", "jeans", "mitten", "scarf", "shirt", "shoe", "sock", "vest", "cape",
        "cotton", "denim", "fleece", "linen", "silk", "wool", "velvet", "ribbon", "sweater", "hoodie",
        "sandal", "slipper", "yarn", "quilt", "pillow", "shawl", "arm", "back", "chin", "ear",
        "elbow", "foot", "hair", "hand", "knee", "neck", "nose", "shoulder", "toe", "wrist",
        "smile", "cheek", "aunt", "baby", "brother", "cousin", "dad", "family", "friend", "grandma",
        "grandpa", "mama", "mom", "papa", "sister", "uncle", "neighbor", "pal", "artist", "baker",
        "builder", "chef", "clown", "dancer", "doctor", "farmer", "hero", "jester", "knight", "musician",
        "painter", "pilot", "poet", "singer", "sailor", "brave", "cheerful", "cozy", "daring", "eager",
        "fond", "gentle", "happy", "jolly", "kind", "lively", "merry", "proud", "quiet", "shy",
        "glad", "bold", "mellow", "sleepy", "wonder", "giggle", "grin", "chuckle", "hope", "joy",
        "peace", "trust", "wish", "dream", "cheer", "bliss", "calm", "bounce", "climb", "dash",
        "drift", "float", "glide", "hop", "jump", "leap", "march", "pace", "roam", "rush",
        "stroll", "amble", "stride", "skip", "spin", "sway", "swing", "trot", "wander", "zoom",
        "scramble", "scurry", "shuffle", "swagger", "toddle", "wobble", "wiggle", "dart", "veer", "bell",
        "chime", "echo", "jingle", "melody", "rhythm", "song", "tempo", "tune", "chant", "whistle",
        "whisper", "murmur", "purr", "cuckoo", "hush", "candle", "flame", "glow", "lantern", "spark",
        "torch", "beam", "gleam", "glimmer", "shade", "tint", "hue", "prism", "rainbow", "pigment",
        "beacon", "coral", "crimson", "gold", "indigo", "ivory", "jade", "lilac", "ruby", "scarlet",
        "teal", "copper", "silver", "bronze", "pearl", "opal", "quartz", "hour", "minute", "clock",
        "noon", "midnight", "evening", "morning", "moment", "instant", "era", "epoch", "month", "week",
        "year", "dusk", "twilight", "compass", "feather", "hammock", "kite", "marble", "puzzle", "riddle",
        "scissors", "telescope", "umbrella", "cradle", "locket", "pendant", "buckle", "clasp", "hammer", "wrench",
        "trowel", "harvest",
    )
}
