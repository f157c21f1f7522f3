package valvadex.e2e;

import java.util.Collections;

import org.springframework.boot.SpringApplication;

/**
 * A minimal Spring Boot application run three times: with server.port in defaultProperties and
 * the environment, in the environment only, and in neither; prints valvadex.port after each.
 */
public class BootApp {
	public static void main(String[] args) throws Exception {
		SpringApplication app = new SpringApplication(BootApp.class);
		app.setDefaultProperties(Collections.<String, Object>singletonMap("server.port", Integer.valueOf(args[0])));
		run(app, "--server.port=" + args[1]);
		run(new SpringApplication(BootApp.class), "--server.port=" + args[1]);
		run(new SpringApplication(BootApp.class));
		Thread.sleep(120000);
	}

	static void run(SpringApplication app, String... args) {
		app.run(args).close();
		System.out.println("valvadex.port=" + System.getProperty("valvadex.port"));
	}
}
