/*
 * Checked exception with no members, marked with the agent's SkipLoad annotation.
 */
package org.apache.catalina;

import valvadex.agent.api.weaving.SkipLoad;

@SkipLoad	
public class LifecycleException extends Exception {

}
