/*
 * SearchMatcher filters a list and orders it by how well each item's primary text and secondary
 * texts match a free-text query. filterAndRank prepares the query once, scores every item in
 * strict mode, and rescans only the rejected items with fuzzy scoring when there are few strict
 * hits. score first tries whole-query containment tiers on the primary text, then on the secondary
 * texts. Only after that does it build a weighted per-token score. normalize and compact set the
 * text forms that both the query and the candidate texts are compared in, and the object holds no
 * state.
 */
package com.example.data

import kotlin.math.abs
import kotlin.math.max

object SearchMatcher {

    data class PreparedQuery(
        val rawLower: String,
        val normalized: String,
        val compact: String,
        val tokens: List<String>
    ) {
        /**
         * Blank when nothing but separators remains; for example "--!" normalizes and compacts to
         * empty. A blank query makes filterAndRank return the input unchanged and score return 1.
         */
        val isBlank: Boolean
            get() = normalized.isBlank() && compact.isBlank()
    }

    /**
     * Example: "  Real-Madrid FC " gives rawLower "real-madrid fc", normalized "real madrid fc",
     * compact "realmadridfc" and tokens [real, madrid, fc]. distinct makes "run run" count as one
     * token, so it is averaged once in matchRatio.
     */
    fun prepareQuery(query: String): PreparedQuery {
        val trimmed = query.trim().lowercase()
        val normalized = normalize(trimmed)
        val compact = compact(trimmed)
        val tokens = normalized.split(' ')
            .filter { it.isNotBlank() }
            .distinct()

        return PreparedQuery(
            rawLower = trimmed,
            normalized = normalized,
            compact = compact,
            tokens = tokens
        )
    }

    fun <T> filterAndRank(
        items: List<T>,
        query: String,
        primarySelector: (T) -> String,
        secondarySelector: (T) -> List<String>
    ): List<T> {
        val prepared = prepareQuery(query)
        if (prepared.isBlank) return items

        // The initial capacity is capped at 256 so a long input list does not pre-allocate a large
        // buffer.
        val scored = ArrayList<Pair<T, Int>>(minOf(items.size, 256))
        val hasSignificantTokens = prepared.tokens.any { it.length >= 3 }
        // A null list disables the fuzzy pass, because fuzzy weighting in score only applies to
        // tokens of three or more characters.
        val misses = if (hasSignificantTokens) ArrayList<Int>() else null

        for (i in items.indices) {
            val item = items[i]
            val score = score(
                query = prepared,
                primary = primarySelector(item),
                secondary = secondarySelector(item),
                allowFuzzy = false
            )
            if (score > 0) {
                scored.add(item to score)
            } else {
                // Only indices that strict mode rejected are kept, so the fuzzy pass cannot add an
                // item twice.
                misses?.add(i)
            }
        }

        // Fuzzy fallback only when strict matching is too sparse and the query has a token of at least three characters.
        if (misses != null && scored.size < 15) {
            for (idx in misses) {
                val item = items[idx]
                val score = score(
                    query = prepared,
                    primary = primarySelector(item),
                    secondary = secondarySelector(item),
                    allowFuzzy = true
                )
                if (score > 0) {
                    scored.add(item to score)
                }
            }
        }

        if (scored.isEmpty()) return emptyList()
        // sortByDescending is stable, so ties keep input order, and strict matches, appended
        // first, stay ahead of fuzzy matches with the same score.
        if (scored.size > 1) scored.sortByDescending { it.second }
        return scored.map { it.first }
    }

