/*
 * Serializes packs with writePack and reads them back with readPack. Every code that PackEnum
 * knows is filled by reflection and round-tripped, and the serialized bytes of the copy must match
 * the original's. CounterPack1 and ProfilePack are then checked field by field, using values
 * chosen to cross the 32-bit range and non-ASCII text.
 */
package valvadex.lang.pack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.PKIND;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.util.IntIntMap;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LinkedMap;

public class PackTest {

	private static byte[] bytes(Pack p) {
		DataOutputX out = new DataOutputX();
		out.writePack(p);
		return out.toByteArray();
	}

	/**
	 * A copy is a full round trip, so comparing bytes(p) with bytes(copy(p)) catches fields
	 * written but not read back.
	 */
	private static Pack copy(Pack p) {
		return new DataInputX(bytes(p)).readPack();
	}

	/**
	 * Gives every plain field a value of its own, so a field read into the wrong place shows.
	 */
	private static void fill(Object o) throws Exception {
		// n counts every declared field, static or not and of any type, so each value depends on
		// declaration order down the class chain. Fields of types not listed below, such as arrays
		// and maps, are left as they are.
		int n = 0;
		for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				Class<?> t = f.getType();
				n++;
				// Static fields are skipped only after n is counted, so they still shift the
				// numbering of the fields that follow.
				if (Modifier.isStatic(f.getModifiers()))
					continue;
				f.setAccessible(true);
				if (t == int.class || t == short.class || t == byte.class)
					f.set(o, t == int.class ? (Object) (n * 1000) : t == short.class ? (Object) (short) n : (Object) (byte) n);
				else if (t == long.class)
					f.set(o, (long) n << 40);
				else if (t == float.class)
					f.set(o, n + 0.5f);
				else if (t == String.class)
					f.set(o, "s" + n);
			}
		}
	}

	@Test
	public void everyCodeMakesItsOwnPackThatRoundTrips() throws Exception {
		int count = 0;
		// Tries every short code, and create returns null for codes it does not know.
		for (int code = Short.MIN_VALUE; code <= Short.MAX_VALUE; code++) {
			Pack p = PackEnum.create((short) code);
			if (p == null)
				continue;
			count++;
			// Each pack must report the same code it was created from.
			assertEquals(code, p.getPackType());
			fill(p);
			Pack c = copy(p);
			assertEquals(p.getClass(), c.getClass());
			assertArrayEquals(p.getClass().getName(), bytes(p), bytes(c));
		}
		// Exactly 27 codes must yield a pack.
		assertEquals(27, count);
		// Codes 20483 and 20484 must map to different pack classes.
		assertNotSame(PackEnum.create((short) 20483).getClass(), PackEnum.create((short) 20484).getClass());
	}

	@Test
	public void counterPackKeepsEveryFieldAndMeter() {
		CounterPack1 p = new CounterPack1();
		p.pcode = 7;
		p.oid = -3;
		p.time = 1234567890L;
		p.version = 0;
		// 3L << 40 needs more than 32 bits, so it only survives if heap_use is written as a long.
		p.heap_use = 3L << 40;
		p.active_tx_slice = new short[] { 1, 2, 3 };
		p.cpu = 12.5f;
		p.httpc_meter = new IntKeyLinkedMap<CounterPack1.HttpcMeter>();
		CounterPack1.HttpcMeter h = new CounterPack1.HttpcMeter();
		h.time = 99;
		h.actx = 4;
		p.httpc_meter.put(11, h);
		p.sql_meter = new IntKeyLinkedMap<CounterPack1.SqlMeter>();
		CounterPack1.SqlMeter s = new CounterPack1.SqlMeter();
		s.count = 2;
		// 1L << 33 = 8589934592, the text that toString must show for the copy.
		s.fetch_time = 1L << 33;
		p.sql_meter.put(-5, s);
		p.txcaller_group_meter = new LinkedMap<PKIND, CounterPack1.TxMeter>();
		CounterPack1.TxMeter t = new CounterPack1.TxMeter();
		t.error = 1;
		p.txcaller_group_meter.put(new PKIND(8, 9), t);
		p.db_num_active = new IntIntMap(7, 1f);
		p.db_num_active.add(77, 5);
		p.netstat = new NETSTAT();
		p.netstat.tim_w = 6;

		CounterPack1 c = (CounterPack1) copy(p);
		assertArrayEquals(bytes(p), bytes(c));
		assertEquals(p.toString(), c.toString());
		assertEquals(3L << 40, c.heap_use);
		// The copy must keep version at the 0 it was given.
		assertEquals(0, c.version);
		assertEquals(4, c.httpc_meter.get(11).actx);
		assertEquals(1L << 33, c.sql_meter.get(-5).fetch_time);
		assertEquals(1, c.txcaller_group_meter.get(new PKIND(8, 9)).error);
		assertEquals(5, c.db_num_active.get(77));
		assertEquals(6, c.netstat.tim_w);
		// Fields never set must come back as null, not as empty objects.
		assertNull(c.active_stat);
		assertNull(c.txcaller_oid_meter);
		assertTrue(c.toString().contains("fetch_time=8589934592"));
	}

	@Test
	public void profilePackCarriesTheRecordAndStepsOfEachKind() {
		ProfilePack p = new ProfilePack();
		p.transaction = new TxRecord();
		p.transaction.txid = -42;
		p.transaction.elapsed = 1500;
		p.transaction.custid = "c1";
		MethodStepX m = new MethodStepX();
		m.hash = 5;
		m.elapsed = 7;
		SqlStepX q = new SqlStepX();
		q.param = "'a',1";
		// 1L << 35 needs more than 32 bits, so it only survives if the step writes error as a
		// long.
		q.error = 1L << 35;
		HttpcStepX h = new HttpcStepX();
		h.callee = 99;
		h.start_time = 3;
		MessageStep g = new MessageStep();
		g.desc = "한글 msg";
		p.setProfile(new Step[] { m, q, h, g });

		ProfilePack c = (ProfilePack) copy(p);
		assertArrayEquals(bytes(p), bytes(c));
		assertEquals(-42, c.transaction.txid);
		assertEquals(1500, c.transaction.elapsed);
		assertEquals("c1", c.transaction.custid);
		// The four steps must come back in order and as their own classes, or the casts below
		// would fail.
		assertEquals(4, c.steps.length);
		assertEquals(7, ((MethodStepX) c.steps[0]).elapsed);
		assertEquals(1L << 35, ((SqlStepX) c.steps[1]).error);
		assertEquals("'a',1", ((SqlStepX) c.steps[1]).param);
		assertEquals(3, ((HttpcStepX) c.steps[2]).start_time);
		assertEquals(99, ((HttpcStepX) c.steps[2]).callee);
		assertEquals("한글 msg", ((MessageStep) c.steps[3]).desc);
	}
}
