/*
 * Holds a host name and port number as two package-private fields.
 */
package valvadex.agent.trace.httpc;

class ADDR {
	String host;
	int port;
}
