/*
 * Checks /trade help, the reload subcommand and tab completion, each from an operator, a plain
 * player and the console. Help is counted line by line, so any added or lost help line fails the
 * first test. Reload is shown to end a running trade, give the offered items back and pick up an
 * edited messages.yml.
 */
package com.ixnedex;

import static com.ixnedex.StandIn.assertNotSaw;
import static com.ixnedex.StandIn.assertSaw;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J7 to J9: help, reload and tab completion. */
class CommandsIT {

	@TempDir
	Path folder;

	@Test
	void helpShowsTheAdminLineToAdminsOnly() throws Exception {
		StandIn server = new StandIn(folder);
		server.run("join Alice op", "join Bob");
		List<String> admin = server.run("Alice: /trade");
		// Eight lines for an operator against seven for Bob, whose list lacks the reload line.
		assertEquals(8, admin.size(), String.join("\n", admin));
		assertSaw(admin, "[Alice] --- IxneDex trading ---", "[Alice] /trade send <player> - send a trade request",
				"[Alice] /trade reload - reload the configuration and messages");
		List<String> player = server.run("Bob: /trade help");
		assertEquals(7, player.size(), String.join("\n", player));
		assertNotSaw(player, "[Bob] /trade reload - reload the configuration and messages");
		// A word that is no subcommand and no other player falls back to help.
		assertEquals(player, server.run("Bob: /trade Bob"));
		assertSaw(server.run("/trade help"), "[Console] --- IxneDex trading (console) ---",
				"[Console] Trading is done in game; the console can only reload.");
		// With no subcommand the console gets a refusal rather than help.
		assertEquals(List.of("[Console] Only players can do that."), server.run("/trade"));
	}

	@Test
	void reloadEndsTradesAndReadsTheFilesAgain() throws Exception {
		StandIn server = new StandIn(folder);
		server.trade();
		// The shift-click moves all five diamonds into Alice's offer, so the reload below has
		// items to give back.
		server.run("give Alice DIAMOND 5", "click Alice 81 shift");
		assertSaw(server.run("Bob: /trade reload"), "[Bob] You don't have permission to do that.");
		server.edit("messages.yml", "Trade requests disabled.", "Requests are off now.");

		assertSaw(server.run("/trade reload"), "[Alice] Trade ended: Configuration is being reloaded", "[Console] IxneDex configuration reloaded.");
		assertSaw(server.run("inv Alice"), "[Alice]   0: DIAMOND x5");
		assertSaw(server.run("Bob: /trade toggle"), "[Bob] Requests are off now.");
	}

	@Test
	void tabOffersSubcommandsAndNames() throws Exception {
		StandIn server = new StandIn(folder);
		server.run("join Alice op", "join Bob");
		// Both online names follow the subcommands, the asker's own included; only the operator is
		// offered reload.
		assertEquals(List.of("[Alice] tab: send, accept, deny, toggle, help, reload, Alice, Bob"), server.run("tab Alice /trade "));
		assertEquals(List.of("[Bob] tab: send, accept, deny, toggle, help, Alice, Bob"), server.run("tab Bob /trade "));
		// After send, only other players are offered, so Alice does not see her own name.
		assertEquals(List.of("[Alice] tab: Bob"), server.run("tab Alice /trade send "));
		assertEquals(List.of("[Alice] tab: reload"), server.run("tab Alice /trade re"));
	}
}
