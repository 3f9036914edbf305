/*
 * Reads the plugin's %ixnedex_...% tokens for Bob as he goes from idle to a pending request, a
 * disabled toggle and an accepted trade, and then after he leaves. A second test shows a token
 * written into messages.yml being filled when that message is sent.
 */
package com.ixnedex;

import static com.ixnedex.StandIn.assertSaw;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J15: %ixnedex_...% placeholders through the stand-in PlaceholderAPI. */
class PlaceholdersIT {

	private static final String ASK = "papi Bob %ixnedex_trade_toggle% %ixnedex_pending_requests% %ixnedex_is_confirming% %ixnedex_has_active_trade%";

	@TempDir
	Path folder;

	@Test
	void placeholdersFollowThePluginsState() throws Exception {
		StandIn server = new StandIn(folder);
		server.run("join Alice", "join Bob");
		// Answers come in this order: toggle, pending request, confirming, active trade.
		assertEquals(List.of("[PlaceholderAPI] enabled false false false"), server.run(ASK));
		server.run("Alice: /trade send Bob");
		assertEquals(List.of("[PlaceholderAPI] enabled true false false"), server.run(ASK));
		server.run("Bob: /trade toggle");
		assertEquals(List.of("[PlaceholderAPI] disabled true false false"), server.run(ASK));
		server.run("Bob: /trade accept", "tick", "click Bob 45");
		// Accepting clears the pending request, and Bob's click on 45 marks him as confirming.
		assertEquals(List.of("[PlaceholderAPI] disabled false true true"), server.run(ASK));
		server.run("quit Bob", "tick");
		// Leaving ended the trade. The status token shows ✗ for the still disabled toggle, and an
		// unknown parameter stays as written.
		assertEquals(List.of("[PlaceholderAPI] ✗ false false false %ixnedex_unknown%"),
				server.run("papi Bob %ixnedex_trade_toggle_status% %ixnedex_pending_requests% %ixnedex_is_confirming% %ixnedex_has_active_trade% %ixnedex_unknown%"));
	}

	@Test
	void aTokenInMessagesIsFilled() throws Exception {
		StandIn server = new StandIn(folder);
		server.edit("messages.yml", "Trade requests disabled.", "Trade requests: %ixnedex_trade_toggle%");
		server.run("/trade reload", "join Bob");
		// The filled value already reflects the toggle that was just made.
		assertSaw(server.run("Bob: /trade toggle"), "[Bob] Trade requests: disabled");
	}
}
