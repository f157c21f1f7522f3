/*
 * Base for readers that pull SQL text from one driver's prepared statements by reflection.
 */
package valvadex.agent.trace.pstmt;

import valvadex.agent.Logger;

public abstract class Accessor {

	protected boolean enabled = true;

	abstract public String name();

	abstract protected String get(Object o) throws Exception;

	public String getSql(Object o) {
		try {

			if (!enabled)
				return null;
			return get(o);
		} catch (Throwable e) {
			enabled = false;
			Logger.println("A137", 10, getClass().getName() + " : " + e);
			return null;
		}
	}

}
