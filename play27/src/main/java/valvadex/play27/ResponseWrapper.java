/*
 * Holds the status and redirect that the agent reads. Action sets the status; messages and HTML
 * are dropped.
 */
package valvadex.play27;

import valvadex.agent.api.trace.Response;

public class ResponseWrapper implements Response {
	public String redirect;
	public int status;

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public void sendRedirect(String url) {
		redirect = url;
	}

	@Override
	public void sendMessage(String message) {
	}

	@Override
	public void sendHtml(String html) {
	}
}
