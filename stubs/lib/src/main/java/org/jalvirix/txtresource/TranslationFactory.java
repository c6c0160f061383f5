// Stand-in for the outside utility library: the language the user wants translations in.
package org.jalvirix.txtresource;

import java.util.Locale;

public class TranslationFactory {

    /**
     * @return the language code of the default locale, e.g. "en"
     */
    public static String getDesiredLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
