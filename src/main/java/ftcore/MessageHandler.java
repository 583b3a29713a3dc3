package ftcore;

/**
 * Marks the object a dispatcher reports to (its callback); the continuations hand responses to
 * ApiRequestHandler directly, so it declares no members.
 */
public interface MessageHandler {
}
