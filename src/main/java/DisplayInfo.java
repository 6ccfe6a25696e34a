/**
 * Whether the main menu shows its extra row 26: only when the MIDlet's Extra-URL property names
 * an address for it to open.
 */
final class DisplayInfo {

    static String extraUrl() {
        return GloftMMN2.instance == null ? null : GloftMMN2.instance.getAppProperty("Extra-URL");
    }

    static boolean hasExtra() {
        String url = extraUrl();
        return url != null && url.length() > 0;
    }
}
