/*
 * Creates an XmlBeanPersistentType for classes that carry the JAXB @XmlType annotation but neither
 * @NodeEntity nor @RelationshipEntity. An entity class that also has @XmlType is therefore not
 * taken here. create does no check of its own and relies on accepts having returned true.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.RelationshipEntity;

import java.lang.reflect.Type;

import javax.xml.bind.annotation.XmlType;

public class XmlBeanPersistentTypeFactory implements PersistentTypeFactory {

    public PersistentType create( String schema, Type type ) {
        return new XmlBeanPersistentType((Class<?>) type);
    }

    public boolean accepts( Type type ) {
        // Parameterized types and any other non-Class Type are rejected.
        if ( type instanceof Class ) {
            boolean noPersistentAnnotation = ((Class)type).getAnnotation(NodeEntity.class) == null &&
                    ((Class)type).getAnnotation(RelationshipEntity.class) == null;
            boolean hasXmlAnnotation = ((Class)type).getAnnotation(XmlType.class) != null;
            return noPersistentAnnotation && hasXmlAnnotation;
        }
        return false;
    }
}
