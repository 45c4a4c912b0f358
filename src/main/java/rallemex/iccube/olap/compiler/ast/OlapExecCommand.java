package rallemex.iccube.olap.compiler.ast;

import java.util.List;

/**
 * An exec command name with the options it accepts.
 */
public class OlapExecCommand {
    private final String name;
    private final List<String> options;

    public OlapExecCommand(String name, List<String> options) {
        this.name = name;
        this.options = options;
    }

    public String getName() {
        return name;
    }

    public List<String> getOptions() {
        return options;
    }
}
