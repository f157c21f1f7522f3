/*
 * Holds the pool-collection switches as static fields that the pool collectors read on each pass;
 * for example, hybris_pool_enabled and tomcat_pool_enabled gate the process method of their
 * collectors. apply overwrites every field from a Configure. Each getter is passed the same value
 * as the field's initializer, so the initializers hold until apply runs.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * Connection pool counters: the hooked pool classes on by default, the MBean-based collectors off;
 * keys are the field names.
 */
public class ConfPool {
	public static boolean _ds_enabled = true;
	public static long ds_update_interval = 5000;
	/**
	 * When on, each collector clears its per-pool detail map on every pass, fills it with the
	 * active and idle readings as read, and hands it to DBPoolClassUtil.poolDetail.
	 */
	public static boolean pool_detail_enabled = false;

	public static boolean c3p0_pool_enabled = true;
	public static boolean dbcp_pool_enabled = true;
	public static boolean hikari_pool_enabled = true;
	public static boolean hybris_pool_enabled = true;
	public static boolean jboss_pool_enabled = true;
	public static boolean jedis_pool_enabled = true;
	public static boolean jeus_pool_enabled = true;
	public static boolean tomcat_pool_enabled = true;
	public static boolean weblogic_pool_enabled = true;

	public static boolean jmx_pool_enabled = false;
	/**
	 * Names the MBean to read and, in the next fields, its attribute names for the URL, active and
	 * idle counts.
	 */
	public static String jmx_pool_object = "";
	public static String jmx_pool_attr_url = "url";
	public static String jmx_pool_attr_active = "numActive";
	public static String jmx_pool_attr_idle = "numIdle";
	public static boolean tomcat_ds_enabled = false;
	public static boolean weblogic_ds_enabled = false;

	public static void apply(Configure conf) {
		// The master switch conf.enabled also turns this off, whatever _ds_enabled is set to.
		_ds_enabled = conf.enabled && conf.getBoolean("_ds_enabled", true);
		ds_update_interval = conf.getLong("ds_update_interval", 5000);
		pool_detail_enabled = conf.getBoolean("pool_detail_enabled", false);

		c3p0_pool_enabled = conf.getBoolean("c3p0_pool_enabled", true);
		dbcp_pool_enabled = conf.getBoolean("dbcp_pool_enabled", true);
		hikari_pool_enabled = conf.getBoolean("hikari_pool_enabled", true);
		hybris_pool_enabled = conf.getBoolean("hybris_pool_enabled", true);
		jboss_pool_enabled = conf.getBoolean("jboss_pool_enabled", true);
		jedis_pool_enabled = conf.getBoolean("jedis_pool_enabled", true);
		jeus_pool_enabled = conf.getBoolean("jeus_pool_enabled", true);
		tomcat_pool_enabled = conf.getBoolean("tomcat_pool_enabled", true);
		weblogic_pool_enabled = conf.getBoolean("weblogic_pool_enabled", true);

		jmx_pool_enabled = conf.getBoolean("jmx_pool_enabled", false);
		// The empty default leaves no MBean name until one is configured.
		jmx_pool_object = conf.getValue("jmx_pool_object", "");
		jmx_pool_attr_url = conf.getValue("jmx_pool_attr_url", "url");
		jmx_pool_attr_active = conf.getValue("jmx_pool_attr_active", "numActive");
		jmx_pool_attr_idle = conf.getValue("jmx_pool_attr_idle", "numIdle");
		tomcat_ds_enabled = conf.getBoolean("tomcat_ds_enabled", false);
		weblogic_ds_enabled = conf.getBoolean("weblogic_ds_enabled", false);
	}
}
