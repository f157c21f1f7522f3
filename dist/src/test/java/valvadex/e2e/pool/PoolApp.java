/*
 * Opens one connection each from HikariCP, DBCP2, tomcat-jdbc and c3p0 on separate in-memory H2
 * databases, plus one Jedis resource to a local ServerSocket, and keeps all of them in held. It
 * registers Bean MBeans under Catalina and app names whose attributes read the tomcat-jdbc pool
 * and an executor left busy. Then it prints "pools ready" and sleeps two minutes while the agent
 * collects.
 */
package valvadex.e2e.pool;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.dbcp2.BasicDataSource;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.zaxxer.hikari.HikariDataSource;

import redis.clients.jedis.JedisPool;

/**
 * Holds one connection of each pool on in-memory H2 databases, and one Jedis connection to a loopback socket;
 * shows the tomcat-jdbc pool as a Tomcat DataSource MBean and as a JMX pool, and a busy executor as a Tomcat
 * Executor MBean.
 */
public class PoolApp {
	/**
	 * Keeps every borrowed connection reachable and unreturned for the life of the process.
	 */
	static List<Object> held = new ArrayList<Object>();

	public static void main(String[] args) throws Exception {
		HikariDataSource h = new HikariDataSource();
		h.setJdbcUrl("jdbc:h2:mem:hk");
		h.setPoolName("hk");
		held.add(h.getConnection());
		BasicDataSource b = new BasicDataSource();
		b.setUrl("jdbc:h2:mem:dbcp");
		held.add(b.getConnection());
		org.apache.tomcat.jdbc.pool.DataSource t = new org.apache.tomcat.jdbc.pool.DataSource();
		t.setUrl("jdbc:h2:mem:tc");
		t.setDriverClassName("org.h2.Driver");
		t.setName("tc");
		held.add(t.getConnection());
		final org.apache.tomcat.jdbc.pool.DataSource ds = t;
		MBeanServer mb = ManagementFactory.getPlatformMBeanServer();
		// Both MBeans read the same tomcat-jdbc pool, whose numActive counts the connection held
		// above; they differ only by url and object name.
		mb.registerMBean(new Bean().attr("url", () -> "jdbc:h2:mem:tc").attr("numActive", () -> ds.getNumActive()).attr("numIdle", () -> ds.getNumIdle()),
				new ObjectName("Catalina:type=DataSource,name=\"jdbc/tc\""));
		mb.registerMBean(new Bean().attr("url", () -> "jmx:tc").attr("numActive", () -> ds.getNumActive()).attr("numIdle", () -> ds.getNumIdle()),
				new ObjectName("app:type=Pool,name=tc"));
		// One thread and a queue of 9: the first task occupies the thread and the other two wait,
		// giving activeCount 1 and queueSize 2.
		final ThreadPoolExecutor ex = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(9));
		// Never counted down, so every task blocks for good.
		final CountDownLatch never = new CountDownLatch(1);
		for (int i = 0; i < 3; i++)
			ex.execute(() -> {
				try {
					never.await();
				} catch (InterruptedException e) {
				}
			});
		mb.registerMBean(new Bean().attr("activeCount", () -> ex.getActiveCount()).attr("queueSize", () -> ex.getQueue().size()),
				new ObjectName("Catalina:type=Executor,name=ex"));
		ComboPooledDataSource c = new ComboPooledDataSource();
		c.setJdbcUrl("jdbc:h2:mem:c3p0");
		held.add(c.getConnection());
		// Binding port 0 takes any free port; nothing in this process reads from the socket.
		ServerSocket redis = new ServerSocket(0);
		JedisPool j = new JedisPool("127.0.0.1", redis.getLocalPort());
		held.add(j.getResource());
		System.out.println("pools ready");
		// Keeps the process and every held resource alive for two minutes.
		Thread.sleep(120000);
	}
}
