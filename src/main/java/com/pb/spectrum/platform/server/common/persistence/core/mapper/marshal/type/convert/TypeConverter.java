/*
 * Converts one value type to and from its stored string form.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type.convert;

public interface TypeConverter<T>
{
    public String marshal(T value);

    public T unmarshal(String value);
}
