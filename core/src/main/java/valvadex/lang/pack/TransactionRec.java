/*
 * Writes thirteen fields with no length or version marker. read fills them in the same order and
 * returns this, so StatTransactionPack can build and store a record in one expression. A field
 * added to one method must be added to the other at the same place.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Statistics of one service over a period (StatTransactionPack); profiled tells the sampling in
 * DataProfileAgent that a profile of the service was already sent.
 */
public class TransactionRec {
	public int count;
	public int error;
	public long time_sum;
	/**
	 * Largest single elapsed time, kept as an int while the sum is a long.
	 */
	public int time_max;
	public long sql_count;
	public long sql_time;
	public long sql_fetch;
	public long sql_fetch_time;
	public long httpc_count;
	public long httpc_time;
	public long malloc_sum;
	public long cpu_sum;
	public boolean profiled;

	public void write(DataOutputX o) {
		o.writeInt(count);
		o.writeInt(error);
		o.writeLong(time_sum);
		o.writeInt(time_max);
		o.writeLong(sql_count);
		o.writeLong(sql_time);
		o.writeLong(sql_fetch);
		o.writeLong(sql_fetch_time);
		o.writeLong(httpc_count);
		o.writeLong(httpc_time);
		o.writeLong(malloc_sum);
		o.writeLong(cpu_sum);
		o.writeBoolean(profiled);
	}

	public TransactionRec read(DataInputX in) {
		count = in.readInt();
		error = in.readInt();
		time_sum = in.readLong();
		time_max = in.readInt();
		sql_count = in.readLong();
		sql_time = in.readLong();
		sql_fetch = in.readLong();
		sql_fetch_time = in.readLong();
		httpc_count = in.readLong();
		httpc_time = in.readLong();
		malloc_sum = in.readLong();
		cpu_sum = in.readLong();
		profiled = in.readBoolean();
		return this;
	}
}
