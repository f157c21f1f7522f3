package valvadex.e2e;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.Test;

import valvadex.util.HashUtil;

public class PoolTest {
	/**
	 * Pools of each kind are hooked when created and counted by their collector, with a detail pack per pool; pools
	 * shown as Tomcat DataSource MBeans or by a JMX query are counted too, and executors' MBeans give the thread pool
	 * figures; PerfX reports the executor's MBean and the Jedis pool; a pool kind switched off
	 * is no longer counted.
	 */
	@Test
	public void countsEachPoolKind() throws Exception {
		String conf = "pool_detail_enabled=true\ntomcat_ds_enabled=true\njmx_pool_enabled=true\njmx_pool_object=app:type=Pool,*\n"
				+ "jmx_threadpool_enabled=true\nperfx_jmx_enabled=true\nperfx_tomcat_executor_enabled=true\nperfx_jmx_interval=2000\n"
				+ "perfx_jedis_enabled=true\nperfx_jedis_interval=2000\n";
		try (AgentRun run = new AgentRun(conf)) {
			run.collector();
			run.app(WeavingTest.CP, "valvadex.e2e.pool.PoolApp");
			String c = run.await("^CounterPack1\\{.* db_num_active=IntIntMap\\{map=\\{([^}]*, ){6}", 60000);
			String[][] pools = { { "hk", "HikariPool" }, { "jdbc:h2:mem:dbcp", "BasicDataSourcePool" }, { "tc", "TomcatConnnPool" },
					{ "jdbc:h2:mem:c3p0", "C3P0DataSourcePool" }, { "RedisJedisPool", "RedisJedisPool" },
					{ "jdbc:h2:mem:tc", "DataSource" }, { "jmx:tc", "JmxPool" } };
			for (String[] p : pools) {
				assertTrue(p[0] + " in " + c, Pattern.compile("db_num_active=IntIntMap\\{map=\\{([^}]*, )?" + HashUtil.hash(p[0]) + "=1[,}]").matcher(c).find());
				run.await("^TagCountPack\\{.* category=db_pool_detail, tags=\\{.* pool=" + p[0] + ", class=" + p[1] + "\\}, fields=\\{act=1,", 10000);
			}
			assertTrue(c, c.contains(" threadpool_activeCount=1, threadpool_queueSize=2,"));
			run.await("^TagCountPack\\{.* category=thread_pool_detail, .*Catalina:name=ex,type=Executor", 10000);
			run.await("^TagCountPack\\{.* category=tomcat_executor, .*name=ex.*activeCount=1", 20000);
			run.await("^TagCountPack\\{.* category=java_jedis, .*numActive=1.*poolCount=1", 20000);
			int i = run.await(0, "^CounterPack1", 1000);
			// the same change gives the executor's PerfX category another pattern
			File perfx = new File(run.home, "perfx.conf");
			Files.write(perfx.toPath(), "tomcat_executor=java.lang:type=Runtime\n".getBytes());
			run.conf("valvadex.server.host=127.0.0.1\nvalvadex.server.port=" + run.port + "\n" + conf + "hikari_pool_enabled=false\n"
					+ "perfx_config=" + perfx + "\n");
			run.await(i, "^CounterPack1\\{(?!.*[{ ]" + HashUtil.hash("hk") + "=1[,}]).* db_num_active=IntIntMap\\{map=\\{([^}]*, ){5}", 30000);
			run.await(i, "^TagCountPack\\{.* category=tomcat_executor, .*type=Runtime", 30000);
		}
	}
}
