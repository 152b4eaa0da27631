package com.welbezo.common.util.string;

/**
 * Инверфейс для объектов, содержащих конвертер
 */
public interface SimpleMultiplexedConverter {
    /**
     * Gives access to the SimpleStringConverter held by the implementing object.
     */
    SimpleStringConverter getConverter();
}
