/*
 * Returns no command; only the attributes read during parsing are used.
 */
package gr.dorbeno.sfa.commands.parsers;

import gr.dorbeno.sfa.commands.appcommands.AppCommand;

public class DefaultCommandParser extends CommandParser {
    @Override
    public AppCommand createCommand() {
        return null;
    }
}
