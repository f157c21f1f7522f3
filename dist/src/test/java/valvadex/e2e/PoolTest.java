package valvadex.e2e;

import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.Test;

import valvadex.util.HashUtil;

public class PoolTest {
	/** Pools of each kind are hooked when created and counted by their collector, with a detail pack per pool. */
	@Test
	public void countsEachPoolKind() throws Exception {
		try (AgentRun run = new AgentRun("pool_detail_enabled=true\n")) {
			run.collector();
			run.app(WeavingTest.CP, "valvadex.e2e.pool.PoolApp");
			String c = run.await("^CounterPack1\\{.* db_num_active=IntIntMap\\{map=\\{([^}]*, ){4}", 60000);
			String[][] pools = { { "hk", "HikariPool" }, { "jdbc:h2:mem:dbcp", "BasicDataSourcePool" }, { "tc", "TomcatConnnPool" },
					{ "jdbc:h2:mem:c3p0", "C3P0DataSourcePool" }, { "RedisJedisPool", "RedisJedisPool" } };
			for (String[] p : pools) {
				assertTrue(p[0] + " in " + c, Pattern.compile("db_num_active=IntIntMap\\{map=\\{([^}]*, )?" + HashUtil.hash(p[0]) + "=1[,}]").matcher(c).find());
				run.await("^TagCountPack\\{.* category=db_pool_detail, tags=\\{.* pool=" + p[0] + ", class=" + p[1] + "\\}, fields=\\{act=1,", 10000);
			}
		}
	}
}
