package ftcore;

/**
 * A response message. StatusCode 0 is success, -1 a transport or parse failure set by the client,
 * any other value a failure reported by the server.
 */
public class FTResponse extends FTMessage {
    /**
     * A null code is kept as a null entry, so getInt("StatusCode") then answers null.
     */
    public void setStatusCode(Integer statusCode) {
        set(statusCode, "StatusCode");
    }
}
