/*
 * Stand-in for the ColdFusion server's ApplicationException: the base of the errors a page
 * shows. Its message names the exception's class and its public fields.
 */
package coldfusion.runtime;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ApplicationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ApplicationException() {
	}

	public ApplicationException(Throwable cause) {
		super(cause);
	}

	@Override
	public String getMessage() {
		StringBuilder message = new StringBuilder(getClass().getSimpleName());
		String separator = ": ";
		for (Field field : getClass().getFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			try {
				message.append(separator).append(field.getName()).append('=').append(field.get(this));
				separator = ", ";
			} catch (IllegalAccessException e) {
				// not readable: left out
			}
		}
		if (getCause() != null) {
			message.append(" (").append(getCause().getMessage()).append(')');
		}
		return message.toString();
	}
}
