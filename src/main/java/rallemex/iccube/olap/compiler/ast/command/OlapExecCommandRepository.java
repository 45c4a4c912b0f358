/*
 * Holds a fixed, static list of EXEC command names with their allowed options, built once when the
 * class is loaded. The lookups copy the data into new lists, so callers can change the results
 * without touching the stored commands. Names come back in insertion order.
 */
package rallemex.iccube.olap.compiler.ast.command;

import rallemex.iccube.olap.compiler.ast.OlapExecCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class OlapExecCommandRepository {

    private static final List<OlapExecCommand> commands;

    static {
        commands = new ArrayList<>();

        commands.add(new OlapExecCommand("result_cache", Collections.singletonList("clear")));
        commands.add(new OlapExecCommand("cancel_all_requests", Collections.singletonList("exclude_load")));
    }

    public static List<String> getCommandNames() {
        final List<String> names = new ArrayList<>();
        for (final OlapExecCommand command : commands) {
            names.add(command.getName());
        }

        return names;
    }

    /**
     * The name is matched ignoring case and the search stops at the first match. An unknown name
     * gives an empty list, not null.
     */
    public static List<String> getCommandOptions(final String commandName) {
        final List<String> options = new ArrayList<>();
        for (final OlapExecCommand command : commands) {
            if (command.getName().equalsIgnoreCase(commandName)) {
                options.addAll(command.getOptions());
                break;
            }
        }

        return options;
    }

}
