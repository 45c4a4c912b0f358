/*
 * Builds the symmetric difference of two operands as (A ∪ B) ∩ ¬(A ∩ B) from the or, and and not
 * tors. With one operand, it returns that operand alone inside an And.
 */
package rallemex.iccube.olap.index.bitmap.tor;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;

public abstract class OlapBitmapTorSymDifference extends OlapBitmapCompositeTor {


    public static OlapBitmapTor.Builder newBuilder(int numberOfRows) {
        return new Builder(numberOfRows);
    }

    private static class Builder extends OlapBitmapCompositeTor.BuilderList {

        Builder(int numberOfRows) {
            super(numberOfRows);
        }

        @Override
        public OlapBitmapTor asTor() {
            // More than two operands throws, with the count in the message.
            int size = items.size();
            if (size > 2) {
                throw new CdShouldNotBeHereProgrammingException("" + size);
            }

            if (size==1){
                OlapBitmapTorAnd and = new OlapBitmapTorAnd(numberOfRows);
                addItem(and, items.get(0));
                return and;
            }

            // e.g. A Δ B => (A ∪ B) ∩ (!(B ∩ A))
            Object a = items.get(0);
            Object b = items.get(1);
            OlapBitmapTorOr or = new OlapBitmapTorOr(numberOfRows);
            OlapBitmapTorNot not = new OlapBitmapTorNot(numberOfRows);
            // a and b each feed two tors. A nested tor operand is frozen on first use, but
            // freezing only blocks adds to it, so solving it again for the second tor still works.
            addItem(or, a);
            addItem(or, b);

            OlapBitmapTorAnd and = new OlapBitmapTorAnd(numberOfRows);
            addItem(and, a);
            addItem(and, b);
            // The A ∩ B tor is of a different class than Not, so the Not freezes and solves it
            // into one operand to complement.
            addItem(not, and);

            // A fresh And joins the union with the complement. The Not is never simple here, so it
            // is solved into one operand.
            and = new OlapBitmapTorAnd(numberOfRows);
            addItem(and, or);
            addItem(and, not);
            return and;
        }

    }


}
