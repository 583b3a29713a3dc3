package app.core;

import android.content.pm.PackageManager;

import app.json.JsonSerializer;
import app.storage.CommandHandler;

import com.alsator.template.PermissionResultListener;

import ftcore.FTMessage;

import java.util.List;

/**
 * One class serving several roles; kind records which constructor built it, and the meaning of
 * the fields depends on it:
 * kind 0: a UI action, Command(handler, target): execute reaches the handler's onCommand.
 * kind 1: a permission request, Command(permissions, handler, requestCode): target is the list of
 * missing permissions; each answer to requestCode is dropped from it and passed to the handler.
 * kind 16: the system model ContainerHelper fills: typeDefs (TypeDef[]) and properties
 * (PropertyDef[]).
 * kind 26: the request dispatcher: serializer (JsonSerializer), callback (MessageHandler), parse
 * and copy.
 */
public final class Command implements PermissionResultListener {
    /**
     * Set once by the constructor; handlePermissionResult checks it, so only a kind 1 command
     * reacts to permission answers.
     */
    public final int kind;
    public final boolean flag;
    /** kind 0: the handler asked by execute; null once disposed. */
    public CommandHandler handler;
    /** kind 0: the container (or other object) this command acts on. */
    public final Object target;
    /** kind 1: the request code the answers must carry. */
    public int requestCode;
    /** kind 16: TypeDef[] of the system file. */
    public Object typeDefs;
    /** kind 16: PropertyDef[] of the system file. */
    public Object properties;
    /** kind 26: the JsonSerializer that reads and writes messages. */
    public Object serializer;
    /** kind 26: the MessageHandler told about responses. */
    public Object callback;

    public Command(CommandHandler handler, Object target) {
        this.kind = 0;
        this.flag = false;
        this.handler = handler;
        this.target = target;
    }

    public Command(List<String> permissions, CommandHandler handler, int requestCode) {
        this.kind = 1;
        this.flag = false;
        this.handler = handler;
        this.target = permissions;
        this.requestCode = requestCode;
    }

    /**
     * This constructor sets no handler, so execute on a command built here always answers false.
     * Kinds other than 16 leave typeDefs and properties null.
     */
    public Command(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
        this.target = null;
        if (kind == 16) {
            // Both arrays are read right after construction, so they start empty.
            this.typeDefs = new app.project.TypeDef[0];
            this.properties = new app.project.PropertyDef[0];
        }
    }

    /**
     * Asks the handler to run this command with parameter; with checkOnly true it only answers
     * whether it could. A disposed command answers false.
     */
    public final boolean execute(Object parameter, boolean checkOnly) {
        // Read once into a local, so a dispose between the null check and the call cannot turn the
        // call into a null dereference.
        CommandHandler observer = this.handler;
        if (observer == null) {
            return false;
        }
        return observer.onCommand(this, parameter, checkOnly);
    }

    /**
     * Detaches the handler, so the command no longer runs.
     */
    public final void dispose() {
        this.handler = null;
    }

    /**
     * kind 1: the answered permission leaves the list, and the handler runs with whether it was
     * granted.
     */
    @Override
    public final void handlePermissionResult(int requestCode, int grantResult, String permission) {
        if (kind != 1 || requestCode != this.requestCode) {
            return;
        }
        // Answers for permissions not in the list (such as coarse location asked along with
        // fine) are ignored.
        if (!((List) target).remove(permission)) {
            return;
        }
        // The parameter is a Boolean, true only for PERMISSION_GRANTED.
        execute(grantResult == PackageManager.PERMISSION_GRANTED, false);
    }

    /**
     * kind 26: reads a server answer into its typed message, or null when it is not one.
     */
    public final FTMessage parse(String json) {
        // Malformed text, a JSON array, a number or a string all give null here.
        Object value = ((JsonSerializer) serializer).deserialize(json, FTMessage.class);
        return value instanceof FTMessage ? (FTMessage) value : null;
    }

    /**
     * A deep copy of message (through its JSON form), so it can be written without touching the
     * original.
     */
    public static FTMessage copy(FTMessage message) {
        JsonSerializer serializer = new JsonSerializer();
        // Every number in the copy is a Double, so an Integer property 3 comes back as 3.0. A
        // message name missing from the serializer's table comes back as an FTResponse.
        return (FTMessage) serializer.deserialize(serializer.serialize(message), FTMessage.class);
    }
}
