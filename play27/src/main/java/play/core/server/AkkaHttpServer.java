package play.core.server;

import akka.http.scaladsl.Http;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;

@Weaving
public abstract class AkkaHttpServer {
	// Woven into the server's bind callback; prints the bound address before the original runs
	public static final String $anonfun$new$6(Http.ServerBinding binding) {
		System.out.println("ValvaDex  HTTP Listen " + binding.localAddress().getHostString() + ":"
				+ binding.localAddress().getPort());
		// Returns the original callback's result unchanged, so printing only adds to the bind
		// behaviour.
		return (String) OriginMethod.call();
	}
}
