/*
 * Hooks Spring Boot's run to record the server port: it first logs uptime and reads server.port
 * from the default properties, then calls the woven method body, falls back to the context
 * environment and finally "8080", and publishes the port as the valvadex.port system property.
 */
package org.springframework.boot;

import java.util.Map;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.boot.ProcessTypeDetector;
import valvadex.util.AnsiPrint;
import valvadex.util.SysJMX;

@Weaving
public abstract class SpringApplication {
	private Map<String,Object> defaultProperties;

	public ConfigurableApplicationContext run(String... args) {
		Object server_port = null;
		try {
			Logger.println(AnsiPrint.yellow("SpringApplication run "+SysJMX.getUptime()+" ms"));
			if(defaultProperties != null){
	    		server_port = defaultProperties.get("server.port");
	    	}
		}catch (Throwable t)
		{
			t.printStackTrace();
		}
		
		// Runs even if the logging above threw, since that block swallows its errors.
		ConfigurableApplicationContext ctx = (ConfigurableApplicationContext)OriginMethod.call();		
		try {
			if(server_port == null){
				ConfigurableEnvironment env = ctx.getEnvironment();
				server_port = env.getProperty("server.port") ;
				if(server_port==null)
					server_port="8080";
			}
			// An exception here is ignored, so ctx is still returned to the caller.
			System.setProperty("valvadex.port",server_port.toString());
			ProcessTypeDetector.foundType = 4;
		}catch(Throwable e){
		}
		
		return ctx; 
	}
}
