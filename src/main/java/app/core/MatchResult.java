package app.core;

/**
 * Best match found so far by a nearest-color search.
 */
final class MatchResult {
    /**
     * Palette index of the best color so far; distance is its squared distance.
     */
    int index;
    int distance;
}
