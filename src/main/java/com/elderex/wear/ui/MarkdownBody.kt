/*
 * Converts a markdown string into a column of Wear Compose Text elements. MarkdownBody walks the
 * lines with one shared index, consuming fenced code blocks and runs of table rows as multi-line
 * groups and sorting every other line through the regexes into rule, heading, quote, bullet,
 * ordered item, blank or plain paragraph. Text within a line is styled by markdownInline, which
 * scans inline matches left to right and copies the unmatched text between them. Colors and type
 * sizes come from the MaterialTheme in effect during composition.
 */
package com.elderex.wear.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.Text

// Lightweight markdown -> AnnotatedString for the watch.
// Handles bold, italic, strikethrough, inline code, fenced code blocks,
// headings, bullet/ordered lists, blockquotes, tables and rules.

private val INLINE = Regex("""\*\*[^*]+\*\*|__[^_]+__|~~[^~]+~~|`[^`]+`|\$[^$\s][^$]*\$|\*[^*\s][^*]*\*|(?<!\w)_[^_\s][^_]*_(?!\w)""")
/**
 * Used with matches, so the whole trimmed line must fit: one to six hashes and at least one
 * whitespace character, which means "#Title" falls through to a plain paragraph.
 */
private val HEADING = Regex("""(#{1,6})\s+(.*)""")
/**
 * Accepts "3." and "3)" markers alike; the rendered prefix is always written with a period.
 */
private val ORDERED = Regex("""(\d+)[.)]\s+(.*)""")
private val BULLET = Regex("""[-*+]\s+(.*)""")
private val QUOTE = Regex(""">\s?(.*)""")
/**
 * The backreference requires the same character at least three times, with optional spaces
 * between: "***" and "- - -" match, "-*-" does not.
 */
private val RULE = Regex("""([-*_])(\s*\1){2,}""")

/** Inline formatting -> AnnotatedString. */
fun markdownInline(src: String, code: Color, codeBg: Color): AnnotatedString = buildAnnotatedString {
    // Index just past the last source character already appended, so the gaps between matches can
    // be copied as plain text.
    var i = 0
    // findAll yields non-overlapping matches in order; alternation order in INLINE lets "**b**"
    // match as bold before the single-star italic form is tried.
    for (m in INLINE.findAll(src)) {
        if (m.range.first > i) append(src.substring(i, m.range.first))
        val tok = m.value
        when {
            // Double-marker tokens drop two characters from each side. For example, "a **b** c"
            // appends "a ", then "b" in bold, then the trailing " c" at the end.
            tok.startsWith("**") && tok.length > 4 -> {
                pushStyle(SpanStyle(fontWeight = FontWeight.Bold)); append(tok.substring(2, tok.length - 2)); pop()
            }
            tok.startsWith("__") && tok.length > 4 -> {
                pushStyle(SpanStyle(fontWeight = FontWeight.Bold)); append(tok.substring(2, tok.length - 2)); pop()
            }
            tok.startsWith("~~") && tok.length > 4 -> {
                pushStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)); append(tok.substring(2, tok.length - 2)); pop()
            }
            tok.startsWith("`") && tok.length > 2 -> {
                pushStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = codeBg, color = code))
                append(tok.substring(1, tok.length - 1)); pop()
            }
            // Dollar-delimited spans get monospace and the code color, but no background, unlike
            // backtick code.
            tok.startsWith("$") && tok.length > 2 -> {
                pushStyle(SpanStyle(fontFamily = FontFamily.Monospace, color = code))
                append(tok.substring(1, tok.length - 1)); pop()
            }
            // Only the single-star and single-underscore italic forms reach here; one marker
            // character is stripped from each side.
            tok.length > 2 -> {
                pushStyle(SpanStyle(fontStyle = FontStyle.Italic)); append(tok.substring(1, tok.length - 1)); pop()
            }
            else -> append(tok)
        }
        // range.last is inclusive, hence the +1.
        i = m.range.last + 1
    }
    if (i < src.length) append(src.substring(i))
}

/** A table row: starts with | and contains at least two pipes. */
private fun isTableRow(s: String): Boolean {
    // Since the row starts with a pipe, the count check below really demands a second pipe
    // somewhere.
    if (!s.startsWith("|") || s.length <= 2) return false
    val cols = s.count { it == '|' }
    return cols >= 2
}

/** Markdown table separator line: | --- | --- | */
private fun isTableSeparator(s: String): Boolean {
    if (!isTableRow(s)) return false
    // A line like "| --- | :-: |" leaves "--- :-:", which passes; a row holding only pipes and
    // spaces leaves an empty string and also counts as a separator.
    val inner = s.replace("|", "").trim()
    return inner.all { it == '-' || it == ':' || it == ' ' }
}

/**
 * Renders a markdown string as compact, watch-friendly Compose text.
 * Block-level: headings, lists, quotes, fenced code, tables, rules. Inline via [markdownInline].
 */
