/*
 * Writes steps of seven kinds into one byte array with Step.toBytes and reads them back with
 * Step.toObjects. The check compares classes, the re-serialized bytes and values chosen at range
 * edges, and a null array must give no steps.
 */
package valvadex.lang.step;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StepTest {

	@Test
	public void stepsOfEveryKindRoundTrip() {
		MessageStep m = new MessageStep();
		m.hash = 11;
		m.desc = "msg";
		m.time = 5;
		m.value = -1;
		SqlStepX s = new SqlStepX();
		s.parent = 0;
		s.index = 1;
		// 70000 is above 32767, so it only comes back intact if start_time is written wider than a
		// short.
		s.start_time = 70000;
		s.dbc = -3;
		s.param = "1,'a'";
		s.error = 1L << 40;
		s.stack = new int[] { 4, -4 };
		HttpcStepX h = new HttpcStepX();
		h.url = 1;
		h.host = 2;
		h.port = 8080;
		h.status = 503;
		h.callee = -99;
		MethodStepX me = new MethodStepX();
		me.elapsed = 12;
		me.start_cpu = 3;
		me.start_mem = 1 << 20;
		SocketStep so = new SocketStep();
		so.ipaddr = new byte[] { 127, 0, 0, 1 };
		so.port = 6600;
		ActiveStackStep a = new ActiveStackStep(Long.MIN_VALUE);
		a.hasCallstack = true;
		SecureMsgStep sec = new SecureMsgStep();
		sec.value = new byte[] { 1, 2, 3 };
		sec.crc = -2;

		Step[] in = { m, s, h, me, so, a, sec };
		Step[] out = Step.toObjects(Step.toBytes(in));
		assertEquals(in.length, out.length);
		for (int i = 0; i < in.length; i++)
			assertEquals(in[i].getClass(), out[i].getClass());
		// Matching bytes after a second serialization show that every field written was also read
		// back.
		assertArrayEquals(Step.toBytes(in), Step.toBytes(out));
		assertEquals("msg", ((MessageStep) out[0]).desc);
		SqlStepX s2 = (SqlStepX) out[1];
		assertEquals(70000, s2.start_time);
		assertEquals(1L << 40, s2.error);
		assertArrayEquals(new int[] { 4, -4 }, s2.stack);
		assertEquals(503, ((HttpcStepX) out[2]).status);
		assertEquals(Long.MIN_VALUE, ((ActiveStackStep) out[5]).seq);
		assertEquals(-2, ((SecureMsgStep) out[6]).crc);
		// Serializing a null array and reading it back must give an empty array, not null.
		assertEquals(0, Step.toObjects(Step.toBytes(null)).length);
	}
}
