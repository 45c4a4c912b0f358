/*
 * Builds the difference A minus B as A AND NOT(B) from the and and not tors, taking at most two
 * operands.
 */
package rallemex.iccube.olap.index.bitmap.tor;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;

public abstract class OlapBitmapTorMinus extends OlapBitmapCompositeTor {

    public static OlapBitmapTor.Builder newBuilder(int numberOfRows) {
        return new Builder(numberOfRows);
    }

    private static class Builder extends OlapBitmapCompositeTor.BuilderList {

        Builder(int numberOfRows) {
            super(numberOfRows);
        }

        @Override
        public OlapBitmapTor asTor() {
            OlapBitmapTorAnd and = new OlapBitmapTorAnd(numberOfRows);
            int size = items.size();
            // Zero operands give an empty And, and one gives an And holding only A. More than two
            // throws, with the count as the message.
            if (size > 2) {
                throw new CdShouldNotBeHereProgrammingException("" + size);
            }
            if (size > 0) {
                addItem(and, items.getFirst());
            }
            if (size > 1) {
                // B goes into a Not, which is a different class from And, so adding it makes the
                // And freeze and solve it into a single ¬B operand.
                OlapBitmapTorNot not = new OlapBitmapTorNot(numberOfRows);
                addItem(not, items.get(1));
                and.add(not);
            }

            return and;
        }

    }

}
