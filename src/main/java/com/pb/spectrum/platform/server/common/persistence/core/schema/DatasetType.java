/*
 * Column types for dataset configs, each paired with the exact text used in the type attribute.
 * asType maps that text back to the constant.
 */
package com.pb.spectrum.platform.server.common.persistence.core.schema;

public enum DatasetType {
    bigint_type("bigint"),
    blob_type("blob"),
    map_type("map<text,text>"),
    boolean_type("boolean"),
    double_type("double"),
    text_type("text"),
    timestamp_type("timestamp"),
    varchar_type("varchar"),
    int_type("int");

    /**
     * Text written to and read from ColumnConfig.typeName.
     */
    private String text;

    DatasetType(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    /**
     * Exact, case-sensitive match against each constant's text. null returns null, while any other
     * unmatched string, "INT" for example, throws IllegalArgumentException.
     */
    public static DatasetType asType(String text) {
        DatasetType type = null;
        if (text == null) {
            type = null;
        } else if ("bigint".equals(text)) {
            type = bigint_type;
        } else if ("blob".equals(text)) {
            type = blob_type;
        } else if ("map<text,text>".equals(text)) {
            type = map_type;
        } else if ("boolean".equals(text)) {
            type = boolean_type;
        } else if ("double".equals(text)) {
            type = double_type;
        } else if ("text".equals(text)) {
            type = text_type;
        } else if ("timestamp".equals(text)) {
            type = timestamp_type;
        } else if ("varchar".equals(text)) {
            type = varchar_type;
        } else if ("int".equals(text)) {
            type = int_type;
        } else {
            throw new IllegalArgumentException("Unknown type: " + text);
        }
        return type;

    }
}
