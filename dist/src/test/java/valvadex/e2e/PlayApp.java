package valvadex.e2e;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import play.Mode;
import play.api.mvc.Handler;
import play.api.routing.HandlerDef;
import play.core.routing.HandlerInvokerFactory;
import play.core.routing.HandlerInvokerFactory$;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Results;
import play.routing.Router;
import play.server.Server;
import scala.Function0;
import scala.collection.immutable.List$;

/** A Play 2.7 server started from code, its Java actions routed as a compiled routes file routes them. */
public class PlayApp {
	public static Result hello() {
		return Results.ok("hello");
	}

	public static CompletionStage<Result> fail() {
		CompletableFuture<Result> f = new CompletableFuture<Result>();
		f.completeExceptionally(new IllegalStateException("play failed"));
		return f;
	}

	static <T> Handler action(HandlerInvokerFactory<T> f, String method, Function0<T> call) {
		return f.createInvoker(call, new HandlerDef(PlayApp.class.getClassLoader(), "router", PlayApp.class.getName(),
				method, List$.MODULE$.empty(), "GET", "/" + method, "", List$.MODULE$.empty())).call(call);
	}

	public static void main(String[] args) {
		final Map<String, Handler> routes = new HashMap<String, Handler>();
		routes.put("/hello", action(HandlerInvokerFactory$.MODULE$.wrapJava(), "hello", () -> hello()));
		routes.put("/fail", action(HandlerInvokerFactory$.MODULE$.wrapJavaPromise(), "fail", () -> fail()));
		Server.forRouter(Mode.PROD, Integer.parseInt(args[0]), c -> new Router() {
			public List<Router.RouteDocumentation> documentation() {
				return Collections.emptyList();
			}

			public Optional<Handler> route(Http.RequestHeader r) {
				return Optional.ofNullable(routes.get(r.path()));
			}

			public Router withPrefix(String prefix) {
				return this;
			}
		});
	}
}
