/*
 * Writes a transaction's fields in one fixed order, some through writeInt or writeLong and others
 * through writeDecimal; read must use the matching method for each field at the same place.
 * readDecimal yields a long, so fields declared int are narrowed with a cast on read. Because
 * write sends those fields from ints, the values come back unchanged. The trailing fields map is
 * written as a value and kept on read only when it is a MapValue.
 */
package valvadex.lang.service;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

/**
 * The record of one finished transaction, sent in its ProfilePack. Texts are sent as hashes;
 * errorLevel is 10 or 20 when the transaction failed; the mcaller fields name the calling
 * transaction of a multi-trace.
 */
public class TxRecord {
	public long txid;
	public long endTime;
	public int elapsed;
	public int service;
	public long error;
	public byte errorLevel;
	public int status;
	public byte http_method;
	public int domain;
	public int ipaddr;
	public long userid;
	public int userAgent;
	public int referer;
	public int login;
	public String custid;
	public int cpuTime;
	public long malloc;
	public int sqlCount;
	public int sqlTime;
	public int sqlFetchCount;
	public int sqlFetchTime;
	public int dbcTime;
	public int httpcCount;
	public int httpcTime;
	public long mtid;
	public int mdepth;
	public long mcaller;
	public long mcaller_pcode;
	public int mcaller_okind;
	public int mcaller_oid;
	public int mcaller_spec;
	public int mcaller_url;
	public int mthis_spec;
	public int cipher;
	public boolean active;
	public MapValue fields;

	public void write(DataOutputX out) {
		out.writeLong(txid);
		out.writeLong(endTime);
		// Each int sent with writeDecimal is read back with readDecimal and cast to int.
		out.writeDecimal(elapsed);
		out.writeInt(service);
		out.writeDecimal(error);
		out.writeByte(errorLevel);
		out.writeDecimal(status);
		out.writeByte(http_method);
		out.writeInt(domain);
		out.writeInt(ipaddr);
		out.writeDecimal(userid);
		out.writeInt(userAgent);
		out.writeInt(referer);
		out.writeInt(login);
		// custid goes as text, the only plain string among the fields.
		out.writeText(custid);
		out.writeDecimal(cpuTime);
		out.writeDecimal(malloc);
		out.writeDecimal(sqlCount);
		out.writeDecimal(sqlTime);
		out.writeDecimal(sqlFetchCount);
		out.writeDecimal(sqlFetchTime);
		out.writeDecimal(dbcTime);
		out.writeDecimal(httpcCount);
		out.writeDecimal(httpcTime);
		out.writeDecimal(mtid);
		out.writeDecimal(mdepth);
		out.writeDecimal(mcaller);
		out.writeDecimal(mcaller_pcode);
		out.writeInt(mcaller_okind);
		out.writeInt(mcaller_oid);
		out.writeInt(mcaller_spec);
		out.writeInt(mcaller_url);
		out.writeInt(mthis_spec);
		out.writeInt(cipher);
		out.writeBoolean(active);
		out.writeValue(fields);
	}

	/**
	 * Returns this so a caller such as ProfilePack can create and fill a record in one expression.
	 */
	public TxRecord read(DataInputX in) {
		txid = in.readLong();
		endTime = in.readLong();
		// The cast keeps the low 32 bits of the long; a value written from an int fits, so nothing
		// is lost.
		elapsed = (int) in.readDecimal();
		service = in.readInt();
		error = in.readDecimal();
		errorLevel = in.readByte();
		status = (int) in.readDecimal();
		http_method = in.readByte();
		domain = in.readInt();
		ipaddr = in.readInt();
		userid = in.readDecimal();
		userAgent = in.readInt();
		referer = in.readInt();
		login = in.readInt();
		custid = in.readText();
		cpuTime = (int) in.readDecimal();
		malloc = in.readDecimal();
		sqlCount = (int) in.readDecimal();
		sqlTime = (int) in.readDecimal();
		sqlFetchCount = (int) in.readDecimal();
		sqlFetchTime = (int) in.readDecimal();
		dbcTime = (int) in.readDecimal();
		httpcCount = (int) in.readDecimal();
		httpcTime = (int) in.readDecimal();
		mtid = in.readDecimal();
		mdepth = (int) in.readDecimal();
		mcaller = in.readDecimal();
		mcaller_pcode = in.readDecimal();
		mcaller_okind = in.readInt();
		mcaller_oid = in.readInt();
		mcaller_spec = in.readInt();
		mcaller_url = in.readInt();
		mthis_spec = in.readInt();
		cipher = in.readInt();
		active = in.readBoolean();
		Value v = in.readValue();
		// Anything other than a MapValue, including a null value, leaves fields null instead of
		// failing a cast as the pack classes do.
		fields = v instanceof MapValue ? (MapValue) v : null;
		return this;
	}
}
