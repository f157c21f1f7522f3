/*
 * Constants shared by the counter tasks: three TIME_ values and byte codes for the method, SQL,
 * HTTP-call, DB-connection and socket stat kinds.
 */
package valvadex.agent.counter.task;

public class ActDef {
	public final static int TIME_0 = 0;
	public final static int TIME_3 = 3;
	public final static int TIME_8 = 8;
	
	public final static byte STAT_METHOD = 0;
	public final static byte STAT_SQL = 1;
	public final static byte STAT_HTTPC = 2;
	public final static byte STAT_DBC = 3;
	public final static byte STAT_SOCKET = 4;
	
}
