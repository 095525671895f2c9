package com.pb.spectrum.platform.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.common.properties.model.PropertyFile;
import com.pb.spectrum.platform.server.config.properties.PropertiesMBean;
import com.pb.spectrum.platform.server.config.properties.PropertiesMBeanManager;

import java.io.FileReader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanFeatureInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

class ServerMainTest {
    private final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();

    @TempDir
    Path dir;
    private ConfigurableApplicationContext server;
    private ObjectName name;

    @BeforeEach
    void startServer() throws Exception {
        // Each value differs from its default, so reset can be seen. The doubled backslashes load
        // as C:\keys\k.jks.
        Files.writeString(dir.resolve("test.properties"),
                "server.port=9090\nsecure=false\nkeystore=C:\\\\keys\\\\k.jks\nversion=2.0\ndata.dir=/var/data\n");
        // Set before the server starts. The modules read their properties files from this
        // directory.
        System.setProperty("g1.server.modules.dir", dir.toString());
        server = new ClassPathXmlApplicationContext(ServerMain.SERVER_CONTEXT);
        name = new ObjectName("com.pb.spectrum.test:manager=test");
    }

    @AfterEach
    void stopServer() throws Exception {
        // Closing a module leaves its MBeans registered
        for (String mBeanName : List.of("child", "test")) {
            // Null for a module not deployed in this test.
            PropertiesMBean mBean = server.getBean(PropertiesMBeanManager.class).getPropertiesMBean(mBeanName);
            if (mBean != null) {
                // The platform MBean server outlives each test, and the next test registers under
                // the same name.
                mBean.stop();
            }
        }
        server.close();
    }

    /**
     * Re-reads the file from disk, so the assertions see what was written there.
     */
    private Properties saved() throws Exception {
        Properties properties = new Properties();
        try (FileReader reader = new FileReader(dir.resolve("test.properties").toFile())) {
            properties.load(reader);
        }
        return properties;
    }

    /**
     * Attribute name to writability. Properties left out of the MBean info are missing from the
     * map.
     */
    private Map<String, Boolean> writableAttributes(ObjectName mBeanName) throws Exception {
        return Arrays.stream(mBeanServer.getMBeanInfo(mBeanName).getAttributes())
                .collect(Collectors.toMap(MBeanAttributeInfo::getName, MBeanAttributeInfo::isWritable));
    }

    @Test
    void readsTypedAttributes() throws Exception {
        ServerMain.deploy(server, "test-module.xml");

        // Typed values: an Integer and a Boolean, not strings.
        assertEquals(9090, mBeanServer.getAttribute(name, "server.port"));
        assertEquals(false, mBeanServer.getAttribute(name, "secure"));
        AttributeList attributes = mBeanServer.getAttributes(name, new String[] {"keystore", "version"});
        // Backslashes are unescaped, and version stays text.
        assertEquals(List.of("C:\\keys\\k.jks", "2.0"), attributes.asList().stream().map(Attribute::getValue).toList());
        assertThrows(AttributeNotFoundException.class, () -> mBeanServer.getAttribute(name, "missing"));
    }

    @Test
    void setsAttributesIntoTheFile() throws Exception {
        ServerMain.deploy(server, "test-module.xml");

        mBeanServer.setAttribute(name, new Attribute("secure", true));
        // The bulk setter takes the same typed values.
        mBeanServer.setAttributes(name, new AttributeList(List.of(new Attribute("server.port", 7070))));

        assertEquals(7070, mBeanServer.getAttribute(name, "server.port"));
        // Already written to the file, with no separate save call.
        assertEquals("7070", saved().getProperty("server.port"));
        assertEquals("true", saved().getProperty("secure"));
        // Enabled by secure
        assertTrue(writableAttributes(name).get("keystore"));
    }

