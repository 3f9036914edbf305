// Stand-in for Cumulus's CustomForm with one text input. The form is its own builder.
package org.geysermc.cumulus.form;

import java.util.function.Consumer;

/**
 * Cumulus builds forms with a separate builder, and each input call adds a component; here a later
 * input call replaces the only input.
 */
public class CustomForm implements Form {

	private String title = "";
	private String label = "";
	private String placeholder = "";
	private String defaultText = "";
	private Consumer<Response> validResultHandler = response -> {
	};
	private Runnable closedOrInvalidResultHandler = () -> {
	};

	public static CustomForm builder() {
		return new CustomForm();
	}

	public CustomForm title(String title) {
		this.title = title;
		return this;
	}

	public CustomForm input(String label, String placeholder, String defaultText) {
		this.label = label;
		this.placeholder = placeholder;
		this.defaultText = defaultText;
		return this;
	}

	public CustomForm validResultHandler(Consumer<Response> handler) {
		this.validResultHandler = handler;
		return this;
	}

	public CustomForm closedOrInvalidResultHandler(Runnable handler) {
		this.closedOrInvalidResultHandler = handler;
		return this;
	}

	public CustomForm build() {
		return this;
	}

	@Override
	public void answer(String answer) {
		if (answer.equals("close")) {
			closedOrInvalidResultHandler.run();
		} else {
			validResultHandler.accept(new Response(answer));
		}
	}

	@Override
	public String toString() {
		return "\"" + title + "\": input \"" + label + "\" placeholder \"" + placeholder + "\" default \"" + defaultText + "\"";
	}

	public static class Response {

		private final String input;

		private Response(String input) {
			this.input = input;
		}

		// The text of the next input; the form has one.
		public String next() {
			return input;
		}
	}
}
