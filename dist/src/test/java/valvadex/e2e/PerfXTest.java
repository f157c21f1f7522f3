package valvadex.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static valvadex.e2e.BootTest.field;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

import valvadex.util.HashUtil;

/**
 * PerfX in one run: the JVM's NIO buffer pool beans and a bean category from perfx_config, and the
 * sums of two Jedis pools, which the counter's pool counts hold too.
 */
public class PerfXTest {
	@Test
	public void sendsJmxBeansAndJedisPools() throws Exception {
		try (AgentRun run = new AgentRun("")) {
			File cfg = new File(run.home, "perfx.properties");
			FileWriter w = new FileWriter(cfg);
			w.write("java_threads=java.lang:type=Threading\n");
			w.close();
			run.conf("valvadex.server.host=127.0.0.1\nvalvadex.server.port=" + run.port + "\nperfx_jmx_enabled=true\n"
					+ "perfx_java_nio_bufferpool_enabled=true\nperfx_config=" + cfg + "\nperfx_jedis_enabled=true\n");
			run.collector();
			run.app(BootTest.CP, "valvadex.e2e.PoolApp");
			String nio = run.await("^TagCountPack\\{.*category=java_nio_bufferpool,.*name=direct", 40000);
			assertTrue(nio, nio.contains("type=BufferPool") && nio.contains("MemoryUsed="));
			String threads = run.await("^TagCountPack\\{.*category=java_threads,", 20000);
			assertTrue(threads, field(threads, "ThreadCount") > 0);
			String jedis = run.await("^TagCountPack\\{.*category=java_jedis,", 20000);
			assertEquals(6, field(jedis, "numActive"));
			assertEquals(8, field(jedis, "numIdle"));
			assertEquals(2, field(jedis, "numWaiters"));
			assertEquals(40, field(jedis, "maxBorrowWaitTimeMillis"));
			assertEquals(2, field(jedis, "poolCount"));
			int h = HashUtil.hash("RedisJedisPool");
			run.await("^CounterPack1\\{.* db_num_active=IntIntMap\\{map=\\{" + h + "=6\\}\\}, db_num_idle=IntIntMap\\{map=\\{" + h
					+ "=8\\}\\}", 20000);
		}
	}
}
