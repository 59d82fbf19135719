/*
 * Caches the language code of the first configured locale; getLanguage returns the cached value,
 * so a later locale change shows only after init runs again.
 */
package app.locale;

import net.evralio.ccnas.BaseActivity;

public final class LocaleHelper {

    private static String language = "";

    // called from BaseActivity.initApp once appContext is set
    public static void init() {
        language = BaseActivity.appContext.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    public static String getLanguage() {
        return language;
    }
}
