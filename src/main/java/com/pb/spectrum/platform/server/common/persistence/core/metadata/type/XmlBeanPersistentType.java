/*
 * Persistent type for XML-bound bean classes, carrying only the Java class and the fixed name
 * "xmlBeanType".
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

public class XmlBeanPersistentType extends PersistentType {

    public static final String TYPE_NAME = "xmlBeanType";
    
    public XmlBeanPersistentType(Class<?> type) {
        super(type);
    }

    @Override
    public String getName() {
        return TYPE_NAME;
    }
}
