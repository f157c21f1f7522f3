/*
 * Wraps a socket's input stream so that a read time-out is recorded as an error of the transaction
 * on the reading thread. The same exception is then rethrown, and available, skip and close go
 * straight to the inner stream.
 */
package valvadex.agent.trace;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import valvadex.agent.stat.StatError;

/**
 * A socket's input stream that records a read time-out as an error of the transaction on the
 * reading thread, then rethrows it.
 */
public class SocketInputStreamWrap extends InputStream {
	private InputStream in;
	private Socket socket;

	public SocketInputStreamWrap(InputStream in, Socket socket) {
		this.in = in;
		this.socket = socket;
	}

	private void timeout(SocketTimeoutException e) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return;
		// The message gets the socket's remote address appended.
		long err = StatError.getInstance().addError(e, e.getMessage() + " " + socket.getRemoteSocketAddress(),
				ctx.service_hash, ctx.profile, (byte) 0, 0);
		// An error already on the transaction is kept, but this time-out is still counted in
		// StatError.
		if (ctx.error == 0)
			ctx.error = err;
	}

	public int read() throws IOException {
		try {
			return in.read();
		} catch (SocketTimeoutException e) {
			timeout(e);
			throw e;
		}
	}

	public int read(byte[] b, int off, int len) throws IOException {
		try {
			return in.read(b, off, len);
		} catch (SocketTimeoutException e) {
			timeout(e);
			throw e;
		}
	}

	public int available() throws IOException {
		return in.available();
	}

	public long skip(long n) throws IOException {
		return in.skip(n);
	}

	public void close() throws IOException {
		in.close();
	}
}
