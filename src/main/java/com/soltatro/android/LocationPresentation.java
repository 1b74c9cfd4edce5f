/*
 * Turns server JSON objects into display items and filters them for a location list. items reads
 * each server's "tag" and finds France or Poland by flag emoji, by whole-word name or by country
 * code. It builds a title with any leading country prefix stripped, then derives the protocol
 * label, a reserve flag and an LTE flag from the transport type. filter narrows those items by a
 * numeric category and by query terms matched against a lowercase text built from each item's
 * fields and fixed aliases. The class holds no state, and the patterns are compiled once.
 */
package com.soltatro.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class LocationPresentation {
    /**
     * Case-insensitive with Unicode case folding, so lowercase codes such as "fr" and Cyrillic
     * names in any case also match.
     */
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
    /**
     * LEFT and RIGHT work as word edges for letters and digits of any script, so "France" matches
     * in "France-2" but not inside a longer word.
     */
    private static final String LEFT = "(?<![\\p{L}\\p{N}])";
    private static final String RIGHT = "(?![\\p{L}\\p{N}])";
    /**
     * Separator set: pipe, colon, slash, middle dot, bullet, em dash, en dash and hyphen. The
     * hyphen comes last so it is literal.
     */
    private static final String SEPARATOR = "[|:/·•—–-]";
    private static final Pattern FRANCE = countryPattern("France|Франция", "FR", "🇫🇷");
    private static final Pattern POLAND = countryPattern("Poland|Польша", "PL", "🇵🇱");
    private static final Pattern RESERVE = compile(LEFT + "(?:резерв(?:ный)?|reserve|backup|fallback)" + RIGHT);
    private static final Pattern MAIN = compile(LEFT + "(?:основной|main|primary)" + RIGHT);

    private LocationPresentation() {}

    private static Pattern compile(String expression) {
        return Pattern.compile(expression, FLAGS);
    }

    /**
     * Matches any of five forms: the flag anywhere, the name as a whole word, the code in square
     * brackets, the code in parentheses, or the code at the very start followed by end, whitespace
     * or a separator. For example "PL | Warsaw" matches through the last branch, while "PLUS" does
     * not.
     */
    private static Pattern countryPattern(String name, String code, String flag) {
        return compile(
                flag
                + "|" + LEFT + "(?:" + name + ")" + RIGHT
                + "|\\[\\s*" + code + "\\s*\\]"
                + "|\\(\\s*" + code + "\\s*\\)"
                + "|^\\s*" + code + "(?=$|\\s|" + SEPARATOR + ")");
    }

    public static List<Item> items(List<JSONObject> servers) {
        // Null or empty input gives an immutable empty list.
        if (servers == null || servers.isEmpty()) return Collections.emptyList();
        List<Item> items = new ArrayList<>(servers.size());
        for (int index = 0; index < servers.size(); index++) {
            JSONObject server = servers.get(index);
            // A null entry or a non-string tag counts as an empty tag, but an item is still
            // produced, so each item's index stays equal to its position in the input.
            Object value = server == null ? null : server.opt("tag");
            String rawTag = value instanceof String ? (String) value : "";
            String tag = rawTag.trim();
            boolean france = FRANCE.matcher(tag).find();
            boolean poland = POLAND.matcher(tag).find();
            // A country is assigned only when exactly one pattern matches; a tag with both flags,
            // or with neither, becomes OTHER.
            String country = france == poland ? "OTHER" : france ? "FR" : "PL";
            String countryName;
            if ("FR".equals(country)) {
                countryName = I18n.text(R.string.kaa_message_e0ea55c699);
            } else if ("PL".equals(country)) {
                countryName = I18n.text(R.string.kaa_message_de7d179377);
            } else {
                countryName = I18n.text(R.string.kaa_message_3fba0ce934);
            }
            String protocol = server == null ? "" : Configs.protocolLabel(server);
            boolean reserveMarker = RESERVE.matcher(tag).find();
            // An explicit reserve word wins. Otherwise a Hysteria2 server is treated as reserve
            // unless its tag carries a main word, so "FR Hysteria2" is reserve and "FR main" on
            // Hysteria2 is not.
            boolean reserve = reserveMarker
                    || (!MAIN.matcher(tag).find() && "Hysteria2".equals(protocol));
            String title = shorten(tag, country);
            // matches() needs the whole title to be the marker, so a bare "main" is replaced by
            // the localized label but "main Paris" is kept.
            if (MAIN.matcher(title).matches()) {
                title = I18n.text(R.string.kaa_location_main);
            } else if (RESERVE.matcher(title).matches()) {
                title = I18n.text(R.string.kaa_location_reserve);
            }
            // shorten never returns an empty string for a non-empty tag, so this only happens for
            // a blank tag; the label then gets the 1-based position.
            if (title.isEmpty()) {
                title = I18n.text(R.string.kaa_location_number, I18n.number(index + 1));
            }
            JSONObject transport = server == null ? null : server.optJSONObject("transport");
            // LTE means the transport type is exactly "xhttp".
            boolean lte = transport != null && "xhttp".equals(transport.optString("type"));
            items.add(new Item(index, rawTag, country, countryName, title, protocol, reserve, lte));
        }
        return items;
    }

    /**
     * Strips a leading country prefix only when a separator follows it. For example "🇫🇷 France |
     * Paris" becomes "Paris" and "FR: Lyon" becomes "Lyon", while "France Paris" stays as it is.
     */
    private static String shorten(String rawTag, String country) {
        if ("OTHER".equals(country)) return rawTag;
        String flag = "FR".equals(country) ? "🇫🇷" : "🇵🇱";
        String label = "FR".equals(country)
                ? "France|Франция"
                : "Poland|Польша";
        String marker = "(?:(?:" + label + ")" + RIGHT
                + "|\\[\\s*" + country + "\\s*\\]"
                + "|\\(\\s*" + country + "\\s*\\)"
                + "|" + country + RIGHT + ")";
        // Anchored at the start: either the flag with an optional name or code after it, or a name
        // or code alone, then a separator with optional spaces on both sides.
        String pattern = "^(?:" + flag + "\\s*(?:" + marker + ")?|" + marker + ")\\s*"
                + SEPARATOR + "\\s*";
        Matcher matcher = compile(pattern).matcher(rawTag);
        String shortened = matcher.replaceFirst("").trim();
        // If stripping leaves nothing, as with a tag "FR -", the original tag is kept.
        return shortened.isEmpty() ? rawTag : shortened;
    }

    /**
     * Returns the items that pass the category and contain every query term, in input order. Terms
     * are split on whitespace and compared in Locale.ROOT lowercase, and an empty or null query
     * keeps every item that passes the category.
     */
    public static List<Item> filter(List<Item> items, String query, int category) {
        if (items == null || items.isEmpty()) return Collections.emptyList();
        String normalized = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        String[] terms = normalized.isEmpty() ? new String[0] : normalized.split("\\s+");
        List<Item> filtered = new ArrayList<>();
        for (Item item : items) {
            if (item == null) continue;
            // Category 1 keeps plain main items, 2 keeps reserve items, 3 keeps LTE items, and any
            // other value applies no category filter.
            if (category == 1 && (item.reserve || item.lte)) continue;
            if (category == 2 && !item.reserve) continue;
            if (category == 3 && !item.lte) continue;
            // Aliases let a search by either language, by code or by flag find an item even when
            // its tag has none of them.
            String countryAlias = "FR".equals(item.countryCode)
                    ? "France Франция FR 🇫🇷"
                    : "PL".equals(item.countryCode)
                    ? "Poland Польша PL 🇵🇱"
                    : "Другие подключения Other";
            // LTE takes precedence, so an item that is both LTE and reserve is found by "lte" but
            // not by "backup", although category 2 still lists it.
            String role = item.lte
                    ? "LTE XHTTP"
                    : item.reserve
                    ? "резерв резервный reserve backup fallback"
                    : "основной main primary";
            // Example: the query "fr backup" matches a French reserve item that is not LTE through
            // the alias and role words.
            String haystack = (item.tag + " " + item.countryName + " " + item.title
                    + " " + item.protocol + " " + countryAlias + " " + role)
                    .toLowerCase(Locale.ROOT);
            boolean matches = true;
            for (String term : terms) {
                if (!haystack.contains(term)) {
                    matches = false;
                    break;
                }
            }
            if (matches) filtered.add(item);
        }
        return filtered;
    }

    /**
     * Immutable result row. index is the position in the list given to items, tag is the untrimmed
     * raw tag, and countryCode is FR, PL or OTHER.
     */
    public static final class Item {
        public final int index;
        public final String tag;
        public final String countryCode;
        public final String countryName;
        public final String title;
        public final String protocol;
        public final boolean reserve;
        public final boolean lte;

        private Item(
                int index,
                String tag,
                String countryCode,
                String countryName,
                String title,
                String protocol,
                boolean reserve,
                boolean lte) {
            this.index = index;
            this.tag = tag;
            this.countryCode = countryCode;
            this.countryName = countryName;
            this.title = title;
            this.protocol = protocol;
            this.reserve = reserve;
            this.lte = lte;
        }
    }
}
