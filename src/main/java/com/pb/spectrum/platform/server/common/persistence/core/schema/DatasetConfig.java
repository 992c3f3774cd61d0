/*
 * JAXB mapping of a dataset element: a name attribute plus one ColumnConfig per repeated column
 * child. Its helper methods scan the column list to report whether any column is indexed and which
 * columns form the primary key. Each scan follows the column list order.
 */
package com.pb.spectrum.platform.server.common.persistence.core.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "dataset")
@XmlAccessorType(XmlAccessType.FIELD)
public class DatasetConfig {

    @XmlAttribute
    private String name;

    @XmlElement(name = "column")
    private List<ColumnConfig> columns;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ColumnConfig> getColumns() {
        return columns;
    }

    public void setColumns(List<ColumnConfig> columns) {
        this.columns = columns;
    }

    /**
     * Stops at the first indexed column and returns false when none is. The columns list must be
     * set, or the loop throws on null.
     */
    public boolean isIndexed() {

        for (final ColumnConfig col : getColumns()) {
            if (col.isIndexed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty list when no column is a key; it does not throw here, unlike the string
     * form.
     */
    public List<String> getPrimaryKeyColumns() {
        List<String> colNames = new ArrayList<String>();

        for (final ColumnConfig config : this.getColumns()) {
            if (config.isPrimaryKey()) {
                colNames.add(config.getName());
            }
        }

        return colNames;

    }

    /**
     * Builds ",id,ts" for key columns id and ts, then drops the leading comma to give "id,ts".
     * With no key column it throws IllegalStateException instead of returning an empty string.
     */
    public String getPrimaryKeyColumnsString() {
        final StringBuilder keyCols = new StringBuilder();

        for (final ColumnConfig config : this.getColumns()) {
            if (config.isPrimaryKey()) {
                keyCols.append(",").append(config.getName());
            }
        }

        if (keyCols.length() == 0) {
            throw new IllegalStateException("Must have at least one column as primary key for dataset " + name);
        }
        return keyCols.length() > 0 ? keyCols.substring(1) : "";

    }

}
