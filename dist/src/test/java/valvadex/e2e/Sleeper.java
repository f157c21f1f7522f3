package valvadex.e2e;

/** A plain application for the agent to run in: prints a tick each second. */
public class Sleeper {
	public static void main(String[] args) throws Exception {
		for (int i = 0; i < 120; i++) {
			System.out.println("tick " + i);
			Thread.sleep(1000);
		}
	}
}
