/*
 * Runs a Play server that maps fixed request paths to static actions, so that tests can drive
 * RabbitMQ sends and receives over HTTP. main wraps each action with action(), which builds a Play
 * handler from a zero-argument call and a HandlerDef naming the method and a GET path. The
 * anonymous Router returns the handler stored for the exact request path. send, recv and poll
 * share one RabbitTemplate and one queue. The synchronized rabbit() creates both on the first
 * call.
 */
package valvadex.e2e;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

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

/**
 * A Play 2.7 server started from code, its Java actions routed as a compiled routes file routes them;
 * /send puts a message on a queue of the RabbitMQ broker on localhost, /recv waits for one, /poll
 * takes one without waiting.
 */
public class PlayApp {
	/**
	 * Built by the first call of rabbit() and then reused by send, recv and poll; null until then.
	 */
	static RabbitTemplate rabbit;
	/**
	 * The name the broker gave the queue declared in rabbit(). send reads it only after rabbit()
	 * has returned, because Java evaluates the call's receiver before its arguments.
	 */
	static String queue;

	public static Result hello() {
		return Results.ok("hello");
	}

	/**
	 * The future is already completed exceptionally when returned, so the failure arrives through
	 * the promise rather than as a thrown exception.
	 */
	public static CompletionStage<Result> fail() {
		CompletableFuture<Result> f = new CompletableFuture<Result>();
		f.completeExceptionally(new IllegalStateException("play failed"));
		return f;
	}

	/**
	 * The empty exchange name is AMQP's default exchange, which routes by queue name, so this goes
	 * straight to the declared queue.
	 */
	public static Result send() {
		rabbit().convertAndSend("", queue, "hello");
		return Results.ok("sent");
	}

	public static Result recv() {
		// Blocks up to 10000 ms for a message; a null result means none arrived and is answered as
		// "none".
		Message m = rabbit().receive(queue, 10000);
		return Results.ok(m == null ? "none" : new String(m.getBody()));
	}

	public static Result poll() {
		// Returns at once; null when the queue is empty at that moment.
		Message m = rabbit().receive(queue);
		return Results.ok(m == null ? "none" : new String(m.getBody()));
	}

	static synchronized RabbitTemplate rabbit() {
		if (rabbit == null) {
			CachingConnectionFactory cf = new CachingConnectionFactory("localhost", 5672);
			// An empty name lets the broker generate one. The queue is not durable, is exclusive
			// to this connection and is not auto-deleted, and declareQueue returns the generated
			// name.
			queue = new RabbitAdmin(cf).declareQueue(new Queue("", false, true, false));
			rabbit = new RabbitTemplate(cf);
		}
		return rabbit;
	}

	/**
	 * The same call is passed to createInvoker and then invoked through it; for method "send" the
	 * HandlerDef names the method and the path "/send".
	 */
	static <T> Handler action(HandlerInvokerFactory<T> f, String method, Function0<T> call) {
		return f.createInvoker(call, new HandlerDef(PlayApp.class.getClassLoader(), "router", PlayApp.class.getName(),
				method, List$.MODULE$.empty(), "GET", "/" + method, "", List$.MODULE$.empty())).call(call);
	}

	public static void main(String[] args) {
		final Map<String, Handler> routes = new HashMap<String, Handler>();
		routes.put("/hello", action(HandlerInvokerFactory$.MODULE$.wrapJava(), "hello", () -> hello()));
		routes.put("/send", action(HandlerInvokerFactory$.MODULE$.wrapJava(), "send", () -> send()));
		routes.put("/recv", action(HandlerInvokerFactory$.MODULE$.wrapJava(), "recv", () -> recv()));
		routes.put("/poll", action(HandlerInvokerFactory$.MODULE$.wrapJava(), "poll", () -> poll()));
		routes.put("/fail", action(HandlerInvokerFactory$.MODULE$.wrapJavaPromise(), "fail", () -> fail()));
		// args[0] is the port to listen on.
		Server.forRouter(Mode.PROD, Integer.parseInt(args[0]), c -> new Router() {
			public List<Router.RouteDocumentation> documentation() {
				return Collections.emptyList();
			}

			public Optional<Handler> route(Http.RequestHeader r) {
				// An exact path match against the map; any path not put in main yields an empty
				// Optional.
				return Optional.ofNullable(routes.get(r.path()));
			}

			// Prefixes are ignored, because routes are looked up only by the full path.
			public Router withPrefix(String prefix) {
				return this;
			}
		});
	}
}
