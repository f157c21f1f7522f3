/*
 * Holds one cycle's figures and writes them as a fixed sequence of fields after the AbstractPack
 * header; read takes them back in exactly that sequence, so any field added, removed or moved must
 * change in write and read alike. Optional parts carry a marker: arrays and maps are sent as a
 * count of -1 when null, while txcaller_unknown and netstat go behind a boolean. The private
 * helpers handle the count-prefixed parts, and the nested meter classes write and read their own
 * bodies.
 */
package valvadex.lang.pack;

import java.util.Enumeration;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.PKIND;
import valvadex.util.IntEnumer;
import valvadex.util.IntIntMap;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LinkedMap;

/**
 * The JVM, system and service figures of one counter cycle, filled by the counter tasks. With
 * version 0 the heap figures are in KB (PackVersion), otherwise in bytes.
 */
public class CounterPack1 extends AbstractPack {
	public short apType;
	public byte version;
	public int duration;
	public int pid;
	public long starttime;
	public int containerKey;
	public int host_ip;

	/**
	 * Null is sent as length -1 and comes back as null, while an empty array comes back empty.
	 */
	public short[] active_tx_slice;
	public short[] active_stat;
	public int active_tx_count;

	public float tps;
	public float arrival_rate;
	public int resp_time;
	public int service_count;
	public int service_error;
	public long service_time_sum;
	public int apdex_satisfied;
	public int apdex_tolerated;
	public int apdex_total;
	public float tx_dbc_time;
	public float tx_sql_time;
	public float tx_httpc_time;
	/**
	 * Written in the map's key order; null is sent as count -1 and read back as null, unlike an
	 * empty map.
	 */
	public IntKeyLinkedMap<TxMeter> txcaller_oid_meter;
	public LinkedMap<PKIND, TxMeter> txcaller_group_meter;
	public TxMeter txcaller_unknown;

	public int httpc_count;
	public int httpc_error;
	public long httpc_time_sum;
	public IntKeyLinkedMap<HttpcMeter> httpc_meter;
	public int sql_count;
	public int sql_error;
	public long sql_time_sum;
	public long sql_fetch_count;
	public long sql_fetch_time_sum;
	public IntKeyLinkedMap<SqlMeter> sql_meter;

	public long heap_tot;
	public long heap_use;
	public long heap_max;
	public long heap_perm;
	public int heap_pending_finalization;
	public int gc_count;
	public int gc_oldgen_count;
	public long gc_time_sum;
	public long cputime;
	public long thread_total_started;
	public int thread_count;
	public int thread_daemon;
	public int thread_peak_count;
	public int proc_fd;
	public int proc_fd_max;
	public int threadpool_activeCount;
	public int threadpool_queueSize;
	public IntIntMap db_num_active;
	public IntIntMap db_num_idle;

	public float cpu;
	public float cpu_sys;
	public float cpu_usr;
	public float cpu_wait;
	public float cpu_steal;
	public float cpu_irq;
	public float cpu_proc;
	public float mem;
	public float swap;
	public float disk;
	public int cpu_cores;
	public float metering;
	public NETSTAT netstat;

	/**
	 * Must match case 3 in PackEnum.create.
	 */
	public short getPackType() {
		return 3;
	}

	/**
	 * Per-caller figures whose write and read both handle time, count, error and actx in that
	 * order.
	 */
	public static class TxMeter {
		public long time;
		public int count;
		public int error;
		public int actx;

		void write(DataOutputX o) {
			o.writeLong(time);
			o.writeInt(count);
			o.writeInt(error);
			o.writeInt(actx);
		}

		void read(DataInputX in) {
			time = in.readLong();
			count = in.readInt();
			error = in.readInt();
			actx = in.readInt();
		}
	}

	/**
	 * Adds no fields, so on the wire it looks the same as a TxMeter; readMeters still needs this
	 * class to build the right type.
	 */
	public static class HttpcMeter extends TxMeter {
	}

	/**
	 * Appends fetch_count and fetch_time after the TxMeter body, so each sql_meter entry is the
	 * key, a long, three ints, then two longs. Reading it with TxMeter.class would leave the two
	 * longs unread and shift every later field.
	 */
	public static class SqlMeter extends TxMeter {
		public long fetch_count;
		public long fetch_time;

		void write(DataOutputX o) {
			super.write(o);
			o.writeLong(fetch_count);
			o.writeLong(fetch_time);
		}

		void read(DataInputX in) {
			super.read(in);
			fetch_count = in.readLong();
			fetch_time = in.readLong();
		}
	}

