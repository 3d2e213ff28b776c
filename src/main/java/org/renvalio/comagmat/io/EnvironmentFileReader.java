/*
 * Builds BeanIO readers over an input stream. Each call loads the "beanio.xml" mapping into a new
 * factory and picks either the fixed-width or the CSV environment stream by name.
 */
package org.renvalio.comagmat.io;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.beanio.BeanReader;
import org.beanio.StreamFactory;

public class EnvironmentFileReader {

    public static BeanReader createFixedFormatReader(InputStream input) throws FileNotFoundException {

        StreamFactory factory = StreamFactory.newInstance();
        factory.loadResource("beanio.xml");

        // The stream is decoded with the platform default charset. The caller closes the returned
        // reader, as DatabaseManager.load does in its finally block.
        return factory.createReader("EnvironmentFixedFormat", new BufferedReader(new InputStreamReader(input)));
    }

    public static BeanReader createCSVFormatReader(InputStream input) throws FileNotFoundException {

        StreamFactory factory = StreamFactory.newInstance();
        factory.loadResource("beanio.xml");

        return factory.createReader("EnvironmentCSVFormat", new BufferedReader(new InputStreamReader(input)));
    }
}
