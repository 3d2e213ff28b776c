/*
 * Exercises DatabaseManager.load on CSV, xlsx and fixed-format input, each test with a fresh
 * database file in its own temporary folder. Stored experiments are read back through the
 * experiment DAO, and the values of each phase through raw SQL on the composition table. @Before
 * opens the database and @After closes it for each test.
 */
package org.renvalio.comagmat.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvalio.comagmat.storage.model.Experiment;

public class DatabaseManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DatabaseManager database;

    @Before
    public void open() throws Exception {
        database = new DatabaseManager(new File(folder.getRoot(), "test.db").getPath());
    }

    @After
    public void close() throws Exception {
        database.close();
    }

    /**
     * Writes the lines to a new file in the temporary folder and returns its URL, which is the
     * form that load takes.
     */
    private URL file(String name, String... lines) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), List.of(lines));
        return file.toURI().toURL();
    }

    /**
     * Reads the given columns of one phase's row with SQL, since the _wt and _sd columns are not
     * fields of Composition. Values come back as strings, or null for NULL.
     */
    private String[] values(Experiment experiment, String phase, String columns) throws Exception {
        return database.compositionDao().queryRaw(
                "SELECT " + columns + " FROM `composition` WHERE experiment_id = ? AND phase = ?",
                experiment.id, phase).getFirstResult();
    }

    @Test
    public void importsCsvRowsAndDropsDuplicateEmptyAndUnknownBufferRows() throws Exception {
        // Only the first row is expected to be stored. The second repeats reference Lab and sample
        // A, the third is blank, and the fourth names buffer XYZ, which Experiment has no
        // coefficients for. Note is not a known column.
        database.load(file("runs.csv",
                "Reference,Sample,\"T,C\",\"P,kb\",Buffer,LQ.SiO2(wt%),LQ.SiO2(sd),OL.MgO(wt%),Note",
                "Lab,A,1200,1,QFM+1,\"50,5\",0.2,45,x",
                "Lab,A,1100,1,,51,0.1,,",
                ",,,,,,,,",
                "Lab,C,1200,1,XYZ,50,0.1,,"));

        List<Experiment> experiments = database.environmentDao().queryForAll();
        assertEquals(1, experiments.size());
        Experiment experiment = experiments.get(0);
        assertEquals("A", experiment.getSample());
        assertEquals(1200, experiment.temperature, 0);
        // QFM at 1473.15 K and 1000 bar, plus 1
        assertEquals(-25096.3 / 1473.15 + 8.735 + 0.110 * 999 / 1473.15 + 1, experiment.logfO2, 1e-9);
        // LQ comes from the two SiO2 columns and OL from MgO; each phase is added on its first
        // column that has a value.
        assertEquals(2, experiment.phases.size());
        // The quoted "50,5" is read with its decimal comma as 50.5.
        assertArrayEquals(new String[]{"50.5", "0.2"}, values(experiment, "LQ", "SiO2_wt, SiO2_sd"));
        // OL got only MgO, so its SiO2_wt column stays NULL.
        assertArrayEquals(new String[]{"45.0", null}, values(experiment, "OL", "MgO_wt, SiO2_wt"));
    }

    @Test
    public void importsSpreadsheetRowsWithTheSheetNameAsReference() throws Exception {
        File file = folder.newFile("runs.xlsx");
        try (Workbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            // The sheet name becomes the reference of every row on this sheet.
            Sheet sheet = workbook.createSheet("Run 5");
            Row header = sheet.createRow(0);
            header.createCell(0).setCellValue("Sample");
            header.createCell(1).setCellValue("T,C");
            header.createCell(2).setCellValue("LQ.SiO2(wt%)");
            Row row = sheet.createRow(1);
            row.createCell(0).setCellValue("S1");
            row.createCell(1).setCellValue(1250);
            row.createCell(2).setCellValue(48.25);
            // Row 2 holds only a space, which trims to blank, so the row counts as empty.
            sheet.createRow(2).createCell(0).setCellValue(" ");
            // Row 3 has a temperature but no sample; it is still stored, with the sample "#Run
            // 5-3" built from the sheet name and row index 3.
            sheet.createRow(3).createCell(1).setCellValue(1100);
            workbook.write(out);
        }

        database.load(file.toURI().toURL());

        // Ordered by descending temperature, so the 1250 row (S1) comes before the 1100 row.
        List<Experiment> experiments = database.environmentDao().queryBuilder().orderBy("temperature", false).query();
        assertEquals(2, experiments.size());
        assertEquals("Run 5", experiments.get(0).getReference());
        assertEquals("S1", experiments.get(0).getSample());
        assertArrayEquals(new String[]{"48.25"}, values(experiments.get(0), "LQ", "SiO2_wt"));
        assertEquals("#Run 5-3", experiments.get(1).getSample());
    }

    @Test
    public void importsFixedFormatRecords() throws Exception {
        // A relative path, resolved against the working directory, so this test runs from the
        // project root.
        database.load(new File("examples/sample.dat").toURI().toURL());

        // Sorted by sample in ascending order, so B-2 is the second experiment.
        List<Experiment> experiments = database.environmentDao().queryBuilder().orderBy("sample", true).query();
        assertEquals(2, experiments.size());
        Experiment experiment = experiments.get(1);
        assertEquals("B-2", experiment.getSample());
        assertEquals("Smith 2020", experiment.getReference());
        assertEquals(1150, experiment.temperature, 0);
        assertEquals(2, experiment.pressure, 0);
        // The record has no buffer, so logfO2 is stored exactly as read.
        assertEquals(-9, experiment.logfO2, 0);
        // SiO2 and H2O are the first and last of the thirteen melt values of record B-2.
        assertArrayEquals(new String[]{"52.3", "1.2"}, values(experiment, "LQ", "SiO2_wt, H2O_wt"));
    }

    /**
     * The test passes only if the final load throws; the count checks run before that load.
     */
    @Test(expected = InvalidFormatException.class)
    public void clearEmptiesBothTablesAndAnUnknownExtensionIsRefused() throws Exception {
        database.load(new File("examples/sample.dat").toURI().toURL());
        // clear() has to empty the composition table as well as the experiment table.
        database.clear();
        assertEquals(0, database.environmentDao().countOf());
        assertEquals(0, database.compositionDao().countOf());

        // A .json extension has no reader, so load refuses the file.
        database.load(file("runs.json", "{}"));
    }
}
