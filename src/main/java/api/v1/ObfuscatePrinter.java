package api.v1;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.TextFormat;

/**
 * Prints a message on one line for the log, leaving out the fields marked debug_redact.
 */
public final class ObfuscatePrinter {
	private ObfuscatePrinter() {}

	public static String shortDebugString(MessageOrBuilder message) {
		// Works on a copy, so the caller's message or builder is never changed: a builder is
		// cloned, a message rebuilt.
		Message.Builder copy = message instanceof Message.Builder builder ? builder.clone() : ((Message) message).toBuilder();
		// getAllFields lists only set fields, so a redacted field that is unset needs no clearing.
		for (FieldDescriptor field : message.getAllFields().keySet())
			if (field.getOptions().getDebugRedact())
				copy.clearField(field);
		return TextFormat.printer().shortDebugString(copy);
	}
}
