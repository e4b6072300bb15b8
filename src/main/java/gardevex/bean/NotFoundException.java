/*
 * Unchecked exception, with or without a message; callers need not declare it.
 */
package gardevex.bean;

public class NotFoundException extends RuntimeException {
	public NotFoundException() {
	}
	public NotFoundException(String e) {
		super(e);
	}
}