@Composable
fun MarkdownBody(text: String, modifier: Modifier = Modifier) {
    val cs = MaterialTheme.colorScheme
    val base = MaterialTheme.typography.bodySmall
    // Code blocks and tables share this monospace style at 90% of the body font size.
    val codeBodyStyle = base.copy(fontFamily = FontFamily.Monospace, fontSize = base.fontSize * 0.9f)
    val lines = text.split('\n')
    // All blocks are separated by a fixed 2dp gap; blank lines add no extra space.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = modifier) {
        // Multi-line branches advance i themselves and skip the shared increment at the end of the
        // loop.
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            val trimmed = line.trimStart()

            // Any text after the backticks, such as a language tag, is ignored.
            if (trimmed.startsWith("```")) {
                val buf = mutableListOf<String>()
                // Steps past the opening fence.
                i++
                while (i < lines.size && !lines[i].trimStart().startsWith("```")) {
                    buf += lines[i]; i++
                }
                // Code lines are shown verbatim, without inline formatting.
                Text(
                    buf.joinToString("\n"),
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp))
                        .background(cs.surfaceContainerHigh).padding(6.dp),
                    color = cs.onSurface, style = codeBodyStyle,
                )
                // Skips the closing fence; with no closing fence the inner loop already reached
                // the end, and this pushes i past the last line, which ends the outer loop.
                i++; continue
            }

            // Markdown table
            if (isTableRow(trimmed)) {
                val rows = mutableListOf<String>()
                // Collects consecutive table rows into one block.
                while (i < lines.size && isTableRow(lines[i].trimStart())) {
                    val raw = lines[i].trim()
                    if (!isTableSeparator(raw)) {
                        // "| a | b |" becomes "a  b": empty pieces from the outer pipes are
                        // removed and cells are joined with two spaces.
                        val cells = raw.split('|').filter { it.isNotBlank() }
                        rows += cells.joinToString("  ") { it.trim() }
                    }
                    i++
                }
                Text(
                    rows.joinToString("\n"),
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp))
                        .background(cs.surfaceContainerHigh).padding(6.dp),
                    color = cs.onSurface, style = codeBodyStyle,
                )
                // No increment here: the inner loop already stopped on the first non-table line.
                continue
            }

            when {
                // Checked before BULLET, so "- - -" renders as a rule rather than a list item.
                RULE.matches(trimmed) -> Text(
                    "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500",
                    modifier = Modifier.padding(vertical = 2.dp), color = cs.outline, style = base,
                )
                HEADING.matches(trimmed) -> {
                    // find returns the same match that matches confirmed, so the non-null
                    // assertion holds.
                    val m = HEADING.find(trimmed)!!
                    val level = m.groupValues[1].length
                    val style = base.copy(
                        fontWeight = FontWeight.Bold,
                        fontSize = if (level <= 2) base.fontSize * 1.08f else base.fontSize,
                    )
                    Text(
                        markdownInline(m.groupValues[2], cs.onSurface, cs.surfaceContainerHigh),
                        color = cs.onSurface, style = style, modifier = Modifier.padding(top = 3.dp),
                    )
                }
                QUOTE.matches(trimmed) -> {
                    val m = QUOTE.find(trimmed)!!
                    Text(
                        markdownInline(m.groupValues[1], cs.onSurface, cs.surfaceContainerHigh),
                        color = cs.onSurfaceVariant, style = base,
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(4.dp))
                            .background(cs.surfaceContainerHigh)
                            .padding(horizontal = 6.dp, vertical = 3.dp),
                    )
                }
                BULLET.matches(trimmed) -> {
                    val m = BULLET.find(trimmed)!!
                    Text(
                        buildAnnotatedString {
                            append("• ")
                            append(markdownInline(m.groupValues[1], cs.onSurface, cs.surfaceContainerHigh))
                        },
                        color = cs.onSurface, style = base, modifier = Modifier.padding(start = 3.dp),
                    )
                }
                ORDERED.matches(trimmed) -> {
                    val m = ORDERED.find(trimmed)!!
                    Text(
                        buildAnnotatedString {
                            append("${m.groupValues[1]}. ")
                            append(markdownInline(m.groupValues[2], cs.onSurface, cs.surfaceContainerHigh))
                        },
                        color = cs.onSurface, style = base,
                        modifier = Modifier.padding(start = 3.dp),
                    )
                }
                // Blank lines emit nothing. The paragraph branch below passes the untrimmed line,
                // so leading spaces are kept.
                trimmed.isEmpty() -> Unit
                else -> Text(
                    markdownInline(line, cs.onSurface, cs.surfaceContainerHigh),
                    color = cs.onSurface, style = base,
                )
            }
            // Advances past the single line handled by the when branches.
            i++
        }
    }
}
