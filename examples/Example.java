/*
 * Runs loading and output end to end. The first argument is the database path, and each later
 * argument is loaded into it by URL. Every stored experiment is then printed and the database is
 * closed. Each .dat argument is read a second time as fixed-format records, and each record is
 * turned into an Environment and printed as a table by one OutputFormatter.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;

import org.beanio.BeanReader;
import org.renvalio.comagmat.io.EnvironmentFileReader;
import org.renvalio.comagmat.io.EnvironmentFixedFormat;
import org.renvalio.comagmat.storage.DatabaseManager;
import org.renvalio.comagmat.storage.OutputFormatter;
import org.renvalio.comagmat.storage.model.Experiment;

/**
 * Imports each file given into the database given and prints the experiments stored, then the
 * "LQ,OL.#Fo(a)" table of each .dat file given.
 *
 * java -cp target/comagmat-1.0-SNAPSHOT.jar examples/Example.java DATABASE FILE...
 */
public class Example {

    public static void main(String[] args) throws Exception {
        DatabaseManager database = new DatabaseManager(args[0]);
        for (int i = 1; i < args.length; i++) {
            database.load(new File(args[i]).toURI().toURL());
        }
        for (Experiment experiment : database.environmentDao().queryForAll()) {
            System.out.println(experiment);
        }
        // The second pass reads the .dat files again from disk, not from the stored rows, so the
        // database is no longer needed.
        database.close();

        // A single formatter serves every file, so its header line is written once for all the
        // records together.
        OutputFormatter formatter = new OutputFormatter("LQ,OL.#Fo(a)");
        PrintWriter out = new PrintWriter(System.out);
        for (int i = 1; i < args.length; i++) {
            // Only .dat files are fixed-format records; any other argument was used for the
            // database load alone.
            if (!args[i].endsWith(".dat")) continue;
            BeanReader reader = EnvironmentFileReader.createFixedFormatReader(new FileInputStream(args[i]));
            EnvironmentFixedFormat record;
            while ((record = (EnvironmentFixedFormat) reader.read()) != null) {
                formatter.format(record.asEnvironment());
                formatter.output(out);
            }
            reader.close();
        }
    }
}
