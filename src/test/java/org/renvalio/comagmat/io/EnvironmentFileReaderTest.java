/*
 * Reads two comma-separated records through the CSV reader. Checks that asEnvironment maps the
 * first five fields to the conditions and the next thirteen to the melt in MoleculeManager order.
 * Also checks that the reader returns null after the last record.
 */
package org.renvalio.comagmat.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.beanio.BeanReader;
import org.junit.Test;
import org.renvalio.comagmat.chemistry.Environment;

public class EnvironmentFileReaderTest {

    @Test
    public void readsCommaSeparatedRecords() throws Exception {
        // Each record has five condition fields, then thirteen melt values: SiO2 first (50.1), FeO
        // fifth (7.8 in the second record) and H2O last (0.5).
        String text = "B-1,Smith 2020,1200,1.0,-8.2,50.1,1.2,14.8,1.5,8.9,0.2,8.1,11.3,2.4,0.4,0.2,0.05,0.5\n"
                + "B-2,Smith 2020,1150,2.0,-9.0,52.3,1.0,15.2,1.2,7.8,0.2,6.5,10.1,2.9,0.6,0.2,0.03,1.2\n";
        BeanReader reader = EnvironmentFileReader.createCSVFormatReader(new ByteArrayInputStream(text.getBytes()));

        Environment first = ((EnvironmentFixedFormat) reader.read()).asEnvironment();
        assertEquals("B-1", first.getSample());
        assertEquals(1200, first.getTemperatureC(), 0);
        assertEquals(50.1, first.getMelt().WT("SiO2"), 0);
        assertEquals(0.5, first.getMelt().WT("H2O"), 0);
        Environment second = ((EnvironmentFixedFormat) reader.read()).asEnvironment();
        assertEquals(-9.0, second.logfO2(), 0);
        assertEquals(7.8, second.getMelt().WT("FeO"), 0);
        // read() gives null once both records have been read.
        assertNull(reader.read());
        reader.close();
    }
}
