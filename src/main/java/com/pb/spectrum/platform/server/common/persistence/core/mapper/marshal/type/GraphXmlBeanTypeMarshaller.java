/*
 * Stores a bean as an XML string using JAXB and reads it back. One JAXBContext is built per
 * persistent type in the constructor, and each marshal or unmarshal call creates its own
 * Marshaller or Unmarshaller from it. The graph and object/vertex maps are ignored, so the bean is
 * stored as a single value rather than as linked vertices. Each JAXBException, and on reading each
 * XMLStreamException, is rethrown as PersistenceException.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

class GraphXmlBeanTypeMarshaller implements TypeMarshaller<Object, String>
{
    private JAXBContext context;

    GraphXmlBeanTypeMarshaller(PersistentType persistentType)
    {
        try {
            List<Class> classes = new ArrayList<Class>();
            classes.add(persistentType.getType());
            // Time, Date and DateTime are bound alongside the bean's class so the context knows
            // them when they appear inside the bean.
            classes.add(Time.class);
            classes.add(Date.class);
            classes.add(DateTime.class);

            context = JAXBContext.newInstance(classes.toArray(new Class[classes.size()]));
        }
        catch (JAXBException e) {
            throw new PersistenceException(e);
        }
    }

    public String marshal(Object value, Graph graph, Map<Object, Vertex> objectVertexMap)
    {
        // A null value is stored as null, never as an empty XML document.
        if (value == null) return null;

        try {
            StringWriter writer = new StringWriter();
            // In JAXB a Marshaller is not thread-safe while the context is, so creating a fresh
            // one per call lets one instance serve concurrent calls.
            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.marshal(value, writer);
            return writer.toString();
        }
        catch (JAXBException e) {
            throw new PersistenceException(e);
        }
    }

    public Object unmarshal(String value, Map<Vertex, Object> vertexObjectMap, Graph graph)
    {
        if (value == null) return null;

        try {
            StringReader reader = new StringReader(value);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            // DTDs and external entities are not resolved when reading stored XML
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(reader);
            // Reading goes through the restricted stream reader rather than straight from the
            // string reader, so the DTD and entity settings apply.
            return unmarshaller.unmarshal(xmlReader);
        }
        catch (JAXBException e) {
            throw new PersistenceException(e);
        }
        catch (XMLStreamException e) {
            throw new PersistenceException(e);
        }
    }
}
