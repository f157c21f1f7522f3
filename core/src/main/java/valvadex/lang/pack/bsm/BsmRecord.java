/*
 * Serializes one record as a zero marker byte, then seven fields in decimal encoding; read must
 * consume them in the same order.
 */
package valvadex.lang.pack.bsm;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class BsmRecord {
	public int url;
	public int referer;
	public int userAgent;
	public int login;
	public int clientIp;
	public long userToken;
	public int elapsed;

	public BsmRecord() {
	}

	public void write(DataOutputX o) {
		o.writeByte(0);
		o.writeDecimal(url);
		o.writeDecimal(referer);
		o.writeDecimal(userAgent);
		o.writeDecimal(login);
		o.writeDecimal(clientIp);
		o.writeDecimal(userToken);
		o.writeDecimal(elapsed);
	}

	/**
	 * Skips the marker byte, narrows every field except userToken back to int, and returns this so
	 * calls can chain.
	 */
	public BsmRecord read(DataInputX in) {
		in.readByte();
		url = (int) in.readDecimal();
		referer = (int) in.readDecimal();
		userAgent = (int) in.readDecimal();
		login = (int) in.readDecimal();
		clientIp = (int) in.readDecimal();
		userToken = in.readDecimal();
		elapsed = (int) in.readDecimal();
		return this;
	}
}
