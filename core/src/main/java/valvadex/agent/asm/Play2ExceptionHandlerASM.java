package valvadex.agent.asm;

/**
 * Records the Throwable handed to the Play 2 default error handlers (Java and Scala API),
 * onServerError(request, throwable), as the transaction's error.
 */
public class Play2ExceptionHandlerASM extends SpringExceptionHandlerASM {

	public Play2ExceptionHandlerASM() {
		super("play.http.DefaultHttpErrorHandler.onServerError,play.api.http.DefaultHttpErrorHandler.onServerError");
	}
}
