// Stand-in for Cumulus's ModalForm: a text with two buttons. The form is its own builder.
package org.geysermc.cumulus.form;

import java.util.function.Consumer;

/**
 * Unlike Cumulus, this stub has no closed-or-invalid handler, so an answer other than first or
 * second is dropped without any call.
 */
public class ModalForm implements Form {

	private String title = "";
	private String content = "";
	private String button1 = "";
	private String button2 = "";
	private Consumer<Response> validResultHandler = response -> {
	};

	public static ModalForm builder() {
		return new ModalForm();
	}

	public ModalForm title(String title) {
		this.title = title;
		return this;
	}

	public ModalForm content(String content) {
		this.content = content;
		return this;
	}

	public ModalForm button1(String text) {
		this.button1 = text;
		return this;
	}

	public ModalForm button2(String text) {
		this.button2 = text;
		return this;
	}

	public ModalForm validResultHandler(Consumer<Response> handler) {
		this.validResultHandler = handler;
		return this;
	}

	public ModalForm build() {
		return this;
	}

	// A button press is a valid result; closing the form is not.
	@Override
	public void answer(String answer) {
		if (answer.equals("first") || answer.equals("second")) {
			validResultHandler.accept(new Response(answer.equals("first")));
		}
	}

	@Override
	public String toString() {
		return "\"" + title + "\": " + content + " [first: " + button1 + "] [second: " + button2 + "]";
	}

	public static class Response {

		private final boolean first;

		private Response(boolean first) {
			this.first = first;
		}

		public boolean clickedFirst() {
			return first;
		}
	}
}
