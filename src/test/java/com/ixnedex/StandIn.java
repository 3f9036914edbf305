package com.ixnedex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * Starts the stand-in server in a folder of its own with the packaged plugin jar, as the README's
 * start line does, and plays console lines into it.
 */
final class StandIn {

	private static final File PLUGIN_JAR = new File(System.getProperty("plugin.jar"));

	private final Path folder;
	private final List<String> without;
	private final List<String> output = new ArrayList<>();
	private StandInServer server;

	StandIn(Path folder, String... without) throws Exception {
		this.folder = folder;
		this.without = List.of(without);
		server = new StandInServer(folder.toFile(), PLUGIN_JAR, this.without, output::add);
	}

	List<String> output() {
		return output;
	}

	/** Runs the lines and gives back what was printed meanwhile; a line the server could not do fails the test. */
	List<String> run(String... lines) {
		int from = output.size();
		for (String line : lines) {
			server.line(line);
		}
		List<String> printed = new ArrayList<>(output.subList(from, output.size()));
		assertFalse(printed.stream().anyMatch(line -> line.startsWith("[Server] ERROR") || line.startsWith("[Server] Cannot do")),
				() -> String.join("\n", printed));
		return printed;
	}

	/** Alice and Bob join near each other and open a trade, Bob a Bedrock player when asked. */
	List<String> trade(String... joins) {
		return run("join Alice op", joins.length > 0 ? joins[0] : "join Bob", "Alice: /trade send Bob", "Bob: /trade accept", "tick");
	}

	List<String> stop() {
		return run("stop");
	}

	StandIn restart() throws Exception {
		stop();
		return new StandIn(folder);
	}

	void edit(String file, String from, String to) throws IOException {
		Path path = folder.resolve("plugins/IxneDex/" + file);
		String text = Files.readString(path, StandardCharsets.UTF_8);
		assertTrue(text.contains(from), from);
		Files.writeString(path, text.replace(from, to), StandardCharsets.UTF_8);
	}

	static void assertSaw(List<String> printed, String... lines) {
		for (String line : lines) {
			assertTrue(printed.contains(line), () -> "no \"" + line + "\" in:\n" + String.join("\n", printed));
		}
	}

	static void assertNotSaw(List<String> printed, String... lines) {
		for (String line : lines) {
			assertFalse(printed.contains(line), () -> "\"" + line + "\" in:\n" + String.join("\n", printed));
		}
	}
}
