/*
 * Selects connection pool classes for bytecode rewriting with ConnectionPoolCV. The constructor
 * fills a map from slash-form class names to the key given to ConnectionPoolCV. It includes only
 * pools whose ConfPool flag is on, plus custom classes from ConfHook.custom_pool_classes. reserved
 * reports the map's keys. transform wraps the visitor for a listed class and returns it unchanged
 * otherwise. The flags are read only in the constructor, so later changes do not affect an
 * existing instance.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.counter.task.pools.BasicDataSourcePool;
import valvadex.agent.counter.task.pools.C3P0DataSourcePool;
import valvadex.agent.counter.task.pools.HybrisDataSourcePool;
import valvadex.agent.counter.task.pools.JBossConnPool;
import valvadex.agent.counter.task.pools.JeusConnPool;
import valvadex.agent.counter.task.pools.RedisJedisPool;
import valvadex.agent.counter.task.pools.TomcatConnPool;
import valvadex.agent.counter.task.pools.WebLogicConnPool;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class ConnectionPoolASM extends IASM implements Opcodes {

	/**
	 * Keys are internal names such as "org/apache/commons/dbcp2/BasicDataSource". Values are the
	 * keys passed to ConnectionPoolCV.
	 */
	public Map<String, String> target = new HashMap();
	
	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(target.keySet());
	}

	public ConnectionPoolASM() {

		target.clear();
		
		if (ConfPool.hikari_pool_enabled) {
			// Hikari is keyed by a literal string, while the other pools use their class
			// constants.
			target.put("com/zaxxer/hikari/pool/HikariPool", "HikariPool");
		}

		if (ConfPool.dbcp_pool_enabled) {
			target.put("org/apache/commons/dbcp/BasicDataSource", BasicDataSourcePool.className);
			target.put("org/apache/commons/dbcp2/BasicDataSource", BasicDataSourcePool.className);
			target.put("org/apache/tomcat/dbcp/dbcp/BasicDataSource", BasicDataSourcePool.className);
			target.put("org/apache/tomcat/dbcp/dbcp2/BasicDataSource", BasicDataSourcePool.className);
		}

		if (ConfPool.tomcat_pool_enabled) {
			target.put("org/apache/tomcat/jdbc/pool/ConnectionPool", TomcatConnPool.className);
		}

		if (ConfPool.weblogic_pool_enabled) {
			// WebLogic supplies classNameId rather than className.
			target.put("weblogic/jdbc/common/internal/ConnectionPool", WebLogicConnPool.classNameId);
		}

		if (ConfPool.jeus_pool_enabled) {
			target.put("jeus/jdbc/connectionpool/ConnectionPoolImpl", JeusConnPool.className);
		}
		if (ConfPool.jboss_pool_enabled) {
			target.put("org/jboss/jca/core/connectionmanager/pool/PoolStatisticsImpl", JBossConnPool.className);
		}
		if (ConfPool.jedis_pool_enabled) {
			target.put("redis/clients/jedis/JedisPool", RedisJedisPool.className);
		}
		if (ConfPool.hybris_pool_enabled) {
			target.put("de/hybris/platform/jdbcwrapper/DataSourceImpl", HybrisDataSourcePool.className);
		}
		if (ConfPool.c3p0_pool_enabled) {
			target.put("com/mchange/v2/c3p0/ComboPooledDataSource", C3P0DataSourcePool.className);
		}
		// Custom entries are added last, and putAll replaces existing values, so a custom class
		// with a built-in name takes the custom key.
		target.putAll(HookingSet.getClassAndKey(ConfHook.custom_pool_classes));
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (target.containsKey(className)) {
			return new ConnectionPoolCV(cv, target.get(className));
		}

		return cv;
	}

}