	public void write(DataOutputX o) {
		super.write(o);
		o.writeShort(apType);
		o.writeByte(version);
		o.writeInt(duration);
		o.writeInt(pid);
		o.writeLong(starttime);
		o.writeInt(containerKey);
		o.writeInt(host_ip);

		writeShorts(o, active_tx_slice);
		writeShorts(o, active_stat);
		o.writeInt(active_tx_count);

		o.writeFloat(tps);
		o.writeFloat(arrival_rate);
		o.writeInt(resp_time);
		o.writeInt(service_count);
		o.writeInt(service_error);
		o.writeLong(service_time_sum);
		o.writeInt(apdex_satisfied);
		o.writeInt(apdex_tolerated);
		o.writeInt(apdex_total);
		o.writeFloat(tx_dbc_time);
		o.writeFloat(tx_sql_time);
		o.writeFloat(tx_httpc_time);
		writeMeters(o, txcaller_oid_meter);
		// A null group map is sent as count -1; read turns any negative count back into null.
		if (txcaller_group_meter == null) {
			o.writeInt(-1);
		} else {
			o.writeInt(txcaller_group_meter.size());
			Enumeration<PKIND> en = txcaller_group_meter.keys();
			while (en.hasMoreElements()) {
				PKIND k = en.nextElement();
				// Each PKIND key goes out as pcode then okind, which read passes in that order to
				// the PKIND constructor.
				o.writeLong(k.pcode);
				o.writeInt(k.okind);
				txcaller_group_meter.get(k).write(o);
			}
		}
		// The flag alone tells read whether a meter body follows.
		o.writeBoolean(txcaller_unknown != null);
		if (txcaller_unknown != null)
			txcaller_unknown.write(o);

		o.writeInt(httpc_count);
		o.writeInt(httpc_error);
		o.writeLong(httpc_time_sum);
		writeMeters(o, httpc_meter);
		o.writeInt(sql_count);
		o.writeInt(sql_error);
		o.writeLong(sql_time_sum);
		o.writeLong(sql_fetch_count);
		o.writeLong(sql_fetch_time_sum);
		writeMeters(o, sql_meter);

		o.writeLong(heap_tot);
		o.writeLong(heap_use);
		o.writeLong(heap_max);
		o.writeLong(heap_perm);
		o.writeInt(heap_pending_finalization);
		o.writeInt(gc_count);
		o.writeInt(gc_oldgen_count);
		o.writeLong(gc_time_sum);
		o.writeLong(cputime);
		o.writeLong(thread_total_started);
		o.writeInt(thread_count);
		o.writeInt(thread_daemon);
		o.writeInt(thread_peak_count);
		o.writeInt(proc_fd);
		o.writeInt(proc_fd_max);
		o.writeInt(threadpool_activeCount);
		o.writeInt(threadpool_queueSize);
		writeIntMap(o, db_num_active);
		writeIntMap(o, db_num_idle);

		o.writeFloat(cpu);
		o.writeFloat(cpu_sys);
		o.writeFloat(cpu_usr);
		o.writeFloat(cpu_wait);
		o.writeFloat(cpu_steal);
		o.writeFloat(cpu_irq);
		o.writeFloat(cpu_proc);
		o.writeFloat(mem);
		o.writeFloat(swap);
		o.writeFloat(disk);
		o.writeInt(cpu_cores);
		o.writeFloat(metering);
		o.writeBoolean(netstat != null);
		if (netstat != null) {
			o.writeInt(netstat.est);
			o.writeInt(netstat.fin_w);
			o.writeInt(netstat.clo_w);
			o.writeInt(netstat.tim_w);
		}
	}

