/*
 * Splits a comma-separated command list once, at construction. Each call to run then hands the
 * commands, in list order, to the given Executer.
 */
package de.cm.osm2po.misc;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a comma separated list of commands (jobs) in order.
 */
public class Commander {

    public interface Executer {
        void run(String command);
    }

    private final List<String> commands = new ArrayList<>();
    private final Executer executer;

    public Commander(String commandsCsv, Executer executer) {
        // Commands are trimmed and blank ones dropped, e.g. "a, ,b" becomes [a, b]. Duplicates are
        // kept and run twice.
        for (String command : commandsCsv.split(",")) {
            if (!command.trim().isEmpty()) {
                commands.add(command.trim());
            }
        }
        this.executer = executer;
    }

    public void run() {
        for (String command : commands) {
            executer.run(command);
        }
    }

    @Override
    public String toString() {
        return "jobs " + commands;
    }
}
