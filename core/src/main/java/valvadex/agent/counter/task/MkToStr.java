/*
 * Prints one toFmtString call for each field declared in CounterPack1, wrapping array fields in
 * Arrays.toString, producing source lines for a formatting method.
 */
package valvadex.agent.counter.task;

import java.lang.reflect.Field;

import valvadex.lang.pack.CounterPack1;

public class MkToStr {
	public static void main(String[] args) {
		Field[] f = CounterPack1.class.getDeclaredFields();
		for (int i = 0; i < f.length; i++) {
			String name = f[i].getName();
			if(f[i].getType().isArray()){
				System.out.println("toFmtString(sb, \""+name+"\",Arrays.toString("+name+"));");	
			}else{
				System.out.println("toFmtString(sb, \""+name+"\","+name+");");
			}
			
		}
	}
}
