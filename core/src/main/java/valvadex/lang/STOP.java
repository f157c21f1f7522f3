package valvadex.lang;

/**
 * Thrown to abort a class transform; AgentTransformer then leaves the class as it was.
 */
public class STOP extends RuntimeException {
}
