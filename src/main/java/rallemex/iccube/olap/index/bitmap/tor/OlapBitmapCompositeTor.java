/*
 * Base for operations that are assembled from the and, or and not tors rather than solved
 * directly. Its BuilderList keeps the operands in add order until a subclass's asTor wires them
 * into those tors.
 */
package rallemex.iccube.olap.index.bitmap.tor;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBitmapCompositeTor {


    // Commodity abstract classes

    protected static abstract class BuilderList implements OlapBitmapTor.Builder {

        final int numberOfRows;
        /**
         * Raw list holding OlapBitmapTor or OlapFactsBitmap items. The asTor methods read them by
         * position, so add order decides which operand is first.
         */
        protected List items = new ArrayList();

        BuilderList(int numberOfRows) {
            this.numberOfRows = numberOfRows;
        }

        public void add(OlapBitmapTor item) {
            items.add(item);
        }

        /**
         * A null is ignored, as the tor does.
         */
        public void add(@Nullable OlapFactsBitmap item) {
            if (item != null) {
                items.add(item);
            }
        }

        /**
         * Feeds every item, in order, into the given tor and returns that same tor.
         */
        protected OlapBitmapTor addAll(OlapBitmapTor tor) {
            for (Object item : items) {
                addItem(tor, item);
            }
            return tor;
        }

        /**
         * Dispatches on the runtime type to the matching tor.add overload. A null stored through
         * add(OlapBitmapTor) is neither type and throws here.
         */
        protected void addItem(OlapBitmapTor tor, Object item) {
            if (item instanceof OlapBitmapTor) {
                tor.add((OlapBitmapTor) item);
            } else if (item instanceof OlapFactsBitmap) {
                tor.add((OlapFactsBitmap) item);
            } else {
                throw new CdShouldNotBeHereProgrammingException();
            }
        }
    }

}
