/*
 * Command-line entry point: JCommander parses the arguments against the registered commands, and
 * the object of the chosen command is run.
 */
package org.renvalio.comagmat.cli;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;

public class Main {

    /** Runs the command named in the arguments, or prints the usage when there is none. */
    public static void main(String[] args) {
        JCommander commander = JCommander.newBuilder()
                .programName("comagmat")
                .addCommand(new CommandInforex())
                .build();

        String command = null;
        try {
            commander.parse(args);
            command = commander.getParsedCommand();
        } catch (ParameterException e) {
            // After a parse error, command stays null, so the usage text is printed next.
            System.err.println(e.getMessage());
        }

        // Each registered command object must be a Runnable, because the object of the parsed
        // command is cast and run.
        if (command == null) {
            commander.usage();
            return;
        }
        ((Runnable) commander.getCommands().get(command).getObjects().get(0)).run();
    }
}