    /**
     * Returns 0 for no match. Otherwise the score is higher for a stronger match, and the fixed
     * containment tiers are checked before any token weighting.
     */
    fun score(
        query: PreparedQuery,
        primary: String,
        secondary: List<String> = emptyList(),
        allowFuzzy: Boolean = true
    ): Int {
        if (query.isBlank) return 1

        val primaryNorm = normalize(primary)
        // Whole-query substring of the primary text: "madrid" scores 1100 against "Madrid Derby"
        // (prefix) and 1000 against "Real Madrid".
        if (query.normalized.isNotEmpty() && primaryNorm.contains(query.normalized)) {
            return if (primaryNorm.startsWith(query.normalized)) 1100 else 1000
        }

        // Matches across spacing and punctuation: query "realmadrid" against "Real Madrid" gives
        // 920. The two-character minimum stops a single character from matching almost everything.
        if (query.compact.length >= 2 && compact(primaryNorm).contains(query.compact)) {
            return 920
        }

        // Each secondary value is normalized once and returns early on a whole-query hit (820, or
        // 780 via compact with a stricter three-character minimum). Blank values are dropped, and
        // the kept list is reused by the early reject and the word split.
        val normalizedSecondary = if (secondary.isEmpty()) {
            null
        } else {
            val out = ArrayList<String>(secondary.size)
            for (value in secondary) {
                if (value.isBlank()) continue
                val normalized = normalize(value)
                if (normalized.isEmpty()) continue
                if (query.normalized.isNotEmpty() && normalized.contains(query.normalized)) return 820
                if (query.compact.length >= 3 && compact(normalized).contains(query.compact)) return 780
                out.add(normalized)
            }
            out
        }

        val tokens = query.tokens
        if (tokens.isEmpty()) return 0

        // Early reject for strict mode if no token appears in any of the texts.
        if (!allowFuzzy) {
            var anyTokenPossible = false
            for (token in tokens) {
                if (primaryNorm.contains(token)) {
                    anyTokenPossible = true
                    break
                }
                if (normalizedSecondary != null) {
                    for (value in normalizedSecondary) {
                        if (value.contains(token)) {
                            anyTokenPossible = true
                            break
                        }
                    }
                    if (anyTokenPossible) break
                }
            }
            if (!anyTokenPossible) return 0
        }

        val primaryWords = primaryNorm.split(' ').filter { it.isNotEmpty() }
        val secondaryWords = if (normalizedSecondary == null) {
            emptyList()
        } else {
            normalizedSecondary.flatMap { it.split(' ') }.filter { it.isNotEmpty() }
        }

        // allWords is read only by the fuzzy branch.
        val allWords = if (secondaryWords.isEmpty()) primaryWords else primaryWords + secondaryWords

        var totalWeight = 0f
        var primaryDirectHits = 0
        var strongHits = 0

        // Each token takes its best weight: an exact primary word is 1, a primary prefix or 3+
        // character substring 0.92, an exact secondary word 0.85, a partial secondary word 0.78,
        // and fuzzy matches 0.65, 0.58, 0.52 or 0.5.
        for (token in tokens) {
            var bestTokenWeight = 0f

            for (word in primaryWords) {
                if (word == token) {
                    bestTokenWeight = 1f
                    primaryDirectHits++
                    strongHits++
                    break
                }
                if (word.startsWith(token)) {
                    bestTokenWeight = max(bestTokenWeight, 0.92f)
                } else if (token.length >= 3 && word.contains(token)) {
                    bestTokenWeight = max(bestTokenWeight, 0.92f)
                }
            }

            // primaryDirectHits is shared across tokens, so a partial primary match adds a hit
            // only while no token has added one yet.
            if (bestTokenWeight >= 0.92f && primaryDirectHits == 0) {
                primaryDirectHits++
                strongHits++
            }

            // Primary weights are only 0, 0.92 or 1, so secondary words are consulted only when
            // the primary text gave this token nothing.
            if (bestTokenWeight < 0.85f && secondaryWords.isNotEmpty()) {
                for (word in secondaryWords) {
                    if (word == token) {
                        bestTokenWeight = max(bestTokenWeight, 0.85f)
                        strongHits++
                        break
                    }
                    if (word.startsWith(token) || (token.length >= 3 && word.contains(token))) {
                        bestTokenWeight = max(bestTokenWeight, 0.78f)
                        strongHits++
                        break
                    }
                }
            }

            if (allowFuzzy && bestTokenWeight == 0f && token.length >= 3) {
                // Example: "tenis" (5 chars, bound 1) against "tennis" is distance 1, weight 0.65.
                // "chelsae" (7 chars, bound 2) against "chelsea" is distance 2, weight 0.52.
                val maxDistance = if (token.length <= 5) 1 else 2
                for (word in allWords) {
                    if (abs(word.length - token.length) <= maxDistance) {
                        val distance = boundedLevenshtein(token, word, maxDistance)
                        if (distance <= maxDistance) {
                            val w = if (distance == 1) 0.65f else 0.52f
                            if (w > bestTokenWeight) bestTokenWeight = w
                        }
                    } else if (word.length > token.length && token.length >= 4) {
                        val prefix = word.substring(0, token.length)
                        val prefixDistance = boundedLevenshtein(token, prefix, 1)
                        if (prefixDistance <= 1) {
                            bestTokenWeight = max(bestTokenWeight, 0.58f)
                        } else if (isSubsequence(token, word) && token.length.toFloat() / word.length >= 0.5f) {
                            bestTokenWeight = max(bestTokenWeight, 0.5f)
                        }
                    }
                }
            }

            totalWeight += bestTokenWeight
        }

        if (totalWeight <= 0f) return 0

        val matchRatio = totalWeight / tokens.size.toFloat()
        // Fuzzy weights never add strongHits, so multi-token queries that rely on fuzzy matches
        // must pass on matchRatio alone.
        val thresholdMet = when {
            tokens.size == 1 -> totalWeight >= 0.5f
            tokens.size == 2 -> matchRatio >= 0.5f || strongHits >= 1
            else -> matchRatio >= 0.45f || strongHits >= 2
        }
        if (!thresholdMet) return 0

        val allTokensMatchedBonus = if (matchRatio >= 0.9f) 180 else 0
        val primaryWeightBonus = (primaryDirectHits * 45)
        // Example: "madrid real" against "Real Madrid" misses both containment tiers. Both tokens
        // are exact primary words, so ratio is 1 with two direct hits, giving 250+180+90+420 =
        // 940.
        return 250 + allTokensMatchedBonus + primaryWeightBonus + (matchRatio * 420f).toInt()
    }

