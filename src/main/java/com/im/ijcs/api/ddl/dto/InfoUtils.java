package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

/**
 * XML form of the model DTOs (JAXB): {@code getAsXml()} of the schema items writes it through
 * {@link #marshall(Object)}, {@link #unmarshall(String, Class)} reads it back.
 */
public final class InfoUtils {

    /**
     * One context per runtime class, built on first use. A subclass gets its own context.
     * Marshallers and unmarshallers are made per call, because only the context is meant to be
     * shared between threads.
     */
    private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();

    private InfoUtils() {
    }

    /**
     * Reads an object of the given class from its XML form; the name of the root element is not
     * checked.
     *
     * @throws IllegalArgumentException if the XML cannot be read as that class
     */
    public static <T> T unmarshall(String xml, Class<T> cls) {
        try {
            // Passing the declared class makes JAXB ignore the root element's name. Malformed XML
            // turns into IllegalArgumentException.
            return context(cls).createUnmarshaller()
                    .unmarshal(new StreamSource(new StringReader(xml)), cls).getValue();
        } catch (JAXBException ex) {
            throw new IllegalArgumentException("Cannot read " + cls.getName() + " from XML", ex);
        }
    }

    /**
     * Reads an entity and gives it the default schema where its tables have none (a null default
     * changes nothing).
     */
    public static <T extends AbstractEntityInfo> T unmarshallEntityAndFixSchemaName(String xml, Class<T> cls, String defaultSchema) {
        T entity = unmarshall(xml, cls);
        // fixSchemaName is declared to return AbstractEntityInfo, so the result is cast back. A
        // subclass returning another type fails with ClassCastException.
        return defaultSchema == null ? entity : cls.cast(entity.fixSchemaName(defaultSchema));
    }

    /** One property per map entry, in the map's iteration order. */
    public static List<PropInfo> mapToProps(Map<String, String> map) {
        // A null map throws NullPointerException.
        List<PropInfo> props = new ArrayList<>(map.size());
        for (Map.Entry<String, String> e : map.entrySet()) {
            props.add(new PropInfo(e.getKey(), e.getValue()));
        }
        return props;
    }

    /**
     * Writes an object as XML; a class without {@code @XmlRootElement} gets its decapitalised simple
     * name as the root element.
     */
    static String marshall(Object o) {
        try {
            JAXBContext ctx = context(o.getClass());
            Object root = o;
            // True for classes with @XmlRootElement, such as DataTreeInfo. Other classes need a
            // wrapper element.
            if (!ctx.createJAXBIntrospector().isElement(o)) {
                root = wrap(o);
            }
            Marshaller m = ctx.createMarshaller();
            // Leaves out the XML declaration, so the string holds only the element.
            m.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
            StringWriter w = new StringWriter();
            m.marshal(root, w);
            return w.toString();
        } catch (JAXBException ex) {
            // Failure to write is an IllegalStateException, unlike unmarshall's
            // IllegalArgumentException.
            throw new IllegalStateException("Cannot write " + o.getClass().getName() + " as XML", ex);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> JAXBElement<T> wrap(T o) {
        Class<T> cls = (Class<T>) o.getClass();
        String name = cls.getSimpleName();
        // Example: "ValueGeneratorDTO" becomes "valueGeneratorDTO". An empty simple name, as with
        // anonymous classes, makes charAt throw.
        return new JAXBElement<>(new QName(Character.toLowerCase(name.charAt(0)) + name.substring(1)), cls, o);
    }

    private static JAXBContext context(Class<?> cls) throws JAXBException {
        // Two threads may both create a context for the same class. Either one works; the later
        // put replaces the earlier.
        JAXBContext ctx = CONTEXTS.get(cls);
        if (ctx == null) {
            ctx = JAXBContext.newInstance(cls);
            CONTEXTS.put(cls, ctx);
        }
        return ctx;
    }
}
