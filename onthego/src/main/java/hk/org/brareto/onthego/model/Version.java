package hk.org.brareto.onthego.model;

/**
 * A dotted version number such as "2.2.10", compared part by part as numbers; a missing part
 * counts as 0, so "2.2" equals "2.2.0".
 */
public class Version implements Comparable<Version> {

    private final int[] parts;

    public Version(String version) {
        String[] tokens = version.trim().split("\\.");
        parts = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            parts[i] = Integer.parseInt(tokens[i].trim());
        }
    }

    @Override
    public int compareTo(Version other) {
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < other.parts.length ? other.parts[i] : 0;
            if (mine != theirs) {
                return mine < theirs ? -1 : 1;
            }
        }
        return 0;
    }
}
