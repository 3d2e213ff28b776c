/*
 * Copies the source file to the target file line by line, writing each line back out with the
 * platform line separator. JCommander fills both required fields before run is called.
 */
package org.renvalio.comagmat.cli;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * With separators set to "=", options are written as --source=path rather than as two separate
 * arguments.
 */
@Parameters(commandNames = "inforex", separators = "=", commandDescription = "convert inforex data files into csv")
public class CommandInforex implements Runnable {

    @Parameter(
            names = "--source",
            description = "uri for source inforex experiment dataset",
            required = true
    )
    public String source;

    @Parameter(
            names = "--target",
            description = "uri for target file",
            required = true
    )
    public String target;

    public void run() {
        // An I/O failure is rethrown unchecked, so the command fails.
        try (BufferedReader br = new BufferedReader(new FileReader(source));
             BufferedWriter bw = new BufferedWriter(new FileWriter(target))) {
            String line;
            // readLine drops the line terminator, so newLine puts one back after every line,
            // including the last one.
            while ((line = br.readLine()) != null) {
                bw.write(line);
                bw.newLine();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

    }
}
