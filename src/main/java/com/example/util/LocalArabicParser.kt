/*
 * Turns a free-form Arabic sentence into a VoiceParseResult holding a type, an amount and a note,
 * using keyword checks alone. parse first folds letter variants with normalizeArabic and picks the
 * type from keyword groups. It then reads the amount, either from fixed absence phrases or from
 * extractNumber, and strips digits and money words from the raw text to form the note. No state is
 * kept between calls.
 */
package com.example.util

object LocalArabicParser {
    /**
     * Keyword and amount checks run on the normalized text, but the note is cut from the original
     * text, so the note keeps the user's own spelling.
     */
    fun parse(text: String): VoiceParseResult {
        val normalizedText = normalizeArabic(text)

        val hasAbsence = normalizedText.contains("غياب") || normalizedText.contains("غبت") || normalizedText.contains("غايب") || normalizedText.contains("غائب") || normalizedText.contains("ما اشتغلت")
        val hasDeposit = normalizedText.contains("ايداع") || normalizedText.contains("إيداع") || normalizedText.contains("دفعه") || normalizedText.contains("دفعة") || normalizedText.contains("سلمت") || normalizedText.contains("اعطيت") || normalizedText.contains("أعطيت") || normalizedText.contains("فوق الحساب") || normalizedText.contains("على الحساب")
        val hasDraw = normalizedText.contains("سحب") || normalizedText.contains("سلفة") || normalizedText.contains("سلفه") || normalizedText.contains("سحبية") || normalizedText.contains("سحبيه") || normalizedText.contains("اخذت") || normalizedText.contains("دين")

        // Branch order sets precedence: absence beats deposit, deposit beats draw, and text with
        // none of the keywords is SPENDING. A sentence holding both a deposit word and a draw word
        // therefore comes out as DEPOSIT.
        val type = when {
            hasAbsence -> "ABSENCE"
            hasDeposit -> "DEPOSIT"
            hasDraw -> "DRAW"
            else -> "SPENDING"
        }

        // For absences the first matching phrase wins, so a longer phrase sits above any shorter
        // phrase it contains: text with "ساعتين ونص" gives 2.5 and never reaches the "ساعتين"
        // branch at 2.0.
        val amount: Double = if (type == "ABSENCE") {
            when {
                // Text containing either word yields 12.0 before any hour phrase is checked, even
                // when an hour phrase is also present.
                normalizedText.contains("كامل") || normalizedText.contains("يوم") -> 12.0
                normalizedText.contains("ساعه ونص") || normalizedText.contains("ساعة ونص") || normalizedText.contains("ساعه ونصف") || normalizedText.contains("ساعة ونصف") -> 1.5
                normalizedText.contains("ساعه وربع") || normalizedText.contains("ساعة وربع") -> 1.25
                normalizedText.contains("ساعه و 45") || normalizedText.contains("ساعه و45") || normalizedText.contains("ساعة و45") -> 1.75
                normalizedText.contains("ساعتين ونص") || normalizedText.contains("ساعتين ونصف") -> 2.5
                normalizedText.contains("ساعتين وربع") -> 2.25
                normalizedText.contains("ساعتين و45") || normalizedText.contains("ساعتين و 45") -> 2.75
                normalizedText.contains("نصف ساعه") || normalizedText.contains("نصف ساعة") || normalizedText.contains("نص ساعه") || normalizedText.contains("نص ساعة") -> 0.5
                normalizedText.contains("ربع ساعه") || normalizedText.contains("ربع ساعة") -> 0.25
                normalizedText.contains("45 دقيقه") || normalizedText.contains("45 دقيقة") -> 0.75
                normalizedText.contains("ساعتين") -> 2.0
                else -> {
                    val num = extractNumber(normalizedText)
                    // A digit such as the 3 in "غياب 3" is passed as the string "3.0" to
                    // AbsenceUtils.parseAbsenceHours, and that result becomes the amount; with no
                    // positive number the amount falls back to 12.0.
                    if (num > 0) AbsenceUtils.parseAbsenceHours(num.toString()) else 12.0
                }
            }
        } else {
            // Every other type takes whatever extractNumber finds, which is 0.0 when the text
            // holds no recognizable amount.
            extractNumber(normalizedText)
        }

        // Clean note: remove numbers and keywords to extract the description/subject
        var cleanNote = text
            .replace(Regex("(?i)\\b(\\d+|(الف|الاف|آلاف|مية|مائة|خمسمية|ريال|دولار|مبلغ|سحبت|صرفت|اخذت|سلفة|سحبية|غياب|سجل))\\b"), "")
            .trim()

        // A note shorter than three characters after stripping is treated as useless, so the whole
        // raw sentence is kept instead.
        if (cleanNote.isBlank() || cleanNote.length < 3) {
            cleanNote = text // fallback to the raw input if regex removed everything
        }

        // The note is null only when the raw input itself is blank.
        return VoiceParseResult(type, amount, cleanNote.takeIf { it.isNotBlank() })
    }

    /**
     * Folds letter variants into one form so that parse needs fewer keyword spellings; it feeds
     * the keyword and amount checks, never the note.
     */
    private fun normalizeArabic(text: String): String {
        return text
            .replace("ة", "ه")
            .replace("أ", "ا")
            .replace("إ", "ا")
            .replace("آ", "ا")
    }

