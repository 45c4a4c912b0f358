package rallemex.common.collection;

import it.unimi.dsi.fastutil.chars.CharArrayList;

/**
 * Growable list of chars.
 */
public class TCharArrayList extends CharArrayList {
}
