/*
 * Holds one outgoing message. A Builder writes straight into a single Email and returns that same
 * object from build. The getters return the stored values, with the attachment wrapped in an
 * Optional.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * One email message, made with {@link #builder()}.
 */
public class Email {
	private String sender;
	/**
	 * getRecipients returns this list itself, so changing the returned list changes the message.
	 */
	private final List<String> recipients = new ArrayList<>();
	private String subject;
	private String body;
	private EmailAttachment attachment;
	private boolean compressAttachment;

	private Email() {
	}

	public static Builder builder() {
		return new Builder();
	}

	public String getSender() {
		return sender;
	}

	public List<String> getRecipients() {
		return recipients;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}

	public Optional<EmailAttachment> getAttachment() {
		return Optional.ofNullable(attachment);
	}

	public boolean isCompressAttachment() {
		return compressAttachment;
	}

	/** The domain part of the sender, given in HELO and EHLO. */
	public String getHeloDomain() {
		return sender.substring(sender.indexOf('@') + 1);
	}

	public static class Builder {
		/**
		 * Each Builder creates one Email, so calls made after build still change the Email that
		 * build already returned.
		 */
		private final Email email = new Email();

		public Builder sender(String sender) {
			email.sender = sender;
			return this;
		}

		/** Adds one recipient. */
		public Builder recipient(String recipient) {
			email.recipients.add(recipient);
			return this;
		}

		public Builder subject(String subject) {
			email.subject = subject;
			return this;
		}

		public Builder body(String body) {
			email.body = body;
			return this;
		}

		public Builder attachment(EmailAttachment attachment) {
			email.attachment = attachment;
			return this;
		}

		public Builder compressAttachment(boolean compressAttachment) {
			email.compressAttachment = compressAttachment;
			return this;
		}

		public Email build() {
			return email;
		}
	}
}
