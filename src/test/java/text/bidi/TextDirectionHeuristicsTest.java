/*
 * Checks isRtl over a (start, count) slice of a string. The first-strong heuristics take the first
 * strongly directional character and fall back to their own default. ANYSTRONG_LTR answers RTL if
 * any strong RTL character is present. LOCALE ignores the text. Out-of-range slices and null text
 * throw IllegalArgumentException.
 */
package text.bidi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static text.bidi.TextDirectionHeuristics.ANYSTRONG_LTR;
import static text.bidi.TextDirectionHeuristics.FIRSTSTRONG_LTR;
import static text.bidi.TextDirectionHeuristics.FIRSTSTRONG_RTL;
import static text.bidi.TextDirectionHeuristics.LOCALE;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextDirectionHeuristicsTest {
    static final String HEBREW = "\u05d0\u05d1";

    @Test
    public void firstStrongCharacterDecidesAndNeutralTextTakesTheDefault() {
        // Digits and the space are neutral, so 'a' decides LTR even though the default is RTL.
        assertFalse(FIRSTSTRONG_RTL.isRtl("1 a" + HEBREW, 0, 5));
        assertTrue(FIRSTSTRONG_LTR.isRtl("1 " + HEBREW + "a", 0, 5));
        assertFalse(FIRSTSTRONG_LTR.isRtl("12 ", 0, 3));
        assertTrue(FIRSTSTRONG_RTL.isRtl("12 ", 0, 3));
        // Start 2 with count 1 covers only 'a', after the two Hebrew letters.
        assertFalse(FIRSTSTRONG_RTL.isRtl(HEBREW + "a", 2, 1));
        // An embedding mark counts as strong here.
        assertTrue(FIRSTSTRONG_LTR.isRtl("\u202ba", 0, 2));
    }

    @Test
    public void anyStrongRtlCharacterMakesTheTextRtl() {
        assertTrue(ANYSTRONG_LTR.isRtl("ab" + HEBREW, 0, 4));
        assertFalse(ANYSTRONG_LTR.isRtl("abc", 0, 3));
        assertFalse(ANYSTRONG_LTR.isRtl("12 ", 0, 3));
        // Unlike the first-strong heuristics, ANYSTRONG_LTR does not treat the embedding mark as
        // RTL.
        assertFalse(ANYSTRONG_LTR.isRtl("\u202ba", 0, 2));
    }

    @Test
    public void localeDecidesWhateverTheText() {
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("ar"));
            // With Arabic as the default, even Latin text is RTL; with US, even Hebrew is LTR.
            assertTrue(LOCALE.isRtl("abc", 0, 3));
            Locale.setDefault(Locale.US);
            assertFalse(LOCALE.isRtl(HEBREW, 0, 2));
        } finally {
            // Restores the default locale so that later tests are unaffected.
            Locale.setDefault(saved);
        }
    }

    @Test
    public void outOfRangeStartOrCountIsRefused() {
        // A negative start or count is refused, as is a slice past the end. With {1, MAX_VALUE},
        // start plus count overflows to a negative sum and must still be refused.
        for (int[] range : new int[][] {{-1, 1}, {0, -1}, {0, 4}, {1, Integer.MAX_VALUE}}) {
            assertThrows(IllegalArgumentException.class, () -> FIRSTSTRONG_LTR.isRtl("abc", range[0], range[1]));
        }
        assertThrows(IllegalArgumentException.class, () -> LOCALE.isRtl(null, 0, 0));
    }
}
