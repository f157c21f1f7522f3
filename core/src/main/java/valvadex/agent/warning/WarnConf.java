/*
 * Holds the settings and running state of one exception-warning rule for ExceptionWarning. The
 * silent and check fields come from configuration. activated, last_warning_time and occur change
 * as occurrences are evaluated.
 */
package valvadex.agent.warning;

import valvadex.util.DateUtil;
import valvadex.util.IntSet;
import valvadex.util.LongLinkedSet;
import valvadex.util.StringLinkedSet;

public class WarnConf {
	public String id;
	public boolean activated = true;
	public IntSet silent_hour = new IntSet();
	public StringLinkedSet silent_day = new StringLinkedSet();
	public long silent_interval = 300000;
	public long last_warning_time;
	/**
	 * ExceptionWarning resets this bound to check_count, so 100 applies only when that reset is
	 * not made.
	 */
	public LongLinkedSet occur = new LongLinkedSet().setMax(100);

	public long check_period = 300000;
	public int check_count = 5;

	public boolean action;
	
	/**
	 * The copy shares the silent_hour and silent_day sets. Its occurrence history is new and
	 * bounded to check_count, like the original's.
	 */
	public WarnConf copyNew() {
		WarnConf o = new WarnConf();
		o.id = this.id;
		o.activated = this.activated;
		o.silent_hour = this.silent_hour;
		o.silent_day = this.silent_day;
		o.silent_interval = this.silent_interval;
		o.last_warning_time = this.last_warning_time;
		o.occur = new LongLinkedSet().setMax(this.check_count);
		o.check_period = this.check_period;
		o.check_count = this.check_count;
		o.action = this.action;
		return o;
	}


	/**
	 * Prints the weekday of today and of each of the next nine days, as reported by
	 * DateUtil.helper.
	 */
	public static void main(String[] args) {
		for (int i = 0; i < 10; i++) {
			System.out.println(DateUtil.helper.getWeekDay(DateUtil.yyyymmdd(System.currentTimeMillis() + (86400000L * i))));
		}
	}

}
