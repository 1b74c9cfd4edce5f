/*
 * Recognizes TV pairing links and extracts their pairing code. destination accepts only an https
 * URI of at most 128 characters on one fixed host with path /tv, and with no user info, port or
 * query. code then takes a raw fragment of the form code=XXXX-XXXX and returns the value only if
 * validCode matches it, and an empty string otherwise.
 */
package com.soltatro.android;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

final class TvPairingUri {
    private static final Pattern CODE = Pattern.compile("[A-Z0-9]{4}-[A-Z0-9]{4}");

    private TvPairingUri() {}

    static boolean validCode(String value) {
        return value != null && CODE.matcher(value).matches();
    }

    static String code(String link) {
        URI destination = destination(link);
        if (destination == null) return "";
        String fragment = destination.getRawFragment();
        if (fragment == null || !fragment.startsWith("code=")) return "";
        // Skips the five characters of "code=", so "#code=AB12-CD34" yields "AB12-CD34"; a
        // lowercase or percent-encoded value fails the pattern.
        String value = fragment.substring(5);
        return validCode(value) ? value : "";
    }

    static boolean isDestination(String link) {
        return destination(link) != null;
    }

    private static URI destination(String link) {
        if (link == null || link.length() > 128) return null;
        try {
            URI value = new URI(link);
            if (value.isOpaque() || !"https".equalsIgnoreCase(value.getScheme())
                    || !"app.service.example".equalsIgnoreCase(value.getHost()) || value.getRawUserInfo() != null
                    || value.getPort() != -1 || !"/tv".equals(value.getRawPath()) || value.getRawQuery() != null) {
                return null;
            }
            return value;
        } catch (URISyntaxException ignored) {
            return null;
        }
    }
}
