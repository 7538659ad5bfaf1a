/*
 * Checked exception that holds the Class rejected for not implementing SimpleDaemon; both
 * constructors build the same Korean message from its name, and one also keeps the cause.
 */
package com.lantatro.daemon;

public class IllegalSimpleDaemonClassException extends Exception {
	private static final long serialVersionUID = 401L;
	Class illegalClass = null;

	public IllegalSimpleDaemonClassException(Class illegalClass) {
		// Calling getName here means a null class raises NullPointerException before anything is
		// stored.
		super(illegalClass.getName()+"은 SimpleDaemon 인터페이스를 구현하고 있지 않습니다.");
		this.illegalClass = illegalClass;
	}

	public IllegalSimpleDaemonClassException(Class illegalClass, Throwable cause) {
		super(illegalClass.getName()+"은 SimpleDaemon 인터페이스를 구현하고 있지 않습니다.", cause);
		this.illegalClass = illegalClass;
	}

	public Class getIllegalClass(){
		return illegalClass;
	}
}
