/*
 * Tests PropertiesFilePersisterImpl in a temporary container directory, with the specification
 * loaded from test-spec.json. One test covers typed reads and saving changes back to the file. The
 * other covers the error given when the property file or its template is missing.
 */
package com.pb.spectrum.platform.server.config.properties.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.api.property.PropertiesFileMBean;
import com.pb.spectrum.platform.server.config.properties.PropertyFileSpecificationFactoryBean;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertiesFilePersisterImplTest {
    @TempDir
    File dir;

    /**
     * The container directory and specification are set before start, and each test calls this
     * only after writing any file it needs.
     */
    private PropertiesFilePersisterImpl start(PropertiesFileMBean spec) throws Exception {
        PropertiesFilePersisterImpl persister = new PropertiesFilePersisterImpl();
        persister.setContainerDir(dir);
        persister.setPropertiesFileMBean(spec);
        persister.start();
        return persister;
    }

    private static PropertiesFileMBean spec() throws Exception {
        PropertyFileSpecificationFactoryBean factoryBean = new PropertyFileSpecificationFactoryBean();
        factoryBean.setSpecificationLocation("test-spec.json");
        return factoryBean.getObject();
    }

    @Test
    void readsTypedValuesAndSavesChanges() throws Exception {
        Path file = dir.toPath().resolve("test.properties");
        // Each doubled backslash in the file text is one escaped backslash, so the value loads as
        // C:\keys\k.jks.
        Files.writeString(file, "server.port=9090\nsecure=true\nkeystore=C:\\\\keys\\\\k.jks\n");
        PropertiesFilePersisterImpl persister = start(spec());

        // assertEquals boxes 9090, so the assertion passes only if the persister returns an
        // Integer; the next line likewise needs a Boolean.
        assertEquals(9090, persister.getProperty("server.port"));
        assertEquals(true, persister.getProperty("secure"));
        assertEquals("C:\\keys\\k.jks", persister.getProperty("keystore"));
        // The file written above has no version line, yet "1.0" is expected.
        assertEquals("1.0", persister.getProperty("version"));

        persister.setProperty("server.port", 7070);
        // Setting null does not remove the line. After the save, the line is commented out and
        // still holds the old value.
        persister.setProperty("keystore", null);
        persister.save();

        assertNull(persister.getProperty("keystore"));
        Properties saved = new Properties();
        try (FileReader reader = new FileReader(file.toFile())) {
            saved.load(reader);
        }
        assertEquals("7070", saved.getProperty("server.port"));
        assertNull(saved.getProperty("keystore"));
        // The saved text has a "# Security" line that the file written above did not have, and it
        // keeps the old keystore value on a "#" line.
        assertTrue(Files.readString(file).contains("# Security\nsecure=true\n#keystore=C:\\\\keys\\\\k.jks\n"));
    }

    @Test
    void failsNamingTheMissingFile() throws Exception {
        PropertiesFileMBean spec = spec();
        // No test.properties exists in this test, so start fails with a message naming it.
        assertTrue(assertThrows(FileNotFoundException.class, () -> start(spec)).getMessage().contains("test.properties"));

        // Once a template is named that does not exist either, the message names the template
        // instead.
        spec.setTemplateFile("missing-template.properties");
        assertTrue(assertThrows(FileNotFoundException.class, () -> start(spec)).getMessage().contains("missing-template.properties"));
    }
}
