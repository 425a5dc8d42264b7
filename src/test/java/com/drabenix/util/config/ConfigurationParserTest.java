/*
 * Unmarshals a settings document with Castor into roots, then writes each root back to XML and
 * runs ConfigurationParser over that text, as the application does. Each parsed instance is
 * recorded as its composite id, root.configurable.instance, followed by its properties. A second
 * test expects an instance element without an id to fail as soon as the parser is constructed.
 */
package com.drabenix.util.config;

import static org.junit.Assert.assertEquals;

import com.drabenix.util.config.dataobject.ConfigurationSettings;
import com.drabenix.util.config.dataobject.Root;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.exolab.castor.xml.Unmarshaller;
import org.junit.Test;
import org.xml.sax.InputSource;

public class ConfigurationParserTest
{
    private static final String SETTINGS = "<configuration-settings>"
        + "<root id='logmanager'><configurable id='loggers'>"
        + "<instance id='auditlog'><property name='level' value='info'/><property name='file' value='a.log'/></instance>"
        + "<instance id='tracelog'/></configurable></root>"
        + "<root id='server'><configurable id='network'><instance id='main'><property name='port' value='7000'/>"
        + "</instance></configurable></root></configuration-settings>";

    /** Each root of the unmarshalled settings is marshalled and parsed, as loadConfigurations does. */
    @Test
    public void readsEachInstanceOfEachRoot() throws Exception
    {
        // Castor builds one Root per root element of the document, in document order.
        ConfigurationSettings settings = (ConfigurationSettings)Unmarshaller.unmarshal(
            ConfigurationSettings.class, new InputSource(new StringReader(SETTINGS)));
        List<String> found = new ArrayList<String>();
        for (Root root : settings.getRoot())
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The root's XML goes into bos, whose bytes become the parser's input.
            root.marshal(new PrintWriter(bos));
            List properties = new ConfigurationParser(
                new InputSource(new ByteArrayInputStream(bos.toByteArray()))).getListOfConfigurationProperties();
            for (Object each : properties)
            {
                ConfigurationProperties p = (ConfigurationProperties)each;
                // The TreeMap copy sorts properties by name, so file prints before level whatever
                // order the parser keeps. An instance with no properties prints as {}.
                found.add(p.getCompositeId() + new java.util.TreeMap<Object, Object>(p));
            }
        }
        // The order follows the document: both instances of logmanager, then the one of server.
        assertEquals("[logmanager.loggers.auditlog{file=a.log, level=info}, logmanager.loggers.tracelog{},"
            + " server.network.main{port=7000}]", found.toString());
    }

    @Test(expected = ConfigurationParserException.class)
    public void refusesAnInstanceWithoutId() throws ConfigurationParserException
    {
        // Construction alone must throw, so no getter is called.
        new ConfigurationParser(new InputSource(new StringReader(
            "<root id='a'><configurable id='b'><instance/></configurable></root>")));
    }
}
