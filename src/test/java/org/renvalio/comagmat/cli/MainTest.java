/*
 * Checks that the inforex command, run through Main with --source and --target, copies the lines
 * of the source file into the target file.
 */
package org.renvalio.comagmat.cli;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void inforexWritesTheSourceLinesToTheTarget() throws Exception {
        File source = folder.newFile("source.txt");
        // Only a path is given here; the target file does not exist until the command writes it.
        File target = new File(folder.getRoot(), "target.csv");
        Files.write(source.toPath(), List.of("first", "second"));

        Main.main(new String[]{"inforex", "--source=" + source, "--target=" + target});

        assertEquals(List.of("first", "second"), Files.readAllLines(target.toPath()));
    }
}
