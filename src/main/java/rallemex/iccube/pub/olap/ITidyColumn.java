package rallemex.iccube.pub.olap;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;

/**
 * Колонка
 */
public interface ITidyColumn extends IOlapComparableList<Comparable<?>> {

    /**
     * The column's value type. Typed getters such as getAsDouble cast elements, so they must match
     * this type.
     */
    OlapScalarEntityTidyType getType();

    /**
     * Наименование колонки.
     */
    String getName();

    /**
     * Заголовок колонки, для отображения пользователю.
     */
    String getCaption();

}
