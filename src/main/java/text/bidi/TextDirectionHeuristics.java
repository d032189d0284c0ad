package text.bidi;

import android.view.View;

import java.util.Locale;

/**
 * This class contains static TextDirectionHeuristic instances corresponding to the different
 * Unicode Bidirectional Algorithm Heuristics, as well as a locale-sensitive heuristic.
 */
public final class TextDirectionHeuristics {


    /**
     * The three states only need to be distinct. resolveRtl treats any value other than STATE_RTL
     * or STATE_LTR as unknown.
     */
    private static final int STATE_LTR = 1;
    private static final int STATE_RTL = 0;
    private static final int STATE_UNKNOWN = 2;

    /**
     * Maps a directionality to the first-strong state. Embedding and override marks count as
     * strong here, so a leading LRE or RLO decides the direction. Neutrals, weak types and
     * undefined characters map to unknown.
     */
    public static int mapFirstStrongDirection(int direction) {
        switch (direction) {
            case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
            case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
            case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                return STATE_LTR;

            case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                return STATE_RTL;
        }
        return STATE_UNKNOWN;
    }

    /**
     * A stricter mapping than mapFirstStrongDirection. Only L, R and AL are strong; embedding and
     * override marks are skipped as unknown.
     */
    public static int mapStrongDirection(int direction) {
        switch (direction) {
            case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
                return STATE_LTR;
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                return STATE_RTL;
        }
        return STATE_UNKNOWN;
    }

    /**
     * Stateless, so the single INSTANCE is shared by every heuristic that uses it.
     */
    public static class FirstStrongAlgorithm implements DirectionAlgorithm {

        public static final FirstStrongAlgorithm INSTANCE =
                new FirstStrongAlgorithm();

        @Override
        public int resolveDirection(final CharSequence str, final int start, final int count) {
            int result = STATE_UNKNOWN;
            final int end = start + count;
            // Stops at the first character whose state is known. A count of 0 or an all-neutral
            // range returns STATE_UNKNOWN.
            for (int i = start; i < end && result == STATE_UNKNOWN; ++i) {
                result = mapFirstStrongDirection(Character.getDirectionality(str.charAt(i)));
            }
            return result;
        }
    }

    public interface DirectionAlgorithm {
        /**
         * Returns one of:
         * <p>
         * STATE_LTR -> LTR paragraph direction
         * STATE_RTL -> RTL paragraph direction
         * STATE_UNKNOWN -> no strong dir, use the default paragraph direction
         */
        int resolveDirection(CharSequence str, int start, int count);
    }

    // Internal static classes
    public static class AnyStrongAlgorithm implements DirectionAlgorithm {
        public final boolean rtl;

        public static final AnyStrongAlgorithm ANY_STRONG_RTL =
                new AnyStrongAlgorithm(true);

        public AnyStrongAlgorithm(final boolean rtl) {
            this.rtl = rtl;
        }

        /**
         * With rtl true, the first R or AL character returns STATE_RTL at once. L characters only
         * record that a strong LTR was seen. For example, "ab" followed by a Hebrew letter is RTL,
         * and "abc" is LTR. With rtl false the roles are mirrored.
         */
        public int resolveDirection(final CharSequence str, final int start, final int count) {
            int state = STATE_UNKNOWN;
            final int end = start + count;
            for (int i = start; i < end; ++i) {
                int dir = mapStrongDirection(Character.getDirectionality(str.charAt(i)));
                switch (dir) {
                    case STATE_UNKNOWN:
                        continue;
                    case STATE_LTR:
                        if (rtl) {
                            state = STATE_LTR;
                            continue;
                        }
                        return STATE_LTR;
                    case STATE_RTL:
                        if (rtl) {
                            return STATE_RTL;
                        }
                        state = STATE_RTL;
                        continue;
                }
            }
            if (state == STATE_UNKNOWN) {
                return STATE_UNKNOWN;
            }
            // Reached only when the searched direction never occurred but the opposite one did, so
            // the opposite one is the result.
            return rtl? STATE_LTR : STATE_RTL;
        }
    }

