/*
 * Produces the PropertiesFileMBean specification as a Spring bean by reading a JSON resource from
 * the class path with Jackson. PropertiesMBean later reads the file name, JMX domain and
 * per-property metadata from this object. specificationLocation must be set before getObject runs,
 * and is resolved through the class loader relative to the class path root.
 */
package com.pb.spectrum.platform.server.config.properties;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.pb.spectrum.api.property.PropertiesFileMBean;

import java.io.InputStream;

import org.springframework.beans.factory.SmartFactoryBean;

public class PropertyFileSpecificationFactoryBean implements SmartFactoryBean<PropertiesFileMBean> {
    private String specificationLocation;

    public void setSpecificationLocation(String specificationLocation) {
        this.specificationLocation = specificationLocation;
    }

    @Override
    public PropertiesFileMBean getObject() throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        // Both settings only affect how JSON is written, so they do not change how readValue
        // parses the specification.
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        // Looked up through this class's class loader; every call to getObject parses the resource
        // again into a new object.
        InputStream inputStream = getClass().getClassLoader().getResourceAsStream(specificationLocation);
        return objectMapper.readValue(inputStream, PropertiesFileMBean.class);
    }

    @Override
    public Class<?> getObjectType() {
        // Lets Spring match the produced type before getObject has run.
        return PropertiesFileMBean.class;
    }

    // Made at deploy, so that its MBean comes up when the module starts
    @Override
    public boolean isEagerInit() {
        return true;
    }
}
