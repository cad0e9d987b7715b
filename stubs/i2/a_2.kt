package i2

/**
 * Stand-in for an item of an obfuscated third-party quick-action popup, replaced by a small
 * working stand-in written from its callers: an entry with an id, a title (a) and an icon.
 */
class a_2(val id: Int, val a: String, val icon: Int)
