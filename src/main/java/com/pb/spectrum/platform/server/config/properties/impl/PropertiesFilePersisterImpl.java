/*
 * Keeps an in-memory model of one properties file and writes it back to disk. start builds the
 * model from a template, either a classpath resource or lines generated from the metadata. It then
 * overlays the values found in the file under the container directory and indexes the metadata by
 * name. The setters must run before start, and start before any get, set or save. getProperty
 * turns stored text into typed values through the Spring default property editors this class
 * inherits, choosing the target type from each property's metadata.
 */
package com.pb.spectrum.platform.server.config.properties.impl;

import com.pb.spectrum.api.property.PropertiesFileMBean;
import com.pb.spectrum.api.property.PropertyMetadata;
import com.pb.spectrum.common.properties.model.PropertyFile;
import com.pb.spectrum.common.properties.model.PropertyFileLine;
import com.pb.spectrum.common.properties.model.PropertyLine;
import com.pb.spectrum.common.properties.model.PropertyValue;
import com.pb.spectrum.common.properties.parser.PropertyFileReader;
import com.pb.spectrum.common.properties.parser.PropertyFileWriter;
import com.pb.spectrum.platform.server.config.properties.PropertiesPersister;

import java.beans.PropertyEditor;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.PropertyEditorRegistrySupport;