    /**
     * Example: "  Man. City!! " becomes "man city". previousWasSpace starts true, so no leading
     * space is written, and a trailing space is removed afterwards.
     */
    internal fun normalize(input: String): String {
        if (input.isEmpty()) return ""

        val out = StringBuilder(input.length)
        var previousWasSpace = true
        
        for (ch in input) {
            val lower = ch.lowercaseChar()
            if (lower.isLetterOrDigit()) {
                out.append(lower)
                previousWasSpace = false
            } else if (!previousWasSpace) {
                out.append(' ')
                previousWasSpace = true
            }
        }

        if (out.isNotEmpty() && out[out.length - 1] == ' ') {
            out.setLength(out.length - 1)
        }
        return out.toString()
    }

    /**
     * Keeps the same characters as normalize but drops all separators, so "Man. City" becomes
     * "mancity".
     */
    internal fun compact(input: String): String {
        if (input.isEmpty()) return ""
        val out = StringBuilder(input.length)
        for (ch in input) {
            if (ch.isLetterOrDigit()) out.append(ch.lowercaseChar())
        }
        return out.toString()
    }

    /**
     * Greedy two-pointer scan: true when the needle's characters appear in order in the haystack,
     * with gaps allowed.
     */
    private fun isSubsequence(needle: String, haystack: String): Boolean {
        var i = 0
        var j = 0
        while (i < needle.length && j < haystack.length) {
            if (needle[i] == haystack[j]) i++
            j++
        }
        return i == needle.length
    }

    /**
     * Two-row edit distance that returns maxDistance + 1 as soon as the result is certain to
     * exceed the bound. The two rows are swapped instead of allocated per row.
     */
    internal fun boundedLevenshtein(a: String, b: String, maxDistance: Int): Int {
        val n = a.length
        val m = b.length

        if (abs(n - m) > maxDistance) return maxDistance + 1
        if (a == b) return 0

        var prev = IntArray(m + 1) { it }
        var curr = IntArray(m + 1)

        for (i in 1..n) {
            curr[0] = i
            var rowMin = curr[0]
            val ca = a[i - 1]
            for (j in 1..m) {
                val cost = if (ca == b[j - 1]) 0 else 1
                val value = minOf(
                    curr[j - 1] + 1,
                    prev[j] + 1,
                    prev[j - 1] + cost
                )
                curr[j] = value
                if (value < rowMin) rowMin = value
            }
            // The minimum of a row never drops in later rows, so once it passes the bound the
            // final distance must too.
            if (rowMin > maxDistance) return maxDistance + 1
            val tmp = prev
            prev = curr
            curr = tmp
        }

        return prev[m]
    }
}