    /**
     * A null algorithm means the text is never examined and the answer is always isDefaultRtl().
     */
    public static abstract class AbstractHeuristic implements TextDirectionHeuristic {
        public final DirectionAlgorithm algorithm;

        public AbstractHeuristic(final DirectionAlgorithm algorithm) {
            this.algorithm = algorithm;
        }

        public abstract boolean isDefaultRtl();

        /**
         * Assumes a non-null algorithm; isRtl checks that before calling.
         */
        public final boolean resolveRtl(final CharSequence text, final int start, final int count) {
            final int result = algorithm.resolveDirection(text, start, count);
            switch (result) {
                case STATE_RTL:
                    return true;
                case STATE_LTR:
                    return false;
                default:
                    // this is STATE_UNKNOWN, fall back to the heuristic's default direction
                    return isDefaultRtl();
            }
        }

        @Override
        public boolean isRtl(final CharSequence text, final int start, final int count) {
            // The check is written as length - count >= start so that start + count cannot
            // overflow. For example, start 1 and count Integer.MAX_VALUE on a length-10 text is
            // rejected. Null text also gets IllegalArgumentException. An empty range is allowed
            // and falls back to the default.
            if (text != null && start >= 0 && count >= 0 && text.length() - count >= start) {
                return algorithm == null ? isDefaultRtl() : resolveRtl(text, start, count);
            } else {
                throw new IllegalArgumentException();
            }
        }

    }

    public static class FixedDirectionHeuristic extends AbstractHeuristic {
        public final boolean defaultRtl;

        public FixedDirectionHeuristic(final DirectionAlgorithm algorithm,
                                        final boolean defaultRtl) {
            super(algorithm);
            this.defaultRtl = defaultRtl;
        }

        @Override
        public boolean isDefaultRtl() {
            return defaultRtl;
        }
    }

    /**
     * Has no algorithm, so the text is ignored. The direction is read from the default locale on
     * every call, so a locale change applies to the next call.
     */
    public static class LocaleHeuristic extends AbstractHeuristic {
        public static final LocaleHeuristic INSTANCE =
                new LocaleHeuristic();

        public LocaleHeuristic() {
            super(null);
        }

        @Override
        public boolean isDefaultRtl() {
            return LocaleLayout.getLayoutDirection(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
        }
    }

    /**
     * A TextDirectionHeuristic that determines the paragraph direction from the first strong
     * directional character.
     */
    public static final TextDirectionHeuristic FIRSTSTRONG_LTR =
            new FixedDirectionHeuristic(FirstStrongAlgorithm.INSTANCE, false /* default LTR */);

    /**
     * A TextDirectionHeuristic that determines the paragraph direction from the first strong
     * directional character.
     */
    public static final TextDirectionHeuristic FIRSTSTRONG_RTL =
            new FixedDirectionHeuristic(FirstStrongAlgorithm.INSTANCE, true /* default RTL */);

    /**
     * Always decides that the direction of the paragraph is Left To Right.
     */
    public static final TextDirectionHeuristic FIXED_LTR =
            new FixedDirectionHeuristic(null, false /* default LTR */);

    /**
     * Always decides that the direction of the paragraph is Right To Left.
     */
    public static final TextDirectionHeuristic FIXED_RTL =
            new FixedDirectionHeuristic(null, true /* default RTL */);

    /**
     * Determines the paragraph direction based on whether or not the text contains any strong RTL
     * character.  If it does, the text is determined to be RTL, otherwise LTR.
     */
    public static final TextDirectionHeuristic ANYSTRONG_LTR =
            new FixedDirectionHeuristic(AnyStrongAlgorithm.ANY_STRONG_RTL, false /* default LTR */);

    /**
     * Determines the paragraph direction depending on the paragraph reading order of the Locale.
     */
    public static final TextDirectionHeuristic LOCALE =
            LocaleHeuristic.INSTANCE;

}
