/*
 * Checks the start log line for each optional integration and the files the plugin writes. It also
 * checks that stopping ends open trades and gives offered items back. A second run without Vault,
 * PlaceholderAPI and Floodgate checks the fallback log lines.
 */
package com.ixnedex;

import static com.ixnedex.StandIn.assertNotSaw;
import static com.ixnedex.StandIn.assertSaw;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J1: start and stop. */
class StartStopIT {

	@TempDir
	Path folder;

	@Test
	void startWritesTheFilesAndStopGivesOpenTradesBack() throws Exception {
		StandIn server = new StandIn(folder);
		assertSaw(server.output(), "[IxneDex] Vault economy integration enabled!", "[IxneDex] PlaceholderAPI expansion registered!",
				"[IxneDex] Floodgate detected! Bedrock form support enabled.", "[IxneDex] IxneDex has been enabled!");
		// database.db must exist right after start, before any toggle is stored.
		for (String file : List.of("config.yml", "messages.yml", "database.db")) {
			assertTrue(Files.isRegularFile(folder.resolve("plugins/IxneDex/" + file)), file);
		}
		server.trade();
		server.run("give Alice DIAMOND 5", "click Alice 81 shift");

		assertSaw(server.stop(), "[Alice] Trade ended: Plugin is shutting down", "[Bob] Trade ended: Plugin is shutting down",
				"[IxneDex] IxneDex has been disabled!");
		// After the stop, Alice's five diamonds are back in her first slot.
		assertSaw(server.run("inv Alice"), "[Alice]   0: DIAMOND x5");
	}

	@Test
	void withoutTheStandInPluginsTheFallbacksRun() throws Exception {
		StandIn server = new StandIn(folder, "vault", "placeholderapi", "floodgate");
		assertSaw(server.output(), "[IxneDex] Vault not found or economy not available. Money features will be disabled.",
				"[IxneDex] Floodgate not found. Bedrock form support disabled.");
		// PlaceholderAPI has no fallback line, so only the absence of its success line is checked.
		assertNotSaw(server.output(), "[IxneDex] PlaceholderAPI expansion registered!");
	}
}
