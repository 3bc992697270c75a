package org.json;

/**
 * Extends RuntimeException, so methods that throw it need not declare it and callers need not
 * catch it.
 */
public class JSONAssertion extends RuntimeException {
	private static final long serialVersionUID = 1L;
	/**
	 * Set only by the constructors that take a message, and read by toString.
	 */
	private String message;
	/**
	 * Constructs a new {@code JSONAssertion} with no detail message.
	 */
	public JSONAssertion() {
		// empty
	}

	/**
	 * Constructs a new {@code JSONAssertion} with the given detail message and 
	 * no cause.
	 *
	 * @param message
	 *            the detail message of this {@code JSONAssertion}.
	 */
	public JSONAssertion(String message) {
		super(message);
		this.message = message;
	}

	/**
	 * Constructs a new {@code JSONAssertion} with the given cause and a detail message
	 * of {@code (error == null ? null : error.toString())}.
	 *
	 * @param error
	 *            the cause of this {@code JSONAssertion}.
	 */
	public JSONAssertion(Throwable error) {
		super(error);
	}

	/**
	 * Constructs a new {@code JSONAssertion} with the given detail message and cause.
	 *
	 * @param message
	 *            the message for this {@code JSONAssertion}.
	 * @param error
	 *            the cause of this {@code JSONAssertion}.
	 * 
	 */
	public JSONAssertion(String message, Throwable error) {
		super(message,error);
		this.message = message;
	}
	
    @Override
    public String toString() {
    	// Gives the bare detail message, or else the cause's description, without the class-name
    	// prefix that Throwable.toString adds; with neither, falls back to Throwable.toString.
    	return this.message != null ? this.message
    			: (getCause() != null ? getCause().toString() : super.toString());
    }
}
