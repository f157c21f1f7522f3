/*
 * Checks that the agent records RabbitMQ send and receive as message steps and links them across
 * transactions. The test fails at once when no broker answers, then starts the Play app with the
 * play27 and rabbitmq weavings. It drives /send and /recv, parses both ProfilePacks, and requires
 * a shared nonzero mtid and a receiver mcaller equal to the sender's txid. A second pass checks
 * the same link through /poll.
 */
package valvadex.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

import org.junit.Test;

import valvadex.util.HashUtil;

public class RabbitMqTest {
	static String body(int port, String path) throws Exception {
		return new BufferedReader(new InputStreamReader(Play27Test.get(port, path, null).getInputStream(), "UTF-8")).readLine();
	}

	@Test
	public void sendAndReceiveAddMessageStepsAndCarryTheHeaders() throws Exception {
		// Only the connect matters here: the empty try closes the socket at once.
		try (Socket s = new Socket("localhost", 5672)) {
		} catch (IOException e) {
			throw new AssertionError("no RabbitMQ broker on localhost:5672 (.ci/run starts Debian's rabbitmq-server): " + e);
		}
		try (AgentRun run = new AgentRun("weaving_reserved=play27,rabbitmq\nmtrace_enabled=true\nprofile_basetime=0\n")) {
			int port = Play27Test.startPlay(run);
			assertEquals("sent", body(port, "/send"));
			assertEquals("hello", body(port, "/recv"));
			String step = ".* steps=\\[.*MessageStep\\{.* hash=";
			String send = run.await("^ProfilePack\\{" + step + HashUtil.hash("RabbitMQ.Send") + ",.* desc=exchange=,routing=", 60000);
			String recv = run.await("^ProfilePack\\{" + step + HashUtil.hash("RabbitMQ.Recv") + ",.* desc=queueName=", 60000);
			long mtid = BootTest.field(send, "mtid");
			assertTrue(send, mtid != 0);
			assertEquals(recv, mtid, BootTest.field(recv, "mtid"));
			assertEquals(recv, BootTest.field(send, "txid"), BootTest.field(recv, "mcaller"));

			// a receive that does not wait runs through doReceiveNoWait
			assertEquals("sent", body(port, "/send"));
			// /poll does not wait, so it is retried up to 300 times 100 ms apart, about 30 s,
			// until the message shows up.
			for (int i = 0; i < 300 && !"hello".equals(body(port, "/poll")); i++)
				Thread.sleep(100);
			String poll = run.await("^ProfilePack\\{.* service=" + HashUtil.hash("/poll") + "," + step + HashUtil.hash("RabbitMQ.Recv")
					+ ",.* desc=queueName=", 30000);
			// The poll's mcaller must be the txid of the /send transaction that holds the Send
			// step.
			run.await("^ProfilePack\\{.*\\{txid=" + BootTest.field(poll, "mcaller") + ",.* service=" + HashUtil.hash("/send") + ","
					+ step + HashUtil.hash("RabbitMQ.Send") + ",", 30000);
		}
	}
}
