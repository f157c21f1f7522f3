/*
 * Reads a response's status and sends a redirect, message or HTML.
 */
package valvadex.agent.api.trace;

public interface Response {
	public int getStatus();
	
	public void sendRedirect(String location);

	public void sendMessage(String msg);

	public void sendHtml(String html);
}
