/*
 * Starts a Play 2.4 server on the port in args[0]. Its router accepts every request and turns the
 * path into a public static method of this class, found by reflection and run as a Page
 * JavaAction. Paths with no such method go to the router's default handler. The ws action calls
 * /hello of the same server through a WS client with its own X-User header.
 */
package play24;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import play.api.Play;
import play.api.mvc.BodyParser;
import play.api.mvc.RequestHeader;
import play.api.routing.Router$;
import play.core.j.JavaAction;
import play.core.j.JavaActionAnnotations;
import play.core.j.JavaHandlerComponents;
import play.http.DefaultHttpRequestHandler;
import play.libs.F;
import play.libs.ws.WS;
import play.libs.ws.WSClient;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Results;
import play.server.Server;
import scala.Function1;
import scala.runtime.AbstractPartialFunction;

/**
 * A Play 2.4 Java application started from code: the path /x runs the method x below as a Java
 * action, the way the invokers of a compiled routes file do.
 */
public class Play24App {
	static WSClient ws;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		// Bound to this port, so the relative /hello url in ws reaches this server.
		ws = WS.newClient(port);
		Server.forRouter(Router$.MODULE$.from(new AbstractPartialFunction() {
			public boolean isDefinedAt(Object r) {
				return true;
			}

			public Object applyOrElse(Object r, Function1 d) {
				try {
					// The path without its leading slash is the method name: /hello calls hello(),
					// and getMethod finds only public no-argument methods.
					return new Page(Play24App.class.getMethod(((RequestHeader) r).path().substring(1)));
				} catch (NoSuchMethodException e) {
					// d is the fallback handler the router passes for paths with no matching
					// method.
					return d.apply(r);
				}
			}
		}), port);
		System.out.println("play listening");
	}

	public static Result hello() {
		return Results.ok("hello " + Http.Context.current().request().getHeader("X-User"));
	}

	public static Result busy() {
		return Results.ok("not rejected");
	}

	public static Result boom() {
		throw new IllegalStateException("boom in play");
	}

	public static F.Promise<Result> ws() {
		// Sends X-User bob, so the answer is "ws hello bob"; the promise completes once the WS
		// answer arrives.
		return ws.url("/hello").setHeader("X-User", "bob").get().map(r -> Results.ok("ws " + r.getBody()));
	}

	static class Page extends JavaAction {
		private final Method method;

		Page(Method method) {
			super(new JavaHandlerComponents(Play.current().injector(), new DefaultHttpRequestHandler()));
			this.method = method;
		}

		public F.Promise<Result> invocation() {
			try {
				Object r = method.invoke(null);
				// A method returns either a Result, wrapped in a completed promise, or a promise,
				// as ws does.
				return r instanceof Result ? F.Promise.pure((Result) r) : (F.Promise<Result>) r;
			} catch (InvocationTargetException e) {
				// Rethrows the action's own exception, so boom reaches Play as its
				// IllegalStateException.
				throw (RuntimeException) e.getCause();
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}

		public JavaActionAnnotations annotations() {
			// Annotations are read from the invoked method, and parser takes the body parser from
			// them.
			return new JavaActionAnnotations(Play24App.class, method);
		}

		public BodyParser<Http.RequestBody> parser() {
			return annotations().parser();
		}
	}
}