	public Pack read(DataInputX in) {
		super.read(in);
		apType = in.readShort();
		version = in.readByte();
		duration = in.readInt();
		pid = in.readInt();
		starttime = in.readLong();
		containerKey = in.readInt();
		host_ip = in.readInt();

		active_tx_slice = readShorts(in);
		active_stat = readShorts(in);
		active_tx_count = in.readInt();

		tps = in.readFloat();
		arrival_rate = in.readFloat();
		resp_time = in.readInt();
		service_count = in.readInt();
		service_error = in.readInt();
		service_time_sum = in.readLong();
		apdex_satisfied = in.readInt();
		apdex_tolerated = in.readInt();
		apdex_total = in.readInt();
		tx_dbc_time = in.readFloat();
		tx_sql_time = in.readFloat();
		tx_httpc_time = in.readFloat();
		// The class argument picks the meter subtype to build, and with it how many fields each
		// entry reads.
		txcaller_oid_meter = readMeters(in, TxMeter.class);
		int n = in.readInt();
		// Zero entries give an empty map, not null; only a negative count means null.
		txcaller_group_meter = n < 0 ? null : new LinkedMap<PKIND, TxMeter>();
		for (int i = 0; i < n; i++) {
			PKIND k = new PKIND(in.readLong(), in.readInt());
			TxMeter m = new TxMeter();
			m.read(in);
			txcaller_group_meter.put(k, m);
		}
		// Cleared first so that reading into a reused pack with the flag false does not keep the
		// earlier meter; netstat is reset the same way below.
		txcaller_unknown = null;
		if (in.readBoolean()) {
			txcaller_unknown = new TxMeter();
			txcaller_unknown.read(in);
		}

		httpc_count = in.readInt();
		httpc_error = in.readInt();
		httpc_time_sum = in.readLong();
		httpc_meter = readMeters(in, HttpcMeter.class);
		sql_count = in.readInt();
		sql_error = in.readInt();
		sql_time_sum = in.readLong();
		sql_fetch_count = in.readLong();
		sql_fetch_time_sum = in.readLong();
		sql_meter = readMeters(in, SqlMeter.class);

		heap_tot = in.readLong();
		heap_use = in.readLong();
		heap_max = in.readLong();
		heap_perm = in.readLong();
		heap_pending_finalization = in.readInt();
		gc_count = in.readInt();
		gc_oldgen_count = in.readInt();
		gc_time_sum = in.readLong();
		cputime = in.readLong();
		thread_total_started = in.readLong();
		thread_count = in.readInt();
		thread_daemon = in.readInt();
		thread_peak_count = in.readInt();
		proc_fd = in.readInt();
		proc_fd_max = in.readInt();
		threadpool_activeCount = in.readInt();
		threadpool_queueSize = in.readInt();
		db_num_active = readIntMap(in);
		db_num_idle = readIntMap(in);

		cpu = in.readFloat();
		cpu_sys = in.readFloat();
		cpu_usr = in.readFloat();
		cpu_wait = in.readFloat();
		cpu_steal = in.readFloat();
		cpu_irq = in.readFloat();
		cpu_proc = in.readFloat();
		mem = in.readFloat();
		swap = in.readFloat();
		disk = in.readFloat();
		cpu_cores = in.readInt();
		metering = in.readFloat();
		netstat = null;
		if (in.readBoolean()) {
			netstat = new NETSTAT();
			netstat.est = in.readInt();
			netstat.fin_w = in.readInt();
			netstat.clo_w = in.readInt();
			netstat.tim_w = in.readInt();
		}
		return this;
	}

	/**
	 * A null array writes only -1, and the loop's null check keeps it from touching the array.
	 * Example: {3, 5} writes 2, then 3 and 5.
	 */
	private static void writeShorts(DataOutputX o, short[] v) {
		o.writeInt(v == null ? -1 : v.length);
		for (int i = 0; v != null && i < v.length; i++) {
			o.writeShort(v[i]);
		}
	}

	/**
	 * A negative count returns null and skips the loop; a count n reads n shorts.
	 */
	private static short[] readShorts(DataInputX in) {
		int n = in.readInt();
		short[] v = n < 0 ? null : new short[n];
		for (int i = 0; i < n; i++) {
			v[i] = in.readShort();
		}
		return v;
	}

	/**
	 * Writes the count, then key and meter pairs in the map's key order; a null map writes -1 and
	 * no pairs because the enumerator stays null.
	 */
	private static void writeMeters(DataOutputX o, IntKeyLinkedMap<? extends TxMeter> m) {
		o.writeInt(m == null ? -1 : m.size());
		IntEnumer en = m == null ? null : m.keys();
		while (en != null && en.hasMoreElements()) {
			int key = en.nextInt();
			o.writeInt(key);
			m.get(key).write(o);
		}
	}

	/**
	 * type.newInstance needs a reachable no-argument constructor, which the nested meter classes
	 * get as public static classes; a reflection failure is rethrown unchecked as
	 * IllegalStateException.
	 */
	private static <T extends TxMeter> IntKeyLinkedMap<T> readMeters(DataInputX in, Class<T> type) {
		int n = in.readInt();
		IntKeyLinkedMap<T> m = n < 0 ? null : new IntKeyLinkedMap<T>();
		try {
			for (int i = 0; i < n; i++) {
				int key = in.readInt();
				T v = type.newInstance();
				v.read(in);
				m.put(key, v);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return m;
	}

	/**
	 * Same layout as writeMeters, but each value is a single int written right after its key.
	 */
	private static void writeIntMap(DataOutputX o, IntIntMap m) {
		o.writeInt(m == null ? -1 : m.size());
		IntEnumer en = m == null ? null : m.keys();
		while (en != null && en.hasMoreElements()) {
			int key = en.nextInt();
			o.writeInt(key);
			o.writeInt(m.get(key));
		}
	}

	/**
	 * Rebuilds the map with add for each key and value pair; a negative count returns null.
	 */
	private static IntIntMap readIntMap(DataInputX in) {
		int n = in.readInt();
		IntIntMap m = n < 0 ? null : new IntIntMap(7, 1f);
		for (int i = 0; i < n; i++) {
			m.add(in.readInt(), in.readInt());
		}
		return m;
	}
}
