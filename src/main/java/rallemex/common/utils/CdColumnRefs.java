package rallemex.common.utils;

/**
 * Интерфейс для представления таблиц в виде набора классов
 */
public interface CdColumnRefs {
}
