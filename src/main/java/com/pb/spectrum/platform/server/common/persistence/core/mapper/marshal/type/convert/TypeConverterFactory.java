/*
 * Holds string converters for a fixed set of value types: String, Integer, Long, Float, Double,
 * Boolean, BigDecimal, and the api.datetime Date, Time and DateTime classes. The constructor fills
 * the table once, and afterwards it is only read through get. Each converter maps null to null in
 * both directions. Numbers are written with toString and parsed back with the matching parse
 * method or constructor, while the temporal types are written as a millisecond count.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type.convert;

import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;
import com.pb.spectrum.api.persistence.PersistenceException;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class TypeConverterFactory
{
    /**
     * The map is keyed by exact class, so a subclass, or a primitive class such as int.class,
     * finds no converter even though Integer.class does.
     */
    private Map<Class<?>, TypeConverter> typeConverters = new HashMap<Class<?>, TypeConverter>();

    public TypeConverterFactory()
    {
        initialize();
    }

    public TypeConverter get(Class<?> type)
    {
        TypeConverter typeConverter = typeConverters.get(type);

        // A missing type fails here rather than returning null, which is why factories that call
        // get fail when the marshaller is created.
        if (typeConverter == null) {
            throw new PersistenceException("Unable to find type converter to convert [" + type
                    + "] to/from a string");
        }

        return typeConverter;
    }

    private void initialize()
    {
        typeConverters.put(String.class, new TypeConverter<String>() {
            @Override
            public String marshal(String value)
            {
                // Strings are stored unchanged, null included.
                return value;
            }

            @Override
            public String unmarshal(String value)
            {
                return value;
            }
        });
        typeConverters.put(Integer.class, new TypeConverter<Integer>() {
            @Override
            public String marshal(Integer value)
            {
                return value != null ? value.toString() : null;
            }

            @Override
            public Integer unmarshal(String value)
            {
                // Text that is not a whole number in int range, such as "12a" or "3000000000",
                // throws NumberFormatException, which is not wrapped in PersistenceException.
                return value != null ? Integer.parseInt(value) : null;
            }
        });
        typeConverters.put(Long.class, new TypeConverter<Long>() {
            @Override
            public String marshal(Long value)
            {
                return value != null ? value.toString() : null;
            }

            @Override
            public Long unmarshal(String value)
            {
                return value != null ? Long.parseLong(value) : null;
            }
        });
        typeConverters.put(Float.class, new TypeConverter<Float>() {
            @Override
            public String marshal(Float value)
            {
                return value != null ? value.toString() : null;
            }

            @Override
            public Float unmarshal(String value)
            {
                // Float.toString may give forms such as "1.0E10", which parseFloat reads back to
                // the same value.
                return value != null ? Float.parseFloat(value) : null;
            }
        });
        typeConverters.put(Double.class, new TypeConverter<Double>() {
            @Override
            public String marshal(Double value)
            {
                return value != null ? value.toString() : null;
            }

            @Override
            public Double unmarshal(String value)
            {
                return value != null ? Double.parseDouble(value) : null;
            }
        });
        typeConverters.put(Boolean.class, new TypeConverter<Boolean>() {
            @Override
            public String marshal(Boolean value)
            {
                return value != null ? value.toString() : null;
            }

            @Override
            public Boolean unmarshal(String value)
            {
                // parseBoolean gives true only for "true" in any letter case. Any other text, such
                // as "yes" or "1", reads back as false instead of failing.
                return value != null ? Boolean.parseBoolean(value) : null;
            }
        });
        typeConverters.put(BigDecimal.class, new TypeConverter<BigDecimal>() {
            @Override
            public String marshal(BigDecimal value)
            {
                return value != null ? value.toString() : null;
            }

            @Override
            public BigDecimal unmarshal(String value)
            {
                // toString can use exponent notation, such as "1E+3", which the BigDecimal
                // constructor accepts, and scale survives, so "1.50" stays 1.50.
                return value != null ? new BigDecimal(value) : null;
            }
        });
        typeConverters.put(Date.class, new TypeConverter<Date>() {
            @Override
            public String marshal(Date value)
            {
                if (value == null) return null;

                // A Date is stored as its millisecond count in decimal, so a count of 0 becomes
                // "0".
                long time = value.getTimeInMilliSeconds();
                return String.valueOf(time);
            }

            @Override
            public Date unmarshal(String value)
            {
                if (value == null) return null;

                // Long.valueOf boxes the parsed value, which is then unboxed into time.
                // Non-numeric text throws NumberFormatException.
                long time = Long.valueOf(value);
                return new Date(time);
            }
        });
        typeConverters.put(Time.class, new TypeConverter<Time>() {
            @Override
            public String marshal(Time value)
            {
                if (value == null) return null;

                // Time keeps only the milliseconds since the start of its day, so one hour past
                // midnight is stored as "3600000".
                long time = value.getMillisOfDay();
                return String.valueOf(time);
            }

            @Override
            public Time unmarshal(String value)
            {
                if (value == null) return null;

                long time = Long.valueOf(value);
                // The stored count goes back into the long constructor unchanged.
                return new Time(time);
            }
        });
        typeConverters.put(DateTime.class, new TypeConverter<DateTime>() {
            @Override
            public String marshal(DateTime value)
            {
                if (value == null) return null;

                // A DateTime is stored the same way as a Date, as the millisecond count from
                // getTimeInMilliSeconds.
                long time = value.getTimeInMilliSeconds();
                return String.valueOf(time);
            }

            @Override
            public DateTime unmarshal(String value)
            {
                if (value == null) return null;

                long time = Long.valueOf(value);
                return new DateTime(time);
            }
        });
    }
}
