/*
 * Exposes one properties file as a JMX dynamic MBean whose attributes are the file's properties
 * and whose operations return, reset and render the file. Reads and writes go through a
 * PropertiesPersister, which also supplies the metadata that marks each property as inherited,
 * enabled, read-only, local or excluded. A property takes its value from a parent MBean when its
 * inherited flag attribute reads Boolean true, so values can resolve up a chain of parents. start
 * must run after the three setters, because it registers the bean with the platform MBean server
 * and the manager and then builds the attribute info. Writes rebuild that info, since flag changes
 * alter which attributes exist and which are writable.
 */
package com.pb.spectrum.platform.server.config.properties;

import com.pb.spectrum.api.property.PropertiesFileMBean;
import com.pb.spectrum.api.property.PropertyMetadata;
import com.pb.spectrum.common.properties.model.PropertyFile;
import com.pb.spectrum.common.properties.model.PropertyFileLine;
import com.pb.spectrum.common.properties.model.PropertyLine;
import com.pb.spectrum.common.properties.parser.PropertyFileWriter;
import com.pb.spectrum.platform.server.config.properties.impl.PropertiesPersisterException;
import com.pb.spectrum.platform.server.config.properties.impl.PropertyNotFoundPersisterException;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesMBean implements DynamicMBean {
    private static final Logger logger = LoggerFactory.getLogger(PropertiesMBean.class);

    /**
     * Names of the public no-argument methods published as operations; addOperations looks them up
     * by reflection, so they must match real method names.
     */
    private static final String RESET_METHOD = "reset";
    private static final String DISPLAY_METHOD = "display";
    private static final String GET_PROPERTIES = "getProperties";

    // Key used in the MBean object name
    private static final String DEFAULT_KEY = "manager";

    /**
     * Source of the values, the parsed file and the metadata; almost every method reads through
     * it, so it must be set before start.
     */
    private PropertiesPersister propertiesPersister;
    private PropertiesMBeanManager propertiesMBeanManager;
    /**
     * Null for a root bean; then an inherited property falls back to this bean's own value in
     * getAttribute and to no value in getProperties.
     */
    private PropertiesMBean parentPropertiesMBean;
    /**
     * Cached description of attributes and operations, rebuilt after every write.
     */
    private MBeanInfo mBeanInfo;

    public void setPropertiesMBeanManager(PropertiesMBeanManager propertiesMBeanManager) {
        this.propertiesMBeanManager = propertiesMBeanManager;
    }

    public void setPropertiesPersister(PropertiesPersister propertiesPersister) {
        this.propertiesPersister = propertiesPersister;
    }

    public void setParentPropertiesMBean(PropertiesMBean parentPropertiesMBean) {
        this.parentPropertiesMBean = parentPropertiesMBean;
    }

    public void start() throws Exception {
        PropertiesFileMBean propertiesFileMBean = propertiesPersister.getPropertiesFileMBean();

        MBeanServer mBeanServer = getMBeanServer();
        mBeanServer.registerMBean(this, new ObjectName(propertiesFileMBean.getDomain(),
                DEFAULT_KEY, propertiesFileMBean.getName()));

        propertiesMBeanManager.register(this);

        // Need to initialize info before anything calls it
        mBeanInfo = buildMBeanInfo();
    }

    /**
     * Undoes start with an ObjectName built the same way, so domain and name must still match what
     * start used or unregistering fails.
     */
    public void stop() throws Exception {
        PropertiesFileMBean propertiesFileMBean = propertiesPersister.getPropertiesFileMBean();
        getMBeanServer().unregisterMBean(new ObjectName(propertiesFileMBean.getDomain(),
                DEFAULT_KEY, propertiesFileMBean.getName()));

        propertiesMBeanManager.unregister(getName());
    }

    public String getName() {
        return propertiesPersister.getPropertiesFileMBean().getName();
    }

    @Override
    public synchronized MBeanInfo getMBeanInfo() {
        try {
            if (mBeanInfo == null) {
                mBeanInfo = buildMBeanInfo();
            }

            return mBeanInfo;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException {
        try {
            // Only the declared operations may be invoked
            if (Arrays.stream(getMBeanInfo().getOperations()).noneMatch(operation -> operation.getName().equals(actionName))) {
                throw new NoSuchMethodException(actionName);
            }
            return MethodUtils.invokeExactMethod(this, actionName, params);
        } catch (Exception e) {
            throw new MBeanException(e);
        }
    }

    @Override
    public synchronized Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
        try {
            PropertyMetadata entry = getPropertyEntries().get(attribute);
            if (entry == null) {
                throw new AttributeNotFoundException(attribute);
            }

            // Use inherited value if so indicated
            if (useInherited(entry) && parentPropertiesMBean != null) {
                // Check the parent version of this
                return parentPropertiesMBean.getAttribute(attribute);
            }

            return propertiesPersister.getProperty(attribute);
        } catch (PropertyNotFoundPersisterException e) {
            throw new AttributeNotFoundException(e.getMessage());
        } catch (PropertiesPersisterException e) {
            throw new MBeanException(e);
        }
    }

    @Override
    public synchronized AttributeList getAttributes(String[] attributes) {
        try {
            List<Attribute> attributeValues = new ArrayList<>();

            for (String attribute : attributes) {
                Object value = getAttribute(attribute);
                attributeValues.add(new Attribute(attribute, value));
            }

            return new AttributeList(attributeValues);
        } catch (MBeanException | AttributeNotFoundException | ReflectionException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public synchronized void setAttribute(Attribute attribute) throws MBeanException {
        try {
            propertiesPersister.setProperty(attribute.getName(), attribute.getValue());
            propertiesPersister.save();

            mBeanInfo = buildMBeanInfo();
        } catch (Exception e) {
            throw new MBeanException(e);
        }
    }

    @Override
    public synchronized AttributeList setAttributes(AttributeList attributes) {
        try {
            for (Attribute attribute : attributes.asList()) {
                setAttribute(attribute);
            }

            mBeanInfo = buildMBeanInfo();

            return attributes;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a copy showing effective values: the persister's file is cloned by serialization so
     * edits here never reach the stored file, and the parent's flattened values are read once
     * before the loop.
     */
    public synchronized PropertyFile getProperties() throws JMException {
        PropertyFile properties = SerializationUtils.clone(propertiesPersister.getPropertyFile());

        Properties parentProperties = parentPropertiesMBean != null ? parentPropertiesMBean.getAllProperties() : new Properties();

        Map<String, PropertyMetadata> entries = getPropertyEntries();

        for (String propertyName : entries.keySet()) {
            try {
                PropertyMetadata propertyMetadata = entries.get(propertyName);
                if (propertyMetadata == null) {
                    throw new IllegalArgumentException("Unable to find metadata for property: " + propertyName);
                }

                boolean included = isIncluded(propertyMetadata);

                if (!included) {
                    // If not included, create the property and comment it out
                    properties.setValue(propertyName, propertyMetadata.getDefaultValue());
                    properties.commentProperty(propertyName);

                    continue;
                }

                boolean useInherited = useInherited(propertyMetadata);

                String propertyValue = null;
                // With no parent the inherited value is null, so the line keeps whatever the
                // cloned file holds.
                if (useInherited) {
                    propertyValue = parentProperties.getProperty(propertyName);
                } else {
                    Object thisValue = getAttribute(propertyName);
                    if (thisValue != null) {
                        propertyValue = thisValue.toString();
                    }
                }

                // A null value leaves the cloned line untouched.
                if (propertyValue != null) {
                    // Excluded properties keep their current value in the file
                    if (propertyMetadata.isExclude()) {
                        continue;
                    }

                    properties.setValue(propertyName, propertyValue);
                }
            } catch (MBeanException | AttributeNotFoundException | ReflectionException e) {
                throw new RuntimeException(e);
            }
        }

        return properties;
    }

    /**
     * Writes each metadata default through setAttribute, so every property is saved and the info
     * rebuilt once per property; an error stops the loop with earlier properties already reset.
     */
    public synchronized void reset() throws MBeanException {
        logger.info("Reset called");

        for (String name : getPropertyEntries().keySet()) {
            PropertyMetadata propertyMetadata = getPropertyEntries().get(name);
            if (propertyMetadata != null) {
                Object value = propertyMetadata.getDefaultValue();

                setAttribute(new Attribute(name, value));
            }
        }
    }

    /**
     * Renders the effective copy from getProperties in file syntax into a string; nothing is
     * written to disk.
     */
    public String display() throws JMException, IOException {
        PropertyFile properties = getProperties();
        StringWriter writer = new StringWriter();
        new PropertyFileWriter().write(writer, properties);

        return writer.toString();
    }

    /**
     * getMethod finds only public methods with no parameters, so each operation must stay public
     * and argument-free or building the info fails.
     */
    private List<MBeanOperationInfo> addOperations() throws NoSuchMethodException {
        List<MBeanOperationInfo> operations = new ArrayList<>();
        operations.add(new MBeanOperationInfo("Return properties", getClass().getMethod(GET_PROPERTIES)));
        operations.add(new MBeanOperationInfo("Reset to default values", getClass().getMethod(RESET_METHOD)));
        operations.add(new MBeanOperationInfo("Display properties", getClass().getMethod(DISPLAY_METHOD)));

        return operations;
    }

    /**
     * Get properties filled in with parent, as needed. Used by children to fetch properties from parents
     * @return all the properties
     * @throws MBeanException exception thrown
     * @throws AttributeNotFoundException exception thrown
     * @throws ReflectionException exception thrown
     */
    private Properties getAllProperties() throws MBeanException, AttributeNotFoundException, ReflectionException {
        Properties properties = new Properties();

        // Recurses to the root first, so a grandchild's inherited value resolves through every
        // ancestor.
        Properties parentProperties = parentPropertiesMBean != null ? parentPropertiesMBean.getAllProperties() : new Properties();

        Map<String, PropertyMetadata> entries = getPropertyEntries();

        // Unlike getProperties this ignores enabled flags and exclusions, so disabled properties
        // still appear; values become strings and null values are left out.
        for (String propertyName : entries.keySet()) {
            PropertyMetadata propertyMetadata = entries.get(propertyName);

            String propertyValue = null;
            if (useInherited(propertyMetadata)) {
                propertyValue = parentProperties.getProperty(propertyName);
            } else {
                Object thisValue = getAttribute(propertyName);
                if (thisValue != null) {
                    propertyValue = thisValue.toString();
                }
            }

            if (propertyValue != null) {
                properties.setProperty(propertyName, propertyValue);
            }
        }

        return properties;
    }

    /**
     * Rebuilt from the metadata on each call; Collectors.toMap throws IllegalStateException if two
     * metadata entries share a name.
     */
    private Map<String, PropertyMetadata> getPropertyEntries() {
        PropertiesFileMBean propertiesFileMBean = propertiesPersister.getPropertiesFileMBean();
        return propertiesFileMBean.getPropertyMetadata().stream().collect(Collectors.toMap(PropertyMetadata::getName, key -> key));
    }

    /**
     * Lists attributes in the order their lines appear in the file, skipping non-property lines,
     * properties without metadata (logged as warnings) and properties whose enabled flag is not
     * Boolean true.
     */
    private MBeanInfo buildMBeanInfo() {
        try {
            PropertiesFileMBean propertiesFileMBean = propertiesPersister.getPropertiesFileMBean();

            String className = getClass().getName();
            String mBeanDescription = "Dynamic properties MBean " + propertiesFileMBean.getName();
            List<MBeanAttributeInfo> attributes = new ArrayList<>();

            Map<String, PropertyMetadata> entries = getPropertyEntries();

            for (PropertyFileLine fileLine : propertiesPersister.getPropertyFile().getLines()) {
                if (!(fileLine instanceof PropertyLine)) {
                    continue;
                }

                String propertyName = ((PropertyLine) fileLine).getName();
                PropertyMetadata propertyMetadata = entries.get(propertyName);
                if (propertyMetadata == null) {
                    logger.warn("Unable to find property in entries: " + propertyName);
                    continue;
                }

                String propertyDescription = propertyMetadata.getDescription();
                boolean useInherited = useInherited(propertyMetadata);
                boolean included = isIncluded(propertyMetadata);

                if (included) {
                    // Inherited values belong to the parent, so they are shown but not writable,
                    // as are read-only and local properties.
                    boolean readOnly = useInherited || propertyMetadata.isReadOnly() || propertyMetadata.isLocal();

                    Class<?> type = propertyMetadata.getType();
                    String description = (useInherited ? "(inherited) " : "") + propertyDescription;

                    // Always readable, writable unless read-only, never an is-getter; the type is
                    // the metadata class name.
                    MBeanAttributeInfo attribute = new MBeanAttributeInfo(propertyName, type.getName(),
                            description, true, !readOnly, false);
                    attributes.add(attribute);
                }
            }

            List<MBeanOperationInfo> operations = addOperations();

            // No constructors or notifications are declared.
            return new MBeanInfo(className, mBeanDescription,
                    attributes.toArray(new MBeanAttributeInfo[0]), null,
                    operations.toArray(new MBeanOperationInfo[0]), null);
        } catch (Exception e) {
            // Wrapped unchecked so getMBeanInfo and the write methods need not declare it.
            throw new RuntimeException(e);
        }
    }

    /**
     * True only when the metadata names a flag property and that attribute reads Boolean true;
     * with no flag the bean's own value is used.
     */
    private boolean useInherited(PropertyMetadata property) throws MBeanException, AttributeNotFoundException, ReflectionException {
        String inheritedProperty = property.getInheritedProperty();
        if (inheritedProperty != null) {
            Object inherited = getAttribute(inheritedProperty);
            return inherited instanceof Boolean && (Boolean) inherited;
        }

        return false;
    }

    /**
     * The opposite default: with no enabled flag the property is included; with a flag, anything
     * but Boolean true, null included, excludes it.
     */
    private boolean isIncluded(PropertyMetadata property) throws MBeanException, AttributeNotFoundException, ReflectionException {
        String enabledProperty = property.getEnabledProperty();
        if (enabledProperty != null) {
            Object enabled = getAttribute(enabledProperty);
            return enabled instanceof Boolean && (Boolean) enabled;
        }

        return true;
    }

    /**
     * Returns the JVM-wide platform server, so start and stop register and unregister on the same
     * server.
     */
    private MBeanServer getMBeanServer() {
        return ManagementFactory.getPlatformMBeanServer();
    }
}
