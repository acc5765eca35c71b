package com.dorlarex.files.ui

/**
 * Name order that a human reads. Digit runs compare by magnitude, so page2 sorts
 * before page10 and page9 before page10; other characters compare ignoring case.
 */
object Natural : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        var i = 0; var j = 0
        while (i < a.length && j < b.length) {
            val ca = a[i]; val cb = b[j]
            if (ca.isDigit() && cb.isDigit()) {
                var ei = i; while (ei < a.length && a[ei].isDigit()) ei++
                var ej = j; while (ej < b.length && b[ej].isDigit()) ej++
                // Longer digit run with no leading zero is the larger number.
                val na = a.substring(i, ei).trimStart('0')
                val nb = b.substring(j, ej).trimStart('0')
                // Once leading zeros are trimmed, a shorter run is a smaller number: "7" from
                // "007" sorts before "12". Runs like "01" and "1" count as equal, and comparison
                // goes on after them.
                if (na.length != nb.length) return na.length - nb.length
                val c = na.compareTo(nb)
                if (c != 0) return c
                i = ei; j = ej
            } else {
                val c = a[i].lowercaseChar().compareTo(b[j].lowercaseChar())
                if (c != 0) return c
                i++; j++
            }
        }
        // When one name runs out, the one with fewer characters left sorts first.
        return (a.length - i) - (b.length - j)
    }
}
