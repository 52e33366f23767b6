/*
 * Pairs each app language with the Locale it applies. Declaration order gives the index into
 * R.array.language, so TR is 0 and EN is 1. The EN locale carries no country.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.models.enums;

import java.util.Locale;

/**
 * Language of the app (the ordinals index R.array.language)
 */
public enum ELanguage {
    TR(new Locale("tr", "TR")),
    EN(new Locale("en"));

    /**
     * Locale of the language
     */
    private final Locale locale;

    ELanguage(Locale locale) {
        this.locale = locale;
    }

    /**
     * @return Locale of the language
     */
    public Locale getLocale() {
        return locale;
    }
}
