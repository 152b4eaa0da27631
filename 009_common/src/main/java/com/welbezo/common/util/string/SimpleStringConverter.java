package com.welbezo.common.util.string;

/**
 * Класс для обфускации строковых констант \ имен переменных в системе
 * Конвертируемые типы:
 * 1) Название пакета
 * 2) Название класса (в том числе встретившиеся в дескрипторе)
 * 3) Название метода (в том числе встретившиеся в дескрипторе)
 * 4) Дескриптор метода
 * 5) Название поля
 * 6) Название локальной переменной
 */
public interface SimpleStringConverter {

    // Блокировка дополнительного добавления конвертируемых элементов
    public void lock();

    /**
     * This interface fixes no behaviour for null or unknown values, so each implementation decides
     * what these conversion methods return in those cases.
     */
    String getConvertedValue(String value);

    String getOriginalValue(String value);

    String convertClassName(String className);

    String convertMethodName(String methodName);

    String convertMethodDesc(String methodDesc);

    String convertFieldName(String fieldName);

    String convertFieldDesc(String fieldDesc);

    String convertLocalName(String localName);

    String convertSignature(String signature);

    String convertPackageName(String packageName);

    String convertUValue(long uValue);

    long hashValue(String name);

    boolean isProtected(String name);
}
