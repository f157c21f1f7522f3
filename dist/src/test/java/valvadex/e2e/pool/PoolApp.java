package valvadex.e2e.pool;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbcp2.BasicDataSource;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.zaxxer.hikari.HikariDataSource;

import redis.clients.jedis.JedisPool;

/** Holds one connection of each pool on in-memory H2 databases, and one Jedis connection to a loopback socket. */
public class PoolApp {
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
		ComboPooledDataSource c = new ComboPooledDataSource();
		c.setJdbcUrl("jdbc:h2:mem:c3p0");
		held.add(c.getConnection());
		ServerSocket redis = new ServerSocket(0);
		JedisPool j = new JedisPool("127.0.0.1", redis.getLocalPort());
		held.add(j.getResource());
		System.out.println("pools ready");
		Thread.sleep(120000);
	}
}
