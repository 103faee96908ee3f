// Stand-in for Cordova 2.x's org.apache.cordova.Config: the URL whitelist, from the
// <access origin="..."/> entries of res/xml/config.xml (CordovaWebView reads the file).
// An origin matches a URL that starts with it and then ends or goes on with / : ? #;
// "*" in an origin stands for any text; file:// URLs are always allowed.
package org.apache.cordova;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class Config {
    private static final Set<String> origins = new LinkedHashSet<String>();

    static synchronized void addWhiteListEntry(String origin) {
        origins.add(origin);
    }

    public static synchronized boolean isUrlWhiteListed(String url) {
        if (url.startsWith("file://")) {
            return true;
        }
        for (String origin : origins) {
            String regex = Pattern.quote(origin).replace("*", "\\E.*\\Q")
                    + (origin.endsWith("*") ? "" : "([/:?#].*)?");
            if (url.matches(regex)) {
                return true;
            }
        }
        return false;
    }
}
