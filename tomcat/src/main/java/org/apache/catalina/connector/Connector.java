/*
 * On startInternal, logs uptime, tracks the largest port across connectors in a static field and
 * the valvadex.port property, sets ProcessTypeDetector.foundType, then calls OriginMethod.call().
 */
package org.apache.catalina.connector;

import org.apache.catalina.LifecycleException;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.boot.ProcessTypeDetector;
import valvadex.util.AnsiPrint;
import valvadex.util.SysJMX;

@Weaving
public abstract class Connector {
	private static int _port_ = 0;
	
	protected void startInternal() throws LifecycleException{
		try{
			Logger.println(AnsiPrint.yellow("Connector startInternal "+SysJMX.getUptime()+" ms"));
			int port = getPort();
			// 가장 큰 커넥터 port를 기록
			if(port > _port_){
				_port_ = port;
				System.setProperty("valvadex.port", Integer.toString(port));
			}
			ProcessTypeDetector.foundType=1; 
		}catch(Throwable t){	
		}
		// Outside the try, so it runs even if recording fails.
		OriginMethod.call();
	}
	
	protected abstract int getPort();

}
