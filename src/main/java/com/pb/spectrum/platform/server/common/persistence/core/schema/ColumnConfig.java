/*
 * JAXB mapping of one column element in a dataset config, holding a name, a type stored as text,
 * and primary key and index flags. The type is kept as its text form, so it reads and writes as a
 * plain attribute. getType turns that text back into a DatasetType on each call.
 */
package com.pb.spectrum.platform.server.common.persistence.core.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "column")
@XmlAccessorType(XmlAccessType.FIELD)
public class ColumnConfig {

    @XmlAttribute
    private String name;

    @XmlAttribute(name = "type")
    private String typeName;

    @XmlAttribute(name = "primary_key")
    private boolean primaryKey;

    @XmlAttribute
    private boolean indexed;

    /**
     * No-argument constructor used when JAXB builds the object from XML.
     */
    public ColumnConfig() {
    }

    public ColumnConfig(String name, DatasetType type) {

        this(name, type, false, false);
    }

    /**
     * Goes through the setters, so the type is stored as its text form at once, and a null type
     * throws in setType.
     */
    public ColumnConfig(String name, DatasetType type, boolean primaryKey, boolean indexed) {

        setName(name);
        setType(type);
        setPrimaryKey(primaryKey);
        setIndexed(indexed);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Converts on every call. For example, the text "map<text,text>" gives map_type, null gives
     * null, and any text DatasetType does not know throws IllegalArgumentException.
     */
    public DatasetType getType() {
        return DatasetType.asType(typeName);
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * Stores only type.getText(), so setType(int_type) leaves typeName as "int".
     */
    public void setType(DatasetType type) {
        this.typeName = type.getText();
    }

    /**
     * Sets the text without checking it, so an unknown value only fails later in getType.
     */
    public void setTypeName(String value) {
        this.typeName = value;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public boolean isIndexed() {
        return indexed;
    }

    public void setIndexed(boolean indexed) {
        this.indexed = indexed;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("CassandraProductDatasetColumnDonfig [name=").append(name).append(", typeName=").append(typeName)
                .append(", primaryKey=").append(primaryKey).append(", indexed=").append(indexed).append("]");
        return builder.toString();
    }
}
