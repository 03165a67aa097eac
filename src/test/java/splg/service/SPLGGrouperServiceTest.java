package splg.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import splg.TestHome;
import splg.output.grouper.GrouperOutput;

class SPLGGrouperServiceTest {

	@TempDir
	Path tmp;

	private String answer(BufferedReader in) throws Exception {
		StringBuilder b = new StringBuilder();
		for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
			b.append(line).append("\n");
		}
		return b.toString();
	}

	@Test
	void groupsACaseSentOverASocket() throws Exception {
		Path home = TestHome.copy(tmp, true);
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		SPLGGrouperService service = new SPLGGrouperService(new String[] { "--libdir", home.resolve("4_lib").toString(),
				"--defversion", "2023.1", "--port", Integer.toString(port), "--hostname", "localhost", "--silent" });
		Thread thread = new Thread(() -> {
			try {
				service.run();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		thread.start();

		Socket socket = null;
		for (int i = 0; i < 100 && socket == null; i++) {
			try {
				socket = new Socket("localhost", port);
			} catch (java.net.ConnectException e) {
				Thread.sleep(100);
			}
		}
		try (Socket s = socket;
				PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
			out.print("GRUPPIEREN\n+SPLG-INPUT\n+bur=10000001;plz=8091;wkt=ZH;fallid=T1;falltyp=A:3:1;agey=67\n+ICD I219\n+CHOP 361011;3961\n\n");
			out.flush();
			String grouped = answer(in);
			assertTrue(grouped.startsWith("GRUPPIEREN OK\n"), grouped);
			assertTrue(grouped.contains("+\"splg\": \"HER1\","), grouped);

			out.print("OUTPUTFORMAT\n+text\n\nGRUPPIEREN\n+SPLG-INPUT\n+bur=10000001;plz=8091;wkt=ZH;fallid=T2;falltyp=A:3:1;agey=80\n+ICD I219\n+CHOP\n\n");
			out.flush();
			assertEquals("OUTPUTFORMAT OK - TEXT\n", answer(in));
			String text = answer(in);
			GrouperOutput parsed = GrouperOutput.parse(text.split("\n")[1].substring(1));
			assertEquals(List.of("GER"), parsed.getQuer(), text);
			assertEquals(List.of(), parsed.getMfz(), text);

			out.print("BEFEHL\n\n");
			out.flush();
			assertEquals("FAILURE - unknown command BEFEHL\n", answer(in));

			out.print("HERUNTERFAHREN\n\n");
			out.flush();
			assertEquals("HERUNTERFAHREN OK\n", answer(in));
		}
		thread.join(10000);
		new ServerSocket(port, 50, InetAddress.getByName("localhost")).close(); // the port is free again
	}

}
