/*
 * Starts one service per instance for tests on a fresh in-memory Derby database. The constructor
 * layers the test settings and a database URL over the Spring environment, loads and refreshes the
 * XML context, and then takes the service bean. It also wraps the context's DataSource in a
 * JdbcTemplate so tests can check the database directly. Tests send operations through run and
 * read the model through model, and withSchema first stores the schema's root item. The close
 * method shuts the context first and then drops the database.
 */
package com.im.ijcs.impl;

import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.DDLService;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelInfo;
import com.im.ijcs.api.util.DFUser;
import com.im.ijcs.impl.feedback.DFServerFeedbackImpl;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.springframework.beans.MutablePropertyValues;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Starts the service from its Spring context (ddl-service.xml) on a fresh in-memory Derby
 * database, the way a host does, and runs operations and reads through it.
 */
public final class ServiceFixture implements AutoCloseable {

    /**
     * Shared by every fixture in the JVM: incrementAndGet gives 1 to the first fixture, so its
     * database is memory:test1, the second gets memory:test2, and no two fixtures share a
     * database.
     */
    private static final AtomicInteger DATABASES = new AtomicInteger();

    public final GenericXmlApplicationContext context = new GenericXmlApplicationContext();
    public final DDLService ddl;
    public final JdbcTemplate jdbc;
    /**
     * The constructor's create URL and the drop URL in close are both built from this one name, so
     * they always name the same database.
     */
    private final String database = "memory:test" + DATABASES.incrementAndGet();

    /** The service with the schema's root item stored, with these extended attributes (name, value, ...). */
    public static ServiceFixture withSchema(String... xattributes) {
        ServiceFixture f = new ServiceFixture(Map.of());
        f.createSchema(xattributes);
        return f;
    }

    /**
     * The settings are copied first, so the caller's map is never changed, which matters because
     * withSchema passes the immutable Map.of(); db.url is always set here and wins over any db.url
     * in settings.
     */
    public ServiceFixture(Map<String, Object> settings) {
        Map<String, Object> props = new HashMap<>(settings);
        props.put("db.url", "jdbc:derby:" + database + ";create=true");
        // addFirst puts these properties ahead of every other property source, so the XML's
        // placeholders resolve to the test values.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", props));
        // The definitions must be loaded before refresh; the beans exist only once refresh has
        // run, and both getBean calls below depend on that.
        context.load("classpath:ddl-service.xml");
        context.refresh();
        ddl = context.getBean(DDLService.class);
        // This template uses the service's own DataSource, so test queries see the same database
        // as the operations.
        jdbc = new JdbcTemplate(context.getBean(DataSource.class));
    }

    public String schemaId() {
        return ddl.getSchemaID();
    }

    /** Stores the schema's root item through metadata-add-schema-item-operation. */
    public void createSchema(String... xattributes) {
        // The root item's config is built as XML text, with the schema id as its id and a fixed
        // name and implementation type.
        StringBuilder xml = new StringBuilder("<schema><id>").append(schemaId()).append("</id><name>Test schema</name><implType>IJC_Default_Implementation_v1_DBSchema</implType>");
        // The arguments are read as name/value pairs: ("colour", "red") appends one xattribute
        // element, and an odd count throws ArrayIndexOutOfBoundsException when the last value is
        // read.
        for (int i = 0; i < xattributes.length; i += 2) {
            xml.append("<xattribute><name>").append(xattributes[i]).append("</name><value>")
                    .append(xattributes[i + 1]).append("</value></xattribute>");
        }
        xml.append("</schema>");
        // The item id is the schema id itself, which makes this item the schema's root; it runs
        // alone, as an operation with id root.
        run(op("metadata-add-schema-item-operation", "root", "schemaId", schemaId(), "itemId", schemaId(),
                "genericType", "SCHEMA", "implType", "IJC_Default_Implementation_v1_DBSchema", "config", xml.toString()));
    }

    /** An operation definition: bean name, operation id and property name/value pairs. */
    public static OperationDefinition op(String name, String id, Object... nameValuePairs) {
        MutablePropertyValues pvs = new MutablePropertyValues();
        // As in createSchema, the values alternate name, value: each even position must be a
        // String or the cast throws ClassCastException, and an odd count throws on the missing
        // value.
        for (int i = 0; i < nameValuePairs.length; i += 2) {
            pvs.add((String) nameValuePairs[i], nameValuePairs[i + 1]);
        }
        return new OperationDefinition(name, id, pvs);
    }

    public InvocationDescription run(OperationDefinition... ops) {
        // Every call makes a new feedback object, and all the given operations go to the service
        // as one list, that is, one invocation.
        return ddl.performOperations(Arrays.asList(ops), new DFServerFeedbackImpl());
    }

    public static DFUser user(String name, String... roles) {
        // Each role string becomes one authority, so user("admin") with no roles gives a user with
        // an empty authority list.
        List<GrantedAuthority> auths = new ArrayList<>();
        for (String role : roles) {
            auths.add(new SimpleGrantedAuthority(role));
        }
        return new DFUser(name, auths);
    }

    public ModelInfo model(boolean userCanEditModel, String user, String... roles) {
        // The user is built from the name and roles on each call; userCanEditModel is passed
        // through unchanged.
        return ddl.getModel(user(user, roles), userCanEditModel, new DFServerFeedbackImpl());
    }

    @Override
    public void close() {
        // The context is closed before the drop, so the service has finished with the database
        // when ;drop=true removes it.
        context.close();
        try {
            DriverManager.getConnection("jdbc:derby:" + database + ";drop=true").close();
        } catch (SQLException dropped) {
            // Derby reports a dropped in-memory database with an exception
        }
    }
}
