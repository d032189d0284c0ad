/*
 * One method, taking the text plus a start offset and a count.
 */
package text.bidi;

/**
 * Decides whether a range of text reads right to left.
 */
public interface TextDirectionHeuristic {
    boolean isRtl(CharSequence text, int start, int count);
}