    /**
     * Tries the amount forms in a fixed order and returns at the first match, so a thousands
     * phrase overrides larger plain digits elsewhere: "5 الف و 20000" gives 5000.0.
     */
    private fun extractNumber(text: String): Double {
        val hindiToEn = mapOf(
            '٠' to '0', '١' to '1', '٢' to '2', '٣' to '3', '٤' to '4',
            '٥' to '5', '٦' to '6', '٧' to '7', '٨' to '8', '٩' to '9'
        )
        var normalizedText = text
        // Eastern Arabic digits become ASCII first, because the \d patterns below match only ASCII
        // digits by default: "٥٠ الف" turns into "50 الف".
        hindiToEn.forEach { (h, e) ->
            normalizedText = normalizedText.replace(h, e)
        }

        // 1. Handle Thousands / Millions (الف, الاف, k, ك, مليون)
        // e.g., "50 الاف" -> 50,000; "80 ك" -> 80,000; "1.5 مليون" -> 1,500,000
        val kPattern = """(\d+(?:\.\d+)?)\s*(?:الف|الاف|آلاف|الآلاف|k|ك)(?!\p{L})""".toRegex(RegexOption.IGNORE_CASE)
        // Only the first match counts, so "1.5 k" gives 1500.0; the lookahead stops a suffix from
        // matching when another letter follows it.
        val kMatch = kPattern.find(normalizedText)
        if (kMatch != null) {
            val prefix = kMatch.groupValues[1].toDoubleOrNull() ?: 0.0
            return prefix * 1000.0
        }

        // Reached only when no thousands suffix matched; "2 مليون" gives 2000000.0.
        val millionPattern = """(\d+(?:\.\d+)?)\s*(?:مليون|ملايين)""".toRegex(RegexOption.IGNORE_CASE)
        val millionMatch = millionPattern.find(normalizedText)
        if (millionMatch != null) {
            val prefix = millionMatch.groupValues[1].toDoubleOrNull() ?: 0.0
            return prefix * 1000000.0
        }

        // 2. Handle Spaced Arabic multipliers (e.g., "خمسين الف", "ستين الف")
        val wordMultipliers = mapOf(
            "واحد" to 1.0, "واحدة" to 1.0,
            "اثنين" to 2.0,
            "ثلاثة" to 3.0, "ثلاثه" to 3.0,
            "اربعة" to 4.0, "اربعه" to 4.0,
            "خمسة" to 5.0, "خمسه" to 5.0,
            "ستة" to 6.0, "سته" to 6.0,
            "سبعة" to 7.0, "سبعه" to 7.0,
            "ثمانية" to 8.0, "ثمانيه" to 8.0,
            "تسعة" to 9.0, "تسعه" to 9.0,
            "عشرة" to 10.0, "عشره" to 10.0,
            "عشرين" to 20.0,
            "ثلاثين" to 30.0,
            "اربعين" to 40.0,
            "خمسين" to 50.0,
            "ستين" to 60.0,
            "سبعين" to 70.0,
            "ثمانين" to 80.0,
            "تسعين" to 90.0,
            "ميه" to 100.0
        )

        // mapOf keeps insertion order, so words are tried from one upward and the first followed
        // by a thousands word wins: "خمسين الف" returns 50000.0.
        for ((word, numVal) in wordMultipliers) {
            if (normalizedText.contains("$word الف") || normalizedText.contains("$word الاف") || normalizedText.contains("$word آلاف")) {
                return numVal * 1000.0
            }
        }

        // 3. Find the largest number (decimals included) in the text
        val allDigitMatches = """\d+(?:\.\d+)?""".toRegex().findAll(normalizedText).map { it.value.toDoubleOrNull() ?: 0.0 }.toList()
        // Only a positive maximum is returned: "20 و 150" gives 150.0, while text whose only
        // number is 0 falls through to the word lookup.
        if (allDigitMatches.isNotEmpty()) {
            val maxNum = allDigitMatches.maxOrNull() ?: 0.0
            if (maxNum > 0) return maxNum
        }

        // 4. Standard single word numbers
        val standaloneWords = mapOf(
            "الفين" to 2000.0,
            "الف" to 1000.0,
            "خمسميه" to 500.0,
            "خمسمائه" to 500.0,
            "ميتين" to 200.0,
            "ميه" to 100.0,
            "مائه" to 100.0,
            "تسعين" to 90.0,
            "ثمانين" to 80.0,
            "سبعين" to 70.0,
            "ستين" to 60.0,
            "خمسين" to 50.0,
            "اربعين" to 40.0,
            "ثلاثين" to 30.0,
            "عشرين" to 20.0,
            "عشرة" to 10.0,
            "عشره" to 10.0
        )

        // Order matters: "الفين" precedes "الف" and "خمسميه" precedes "ميه" because each longer
        // word contains the shorter one.
        for ((word, value) in standaloneWords) {
            if (normalizedText.contains(word)) return value
        }

        // 0.0 signals that nothing was found; parse relies on this to apply its absence default.
        return 0.0
    }
}
