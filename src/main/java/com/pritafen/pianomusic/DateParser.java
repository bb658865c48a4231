/*
 * Tries each pattern in order and returns the first that parses.
 */
package com.pritafen.pianomusic;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class DateParser {
    /** RSS (RFC 822) dates first, then ISO 8601. */
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"
    };

    private DateParser() {
    }

    /** Null when the text is no date. */
    static Date parse(String text) {
        if (text == null) {
            return null;
        }
        for (String format : FORMATS) {
            try {
                // Locale.US keeps day and month names in English whatever the device locale. parse
                // may stop before the end of the text, so the bare yyyy-MM-dd pattern must come
                // last: put earlier, it would take a full ISO timestamp's date and lose the time.
                return new SimpleDateFormat(format, Locale.US).parse(text.trim());
            } catch (ParseException ignore) {
            }
        }
        return null;
    }
}
