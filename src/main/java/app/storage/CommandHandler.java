package app.storage;

import app.core.Command;

/**
 * Handler of Commands: Command.execute passes itself, the parameter and whether only a check is
 * asked.
 */
public interface CommandHandler {
    /**
     * The handler decides the result. SyncHandler's implementation returns true for every command.
     */
    boolean onCommand(Command command, Object parameter, boolean checkOnly);
}
