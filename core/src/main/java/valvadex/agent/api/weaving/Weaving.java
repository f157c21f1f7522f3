package valvadex.agent.api.weaving;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class of a weaving plugin to merge into its target: the class of the same name (or
 * name), its direct subclasses (match "super") or its direct implementors (match "interface"),
 * limited to names starting with prefix.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Weaving {
	String match() default "class";

	String name() default "";

	String prefix() default "";
}