public class PropertiesFilePersisterImpl extends PropertyEditorRegistrySupport implements PropertiesPersister {
	private static final Logger logger = LoggerFactory.getLogger(PropertiesFilePersisterImpl.class);
	// Class.forName cannot resolve primitive type names, so they are mapped here
	private static Map<String, Class> PRIMITIVE_NAME_TYPE_MAP = new HashMap<String, Class>();
	static {
		PRIMITIVE_NAME_TYPE_MAP.put("boolean", boolean.class);
		PRIMITIVE_NAME_TYPE_MAP.put("byte", byte.class);
		PRIMITIVE_NAME_TYPE_MAP.put("char", char.class);
		PRIMITIVE_NAME_TYPE_MAP.put("short", short.class);
		PRIMITIVE_NAME_TYPE_MAP.put("int", int.class);
		PRIMITIVE_NAME_TYPE_MAP.put("long", long.class);
		PRIMITIVE_NAME_TYPE_MAP.put("float", float.class);
		PRIMITIVE_NAME_TYPE_MAP.put("double", double.class);
	}
	private PropertiesFileMBean propertiesFileMBean;
	private File containerDir;
	/**
	 * Line-level model that preserves the template's layout; setProperty changes it and save
	 * writes it out.
	 */
	private PropertyFile propertyFile;
	/**
	 * Metadata indexed by property name; Collectors.toMap throws IllegalStateException if two
	 * entries share a name.
	 */
	private Map<String, PropertyMetadata> propertyEntries;
	public void setContainerDir(File containerDir) {
		this.containerDir = containerDir;
	}
	public void setPropertiesFileMBean(PropertiesFileMBean propertiesFileMBean) {
		this.propertiesFileMBean = propertiesFileMBean;
	}
	public void start() throws IOException {
		// Activates Spring's default editors; without it getDefaultEditor returns null and every
		// non-String conversion would fail.
		registerDefaultEditors();
		this.propertyFile = loadPropertiesTemplate();
		// Runs after the template is loaded so the file's values overwrite the template defaults.
		populateProperties();
		propertyEntries = this.propertiesFileMBean.getPropertyMetadata().stream()
				.collect(Collectors.toMap(PropertyMetadata::getName, key -> key));
	}
	public PropertiesFileMBean getPropertiesFileMBean() {
		return propertiesFileMBean;
	}
	@Override
	public void setProperty(String key, Object value) throws PropertiesPersisterException {
		try {
			// A non-null value is stored as its toString text, while null comments the property
			// out instead of deleting its line.
			if (value != null) {
				propertyFile.setValue(key, value.toString());
			} else {
				propertyFile.commentProperty(key);
			}
		} catch (Exception e) {
			throw new PropertiesPersisterException(e);
		}
	}
	@Override
	public Object getProperty(String key) {
		PropertyMetadata metadata = getPropertyEntry(key);
		assert metadata != null : "property metadata not found: " + key;

		// An absent value gives null. For example, a type of "int" with stored text "42" converts
		// to Integer 42.
		PropertyValue propertyValue = propertyFile.getValue(key);

		return Optional.ofNullable(propertyValue)
				.map(pv -> convertValue(pv.toString(), metadata.getType().getName())).orElse(null);
	}
	public PropertyFile getPropertyFile() {
		return propertyFile;
	}
	public PropertyMetadata getPropertyEntry(String name) {
		return propertyEntries.get(name);
	}
	private PropertyFile loadPropertiesTemplate() throws IOException {
		// A null template name is treated like an empty one, so the template is generated from
		// metadata.
		String templateFile = Optional.ofNullable(propertiesFileMBean.getTemplateFile()).orElse("");
		if (!templateFile.isEmpty()) {
			// The name is resolved as a classpath resource through the context class loader.
			try (InputStream inputStream = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream(templateFile)) {
				if (inputStream == null) {
					throw new FileNotFoundException("Unable to find properties template: " + templateFile);
				}
				logger.info("Using property file template: " + templateFile);
				PropertyFileReader reader = new PropertyFileReader();
				return reader.read(inputStream);
			}
		}
		
		logger.info("Creating property template from property file metadata");
		// Generates one line per metadata entry, each with an empty value and the flag false.
		List<PropertyFileLine> lines = this.propertiesFileMBean.getPropertyMetadata().stream()
				.map(property -> new PropertyLine(property.getName(), "", false)).collect(Collectors.toList());
		PropertyFile propertyFile = new PropertyFile();
		propertyFile.addLines(lines);
		return propertyFile;
	}
	private void populateProperties() throws IOException {
		String filename = propertiesFileMBean.getPath();
		// The path is relative to containerDir, and a missing file makes start fail.
		File propertiesFile = new File(containerDir, filename);
		if(propertiesFile.exists()) {
			try (InputStream inputStream = new BufferedInputStream(new FileInputStream(propertiesFile))) {
				Properties properties = new Properties();
				// Properties.load reads the stream as ISO-8859-1 and handles escapes and
				// continuation lines.
				properties.load(inputStream);
				// Every key in the file is copied into the model, including keys that have no
				// metadata.
				properties.stringPropertyNames().forEach(key->{
					String value = properties.getProperty(key);
					propertyFile.setValue(key, value);
				});
			}
		}
		else {
			throw new FileNotFoundException("Unable to find properties file: " + propertiesFile);
		}
	}
	public Object convertValue(String value, String type) {
		Class clazz = null;
		try {
			// Primitive names are checked first because Class.forName("int") throws
			// ClassNotFoundException.
			clazz = PRIMITIVE_NAME_TYPE_MAP.get(type);
			if (clazz == null) {
				clazz = Class.forName(type);
			}
		} catch (ClassNotFoundException e) {
			throw new PropertiesPersisterException(e);
		}
		if (clazz.equals(String.class)) {
			return value;
		} else {
			// A type without a default editor falls through to the IllegalArgumentException below.
			PropertyEditor propertyEditor = getDefaultEditor(clazz);
			if (propertyEditor != null) {
				// Malformed text, such as "abc" for int, makes setAsText throw
				// IllegalArgumentException.
				propertyEditor.setAsText(value);
				return propertyEditor.getValue();
			}
		}
		throw new IllegalArgumentException("Unable to convert parameter value: " + value);
	}
	public void save() {
		String filename = propertiesFileMBean.getPath();
		// FileWriter truncates the file, and the whole model, template comments included, is
		// rewritten.
		try(Writer writer = new BufferedWriter(new FileWriter(new File(containerDir, filename)))){
			PropertyFileWriter propertyFileWriter  = new PropertyFileWriter();
			propertyFileWriter.write(writer, propertyFile);
		}
		catch (IOException e) {
			// The IOException is wrapped so save needs no checked exception.
			throw new PropertiesPersisterException(e);
		}
	}
}
