/*
 * Runs a daemon thread that rebuilds per-database active and idle connection counts every
 * ConfPool.ds_update_interval ms, but no more often than every 5 seconds. Each pass fills fresh
 * maps from JMX, Tomcat and WebLogic sources when enabled, then from each ConPool key. A
 * registered IConnPoolObject handles known keys and UserDefinedDbPool handles the rest. The public
 * fields are replaced with the finished maps rather than filled in place.
 */
package valvadex.agent.counter.task.pools;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.counter.task.pools.other.JmxPool;
import valvadex.agent.counter.task.pools.other.TomcatDataSource;
import valvadex.agent.counter.task.pools.other.WebLogicDS10;
import valvadex.agent.trace.ConPool;
import valvadex.util.IntIntMap;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.ThreadUtil;

public class DBConCountCollectorThread extends Thread {
	private static DBConCountCollectorThread instance = null;

	public static final synchronized DBConCountCollectorThread getInstance() {
		if (instance == null) {
			instance = new DBConCountCollectorThread();
			instance.setName("Valvadex-DBC");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	/**
	 * Results read by other code; both become null after a pass with collection disabled.
	 */
	public IntIntMap db_num_active = new IntIntMap(7, 1f);
	public IntIntMap db_num_idle = new IntIntMap(7, 1f);
	/**
	 * Keyed by id(); for the parsers shown, id() returns the same class name each passes to
	 * ConPool.
	 */
	public StringKeyLinkedMap<IConnPoolObject> parser = new StringKeyLinkedMap<IConnPoolObject>();

	public DBConCountCollectorThread() {
		add(new BasicDataSourcePool());
		add(new C3P0DataSourcePool());
		add(new HikariConnPool());
		add(new HybrisDataSourcePool());
		add(new JBossConnPool());
		add(new JeusConnPool());
		add(new TomcatConnPool());
		add(new WebLogicConnPool());
		add(new RedisJedisPool());
	}

	/**
	 * A later parser with an equal id replaces the earlier one.
	 */
	private void add(IConnPoolObject p) {
		parser.put(p.id(), p);
	}

	public void run() {
		while (true) {
			long tm = ConfPool.ds_update_interval;
			// Sleeps before the first pass as well; e.g. an interval of 2000 is raised to 5000.
			ThreadUtil.sleep(Math.max(tm, 5000));
			try {
				process();
			} catch (Throwable t) {
				// Catching here keeps the loop alive after a failing pass; the public fields then
				// keep their previous maps.
				Logger.println("Valvadex-DBC", 10, t);
			}
		}
	}

	Configure conf = Configure.getInstance();

	private void process() {
		if (ConfPool._ds_enabled == false) {
			// collection disabled: clear the counts and stop here
			db_num_active = null;
			db_num_idle = null;
			return;
		}
		
		IntIntMap num_act = new IntIntMap(11, 1f);
		IntIntMap num_idle = new IntIntMap(11, 1f);

		if (ConfPool.jmx_pool_enabled) {
			JmxPool.process(num_act, num_idle);
		}
		if (ConfPool.tomcat_ds_enabled) {
			TomcatDataSource.process(num_act, num_idle);
		}
		if (ConfPool.weblogic_ds_enabled) {
			WebLogicDS10.process(num_act, num_idle);
		}

		StringEnumer en = ConPool.keys();
		while (en.hasMoreElements()) {
			String key = en.nextString();
			IConnPoolObject cp = parser.get(key);
			if (cp != null) {
				cp.process(num_act, num_idle);
			} else {
				UserDefinedDbPool.process(key, num_act, num_idle);
			}
		}

		db_num_active = num_act;
		db_num_idle = num_idle;
	}

}