    @Test
    void resetsEveryPropertyToItsDefault() throws Exception {
        ServerMain.deploy(server, "test-module.xml");

        // A no-argument operation, so the signature and parameters are null.
        mBeanServer.invoke(name, "reset", null, null);

        assertEquals(8080, mBeanServer.getAttribute(name, "server.port"));
        Properties saved = saved();
        // Every property, whatever its flags, is written back as its default.
        assertEquals(List.of("8080", "false", "keystore.jks", "1.0", "data"), Arrays.stream(
                new String[] {"server.port", "secure", "keystore", "version", "data.dir"}).map(saved::getProperty).toList());
    }

    @Test
    void displaysTheFileWithDisabledPropertiesCommentedOut() throws Exception {
        ServerMain.deploy(server, "test-module.xml");

        String text = (String) mBeanServer.invoke(name, "display", null, null);
        // keystore is commented out because secure is false, and it shows its default rather than
        // the file's value. The template's comments and order are kept.
        assertEquals(List.of("# Test server", "server.port=9090", "", "# Security", "secure=false",
                "#keystore=keystore.jks", "version=2.0", "data.dir=/var/data"), text.lines().toList());

        PropertyFile properties = (PropertyFile) mBeanServer.invoke(name, "getProperties", null, null);
        assertEquals("9090", properties.getValue("server.port").toString());
        // A commented-out line gives null.
        assertNull(properties.getValue("keystore"));
        // Neither touches the file's own values
        assertEquals("C:\\keys\\k.jks", mBeanServer.getAttribute(name, "keystore"));
    }

    @Test
    void mBeanInfoLeavesOutDisabledAndProtectsReadOnlyAndLocalProperties() throws Exception {
        ServerMain.deploy(server, "test-module.xml");

        // keystore is absent because it is disabled. version and data.dir are listed but cannot be
        // set.
        assertEquals(Map.of("server.port", true, "secure", true, "version", false, "data.dir", false), writableAttributes(name));
        MBeanInfo info = mBeanServer.getMBeanInfo(name);
        assertEquals(Set.of("getProperties", "reset", "display"),
                Arrays.stream(info.getOperations()).map(MBeanFeatureInfo::getName).collect(Collectors.toSet()));
        // Only those run
        assertThrows(MBeanException.class, () -> mBeanServer.invoke(name, "stop", null, null));
        // A refused operation leaves the MBean registered.
        assertTrue(mBeanServer.isRegistered(name));
    }

    @Test
    void moduleWithoutItsPropertiesFileFailsToDeploy() throws Exception {
        Files.delete(dir.resolve("test.properties"));

        BeanCreationException e = assertThrows(BeanCreationException.class, () -> ServerMain.deploy(server, "test-module.xml"));
        // The failure names the missing file.
        assertTrue(e.getMostSpecificCause().getMessage().contains("test.properties"));
    }

    @Test
    void childInheritsItsParentsValueWhileItsFlagIsTrue() throws Exception {
        // The flag is set to inherit, while the child still has its own port of 7070.
        Files.writeString(dir.resolve("child.properties"), "inherit.port=true\nserver.port=7070\n");
        ServerMain.deploy(server, "test-module.xml");
        ServerMain.deploy(server, "test-child-module.xml");
        ObjectName child = new ObjectName("com.pb.spectrum.test:manager=child");

        // While the flag is true, the parent's value wins over the child's 7070.
        assertEquals(9090, mBeanServer.getAttribute(child, "server.port"));
        assertTrue(((String) mBeanServer.invoke(child, "display", null, null)).lines().toList().contains("server.port=9090"));
        // An inherited value cannot be set.
        assertFalse(writableAttributes(child).get("server.port"));

        mBeanServer.setAttribute(child, new Attribute("inherit.port", false));
        assertEquals(7070, mBeanServer.getAttribute(child, "server.port"));
        assertTrue(writableAttributes(child).get("server.port"));
        // null counts as not inheriting, so the child's own value stays.
        mBeanServer.setAttribute(child, new Attribute("inherit.port", null));
        assertEquals(7070, mBeanServer.getAttribute(child, "server.port"));
    }
}
