/*
 * Matches without regard to case: keywords and tested values are both upper-cased, and a value
 * matches if it contains any keyword as a substring.
 */
package unnamed;

import java.util.Vector;

class KeywordMatcher {

    private Vector keywords = new Vector();

    public void addKeyword(String keyword) {
        keywords.addElement(keyword.toUpperCase());
    }

    public boolean matches(String value) {
        value = value.toUpperCase();

        for (int i = 0; i < keywords.size(); i++) {
            if (value.indexOf((String) keywords.elementAt(i)) >= 0) {
                return true;
            }
        }

        // Also reached when no keyword has been added.
        return false;
    }
}
