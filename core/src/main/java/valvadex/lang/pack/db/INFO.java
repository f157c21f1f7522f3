/*
 * Runtime-retained annotation giving a display label and unit, readable through reflection.
 */
package valvadex.lang.pack.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface INFO {
	String display();
	String unit();
}
