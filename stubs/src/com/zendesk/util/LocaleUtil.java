// Stand-in for the Zendesk SDK's LocaleUtil (the Zendesk SDK is not served).
package com.zendesk.util;

import java.util.Locale;

public final class LocaleUtil {
    private LocaleUtil() {
    }

    public static String toLanguageTag(Locale locale) {
        return locale == null ? null : locale.toLanguageTag();
    }
}
